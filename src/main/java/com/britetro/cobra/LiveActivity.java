/*
 * Runs a full-screen live TV player. Categories and channels come from AppState.database, and a
 * LibVLC MediaPlayer draws the chosen stream on the SurfaceView. A left-hand popup lets the user
 * browse categories, pick channels, search, refresh the channel list, record and open recordings.
 * The popup listeners, the remote-key handler and play share category and channel positions. play
 * turns the browsed choice into the played one and keeps a two-deep history that the 0 key
 * toggles. Recording copies the stream's raw bytes to a file on a background task while a timer
 * shows the elapsed time.
 */
package com.britetro.cobra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.britetro.cobra.adapter.ChannelAdapter;
import com.britetro.cobra.adapter.ColumnRootAdapter;
import com.britetro.cobra.model.Category;
import com.britetro.cobra.model.Channel;
import com.britetro.cobra.model.ChannelLoader;
import com.britetro.cobra.storage.AppState;
import com.britetro.cobra.util.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class LiveActivity extends Activity implements View.OnTouchListener {

    private static final String TAG = LiveActivity.class.getName();
    private SurfaceView surfaceview;
    private SurfaceHolder surfaceHolder;
    private FrameLayout mSurfaceFrame;

    private IVLCVout ivlcVout;
    private Media media;

    private PopupWindow popupWindow;
    private PopupWindow searchPopupWindow;
    private List<Category> columnRoots = new ArrayList<>();

    private SearchView searchView;
    private ListView listView, groupsListView, searchListView;

    /**
     * Category last opened in the popup, or the starting one; its channels fill streamItems and
     * its title labels the channel banner.
     */
    private Category tempRoot;
    /**
     * Position of the category last tapped in the group list; the dismiss listener compares it
     * with tempPacPos to tell browsing apart from playing.
     */
    private int tempPacCheckPos = 0;
    /**
     * Position histories for the 0 key: index 0 holds the newest recorded value and index 1 the
     * one before it. The set methods insert rather than replace, so each call grows a list by two;
     * for example [1,1] after setLastColumn(3) becomes [3,1,1,1].
     */
    ArrayList<Integer> lastChannel = new ArrayList<>(2);
    ArrayList<Integer> lastColumn = new ArrayList<>(2);
    private Button searchBtn, updateChannelsBtn, recordBtn, recordedFilesBtn;
    private ColumnRootAdapter columnRootAdapter;
    /**
     * Channels of the browsed category. The list object is kept and refilled in place with clear
     * and addAll, and channelAdapter is built on it once.
     */
    private List<Channel> streamItems = new ArrayList<>();
    /**
     * Search results, refilled the same way for searchChannelAdapter.
     */
    private List<Channel> searchStreamItems = new ArrayList<>();
    private ChannelAdapter channelAdapter, searchChannelAdapter;

    /**
     * Category position that the chosen or playing channel belongs to; a channel tap copies
     * tempPacCheckPos into it, and getLastColumn overwrites it as a side effect.
     */
    private int tempPacPos = 1;
    // Category positions of the playing channel and of the one played before it; -1 until known.
    private int playPacPos = -1, lastPacPos = -1;
    /**
     * Position of the playing channel inside streamItems; channel-up, channel-down and the 0 key
     * move it before calling play, which records it.
     */
    private int tempChaSel = 0;
    private Uri contentUri;
    private LibVLC libvlc = null;
    private MediaPlayer mediaPlayer = null;

    //Connectivity Broadcase Receiver
    private NetworkReceiver networkReceiver;
    private GestureDetector gestureDetector;
    private Date noteTS;
    private TextView tvTime;
    private Thread clockThread;
    private Channel selectedStreamItem;

    private RecordingTask recordingVideo;
    /**
     * Set on the UI thread and read by RecordingTask's copy loop and by the timer tick; clearing
     * it ends both.
     */
    private boolean isRecording = false;
    /**
     * Elapsed recording time shown by the timer; the record button resets it to zero on each
     * start.
     */
    private int seconds = 0;
    private int minutes = 0;
    private int hour = 0;
    private Timer timer;
    private ProgressBar progressBar;
    private TextView channelName, channelNumber, channelGroup;
    private ImageView channelImage;
    private ConstraintLayout channelDetails;
    private ArrayAdapter<String> recordsFilesAdapter;
    private ArrayList<String> fileslist;
    private LinearLayout timerValueLayout;
    private TextView timerValue;

    /**
     * Parts of the channel refresh request; the query fragments come from the stored activation
     * code and the session key.
     */
    private String serverUrl;
    private String mode;
    private String activeCode;
    private String code;
    private String mac;
    private String sn;
    private final int TIMEOUT_CONNECTION = 5000;//5sec
    private final int TIMEOUT_SOCKET = 30000;//30sec


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);
        surfaceview = (SurfaceView) findViewById(R.id.surface);
        mSurfaceFrame = (FrameLayout) findViewById(R.id.player_surface_frame);
        surfaceHolder = surfaceview.getHolder();

        initView();
        initData();
        // The session fragments are built after initData. Only updateChannels reads them, and it
        // runs later from a button, so they exist before any refresh can be requested.
        activeCode = AppState.preferences.getString("active_code", "");
        code = "&code=" + activeCode;
        mac = "&mac=" + AppState.sessionKey;
        // mac and sn both carry the session key.
        sn = "&sn=" + AppState.sessionKey;
        // Starts the clock thread that onDestroy interrupts.
        setMenuTime();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // mediaPlayer stays null here and in onPause and onResume until a channel plays, when
        // initData found none to start with.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.getVLCVout().detachViews();
        }
        // Clearing isRecording ends the copy loop and, on its next tick, the elapsed-time timer;
        // cancel(true) also interrupts the task's thread.
        if (isRecording) {
            isRecording = false;
            timerValueLayout.setVisibility(View.GONE);
            recordingVideo.cancel(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // networkReceiver is normally null by now because onPause unregistered it; the check keeps
        // it from being unregistered twice.
        if (networkReceiver != null)
            unregisterReceiver(networkReceiver);
        // Interrupting the sleep ends the clock loop.
        clockThread.interrupt();
        if (mediaPlayer != null) {
            // The player is released before the LibVLC instance that created it.
            mediaPlayer.release();
            ivlcVout.detachViews();
            libvlc.release();
        }
        finish();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // onResume registers the receiver again, so no connectivity change restarts the player
        // while the screen is away.
        unregisterReceiver(networkReceiver);
        networkReceiver = null;
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            ivlcVout.detachViews();
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reattaches the surface that onStop detached; onResume then detaches and attaches it
        // again before resuming.
        ivlcVout.setVideoView(surfaceview);
        ivlcVout.attachViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered here on every resume. onPause unregisters it.
        if (networkReceiver == null)
            registerNetReceiver();
        if (mediaPlayer != null) {
            // onPause detached the views, and onRestart attaches them again only after a stop.
            ivlcVout.detachViews();
            ivlcVout.setVideoView(surfaceview);
            ivlcVout.attachViews();
            mediaPlayer.play();
        }

    }


    private void initData() {

        try {
            // The gesture detector and both popups are built before any data is loaded, because
            // the channel list view used below lives in the channel popup.
            gestureDetector = new GestureDetector(this, new GestureListener());
            initSearchPopup();
            initPopupWindow();

            // The category long-press indexes into this list, while the popup's category adapter
            // gets its own list from a separate database call.
            columnRoots = getCategories();
            // Starts on category index 1, not 0, so at least two categories must exist or get(1)
            // throws. If it throws, the catch below swallows the exception and the player is
            // created by the first play instead.
            tempPacCheckPos = 1;
            tempRoot = columnRoots.get(1);
            streamItems.clear();
            streamItems.addAll(getChannelsListByCategory(tempRoot.getId()));

            // On the first run channelAdapter is still null, so it is created here and bound to
            // the popup's channel list.
            if (channelAdapter != null)
                channelAdapter.notifyDataSetChanged();
            else {
                channelAdapter = new ChannelAdapter(getApplicationContext(), streamItems);
                listView.setAdapter(channelAdapter);
            }

            // Both histories start with two entries, channel 0 and category 1, which match the
            // starting selection.
            lastChannel.add(0, 0);
            lastChannel.add(1, 0);

            lastColumn.add(0, 1);
            lastColumn.add(1, 1);
            // Plays the first channel of the starting category. An empty category makes get(0)
            // throw, and the catch leaves mediaPlayer null until the first play.
            contentUri = Uri.parse(streamItems.get(0).getUrl());

            // The record button records whatever selectedStreamItem holds.
            selectedStreamItem = streamItems.get(0);
            // Marks the starting category as the playing one, which also lets the dismiss listener
            // return to it.
            playPacPos = tempPacCheckPos;
            initPlayer(contentUri);
            // Opens the channel popup 1.5 s after start-up.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    showPopup();
                }
            }, 1500);
        } catch (Exception e) {
        }
    }

    private void initPlayer(Uri uri) {

        try {
            // The LibVLC options are OpenSL ES audio output, audio time stretching and the most
            // verbose log level.
            ArrayList<String> options = new ArrayList<>();
            options.add("--aout=opensles");
            options.add("--audio-time-stretch");
            options.add("-vvv");
            // Each call makes a new LibVLC instance; play calls this method only while mediaPlayer
            // is null.
            libvlc = new LibVLC(this, options);
            surfaceHolder = surfaceview.getHolder();
            // Keeps the display on while the surface is shown.
            surfaceHolder.setKeepScreenOn(true);
            surfaceHolder.addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                }
            });

            mediaPlayer = new MediaPlayer(libvlc);
            // Buffering events pause playback while the buffer fills and play it again once the
            // buffer reports 100 percent. For example, events at 40 and 80 leave it paused and the
            // event at 100 resumes it.
            mediaPlayer.setEventListener(new MediaPlayer.EventListener() {
                @Override
                public void onEvent(MediaPlayer.Event event) {
                    switch (event.type) {
                        // On error playback stops and a toast is shown; a later play call or
                        // connectivity broadcast starts it again.
                        case MediaPlayer.Event.EncounteredError:
                            Log.i(TAG, "onEvent: error...");
                            mediaPlayer.stop();
                            Toast.makeText(LiveActivity.this, "Play error！", Toast.LENGTH_LONG).show();
                            break;
                        case MediaPlayer.Event.Playing:
                            Log.i(TAG, "onEvent: playing...");
                            break;
                        case MediaPlayer.Event.Buffering:
                            if (mediaPlayer.isPlaying())
                                mediaPlayer.pause();
                            if (event.getBuffering() >= 100.0f) {
                                Log.i(TAG, "onEvent: buffer success...");
                                mediaPlayer.play();
                            }
                            break;

                    }
                }
            });

            // The media is set before the video output is attached and before play starts.
            media = new Media(libvlc, uri);
            mediaPlayer.setMedia(media);
            ivlcVout = mediaPlayer.getVLCVout();
            ivlcVout.setVideoView(surfaceview);
            ivlcVout.attachViews();

            ivlcVout.addCallback(new IVLCVout.Callback() {
                @Override
                public void onSurfacesCreated(IVLCVout vlcVout) {

                    // The video window is sized to the whole decor view. If the decor view is not
                    // laid out yet, its width or height is 0, the product is 0, and sizing is
                    // skipped.
                    int sw = getWindow().getDecorView().getWidth();
                    int sh = getWindow().getDecorView().getHeight();
                    if (sw * sh == 0) {
                        Log.e(TAG, "Invalid surface size");
                        return;
                    }
                    mediaPlayer.getVLCVout().setWindowSize(sw, sh);
                    // Forces a 16:9 picture, and a scale of 0 lets libVLC fit it to the window set
                    // above.
                    mediaPlayer.setAspectRatio("16:9");
                    mediaPlayer.setScale(0);
                }

                @Override
                public void onSurfacesDestroyed(IVLCVout vlcVout) {

                }
            });
            mediaPlayer.play();
        } catch (Exception e) {
        }

    }

    /**
     * Binds the on-screen views. The loading spinner starts hidden; showChannelDetails shows the
     * channel banner and the record button shows the timer layout later.
     */
    private void initView() {

        progressBar = (ProgressBar) findViewById(R.id.loading);
        progressBar.setVisibility(View.GONE);
        channelName = (TextView) findViewById(R.id.channelName);
        channelNumber = (TextView) findViewById(R.id.channelNumber);
        channelGroup = (TextView) findViewById(R.id.channelGroup);
        channelImage = (ImageView) findViewById(R.id.channelImage);
        channelDetails = (ConstraintLayout) findViewById(R.id.channelDetails);
        timerValue = (TextView) findViewById(R.id.recordingTimer);
        timerValueLayout = (LinearLayout) findViewById(R.id.recordingTimerLayout);
        tvTime = (TextView) findViewById(R.id.tvTime);

    }

    private void play(Channel data) {

        try {

            // showChannelDetails runs first, so the banner's category label is whatever tempRoot
            // holds at that moment.
            showChannelDetails(data);
            selectedStreamItem = data;
            // tempChaSel must already hold the new position; it becomes history index 0 and the
            // old index 0 moves to index 1.
            setLastChannel(tempChaSel);
            // Shifts the category positions. For example, if category 2 is playing and a channel
            // in category 5 is tapped, lastPacPos becomes 2 and playPacPos becomes 5.
            lastPacPos = playPacPos;
            playPacPos = tempPacPos;
            contentUri = Uri.parse(data.getUrl());
            // The player is created here only when initData did not start one.
            if (mediaPlayer == null)
                initPlayer(contentUri);
            // The views are detached before the new media is set and attached again afterwards,
            // then playback starts on the new URL.
            ivlcVout.detachViews();
            media = new Media(libvlc, contentUri);
            mediaPlayer.setMedia(media);
            ivlcVout.setVideoView(surfaceview);
            ivlcVout.attachViews();
            mediaPlayer.play();
        } catch (Exception e) {
        }
    }

    private void registerNetReceiver() {
        // CONNECTIVITY_ACTION is a sticky broadcast, so registering delivers the current state at
        // once and NetworkReceiver plays or pauses right away.
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        networkReceiver = new NetworkReceiver();
        this.registerReceiver(networkReceiver, intentFilter);
    }

    private void requestPermission() {
        // Asks for external storage write access with request code 1, which
        // onRequestPermissionsResult checks.
        String[] permissions = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        ActivityCompat.requestPermissions(this, permissions, 1);
    }

    private void showPopup() {
        try {

            groupsListView.requestFocus();
            // getLastColumn returns history index 1 and also sets tempPacPos to it; the group list
            // is selected and scrolled there.
            groupsListView.setSelection(getLastColumn());
            groupsListView.smoothScrollToPosition(getLastColumn());
            groupsListView.clearFocus();
            // The popup is anchored at the left edge of the video frame. Focus then moves into the
            // channel list, so the remote's D-pad starts there.
            popupWindow.showAtLocation(mSurfaceFrame, Gravity.LEFT, 0, 0);
            listView.clearFocus();
            listView.requestFocus();
            listView.requestFocusFromTouch();
            // tempChaSel is the playing channel's position, from which channel-up and channel-down
            // continue.
            listView.setSelection(tempChaSel);
        } catch (Exception e) {
        }

    }

    private void showSearchPopupWindow() {

        try {
            searchPopupWindow.showAtLocation(mSurfaceFrame, Gravity.CENTER, 0, 0);
            searchView.setFocusable(true);
            // Expands the search field and focuses it so typing starts at once.
            searchView.setIconified(false);
            searchView.requestFocus();
        } catch (Exception e) {
        }
    }

    private void updateTextView() {
        noteTS = Calendar.getInstance().getTime();
        // Formats the current time as hours, minutes and seconds for the on-screen clock.
        tvTime.setText(DateFormat.format("kk:mm:ss", noteTS));
    }

    /**
     * Returns history index 1 and copies it into tempPacPos. When the list has fewer than two
     * entries, get(1) throws and the catch returns 1 without touching tempPacPos.
     */
    public int getLastColumn() {

        try {
            if (lastColumn.get(1) != null) {
                tempPacPos = lastColumn.get(1);
                return lastColumn.get(1);
            } else {
                tempPacPos = lastColumn.get(0);
                return lastColumn.get(0);
            }

        } catch (Exception e) {
            return 1;
        }

    }

    public String getRecordsPath() {
        // Returns the IPTV_Rec folder under the shared Movies directory and creates it with mkdir
        // when it is missing.
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES + "/IPTV_Rec");
        if (!folder.exists()) {
            folder.mkdir();
        }
        return folder.getAbsolutePath();
    }

    /**
     * Works like getLastColumn for channels: it returns lastChannel index 1 and stores it in
     * tempChaSel. After channels 3 and then 7 are played, the list begins [7,3,…] and this returns
     * 3.
     */
    public int getStreamItem() {

        try {
            if (lastChannel.get(1) != null) {
                tempChaSel = lastChannel.get(1);
                return lastChannel.get(1);
            } else {
                tempChaSel = lastChannel.get(0);
                return lastChannel.get(0);
            }

        } catch (Exception e) {
            return 1;
        }
    }

    private List<Category> getCategories() {
        // These wrappers pass straight through to AppState.database.
        return AppState.database.getCategories();
    }

    private List<Channel> getChannelsListByName(String name) {
        return AppState.database.searchChannels(name);
    }

    private List<Channel> getChannelsListByCategory(String catId) {
        return AppState.database.getChannelsByCategory(catId);
    }

    private List<Channel> addFavList(){
        // Favourite channels, which fill the list for the category whose id is "0".
        return AppState.database.getFavouriteChannels();
    }

    protected void initPopupWindow() {

        View popupWindowView = getLayoutInflater().inflate(R.layout.popupwindow, null, false);
        // 创建一个PopuWidow对象
        popupWindow = new PopupWindow(popupWindowView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // The popup is focusable, so it receives the remote's keys while shown; it is as tall as
        // its parent and fades in and out.
        popupWindow.setAnimationStyle(R.style.AnimationFade);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            // Reopening the category also refills streamItems with its channels. Without this,
            // channel-up and channel-down would step through the browsed category's list instead
            // of the playing one's.
            @Override
            public void onDismiss() {
                // Closed on a browsed category with no channel chosen: the playing channel's
                // category is opened again, as its tap and a channel tap would record it.
                if (tempPacCheckPos != tempPacPos && playPacPos >= 0) {
                    groupsListView.performItemClick(null, playPacPos, 0);
                    tempPacPos = playPacPos;
                    setLastColumn(tempPacPos);
                }
            }
        });
        searchBtn = (Button) popupWindowView.findViewById(R.id.btn_search);
        updateChannelsBtn = (Button) popupWindowView.findViewById(R.id.btn_update_channels);
        recordBtn = (Button) popupWindowView.findViewById(R.id.btn_record);
        recordedFilesBtn = (Button) popupWindowView.findViewById(R.id.btn_recorded_files);

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The search popup opens first, then this popup closes, and closing it runs the
                // dismiss listener above.
                showSearchPopupWindow();
                popupWindow.dismiss();
            }
        });

        updateChannelsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the popup before ChannelLoader starts its refresh.
                popupWindow.dismiss();
                updateChannels();
            }
        });
        recordedFilesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                try {
                    // Errors from listing recordings are logged rather than shown.
                    showRecordedList();
                } catch (Exception e) {
                    Log.d("recorded Files", e.getMessage());
                }
            }
        });
        recordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same button starts and stops recording. A start needs a selected channel: it
                // resets the elapsed time, starts RecordingTask on the channel's URL, and starts a
                // Timer that ticks every 1000 ms from now, with each tick run on the UI thread.
                if (!isRecording && selectedStreamItem != null) {
                    seconds = 0;
                    minutes = 0;
                    hour = 0;
                    isRecording = true;
                    timerValueLayout.setVisibility(View.VISIBLE);
                    recordingVideo = new RecordingTask();
                    recordingVideo.execute(new String[]{selectedStreamItem.getUrl()});
                    // The title is captured once, so the label keeps the recorded channel even
                    // after zapping.
                    final String title = selectedStreamItem.getTitle();
                    timer = new Timer();
                    timer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Carries seconds into minutes and minutes into hours. The
                                    // increment runs after the display, so the first tick shows
                                    // 00:00:00 and the 61st shows 00:01:00.
                                    if (seconds == 60) {
                                        minutes += seconds / 60;
                                        seconds = seconds % 60;
                                        hour += minutes / 60;
                                        minutes = minutes % 60;
                                    }

                                    // The 66th tick, for example, shows "REC: ", the title, two
                                    // spaces and 00:01:05.
                                    timerValue.setText(String.format(Locale.ENGLISH, "%s%s%02d:%02d:%02d", "REC: ", title + "  ", hour, minutes, seconds));
                                    seconds++;
                                    // The timer stops itself and hides the layout on the first
                                    // tick after recording ends, for instance when it failed.
                                    if (!isRecording) {
                                        timerValueLayout.setVisibility(View.GONE);
                                        // Cancelling ends the Timer's thread after this tick.
                                        timer.purge();
                                        timer.cancel();
                                    }
                                }
                            });
                        }
                    }, 0, 1000);


                } else if (isRecording) {
                    // A second press stops the task and the timer at once instead of waiting for
                    // the next tick.
                    isRecording = false;
                    timerValueLayout.setVisibility(View.GONE);
                    recordingVideo.cancel(true);
                    timer.cancel();
                }
                // The popup closes in either case.
                popupWindow.dismiss();
            }
        });


        groupsListView = (ListView) popupWindowView.findViewById(R.id.pac_content);
        listView = (ListView) popupWindowView.findViewById(R.id.chn_list);

        // Next-focus up and down both point back at the channel list, so the D-pad cannot move
        // focus out of it vertically.
        listView.setNextFocusDownId(R.id.chn_list);
        listView.setNextFocusUpId(R.id.chn_list);
        // The adapter gets a fresh category list from the database, separate from columnRoots.
        columnRootAdapter = new ColumnRootAdapter(this, AppState.database.getCategories());
        groupsListView.setAdapter(columnRootAdapter);
        groupsListView.smoothScrollToPosition(tempPacPos);
        // A category tap only browses the category. It records the position in tempPacCheckPos and
        // the column history and refills streamItems. tempPacPos, the playing category, stays
        // unchanged until a channel is tapped. Id "0" loads the favourite channels instead.
        groupsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                tempPacCheckPos = position;
                setLastColumn(tempPacCheckPos);
                tempRoot = (Category) columnRootAdapter.getItem(position);
                if (!tempRoot.getId().equals("0")) {
                    streamItems.clear();
                    streamItems.addAll(getChannelsListByCategory(tempRoot.getId()));
                } else {
                    streamItems.clear();
                    streamItems.addAll(addFavList());
                }
                if (channelAdapter != null)
                    channelAdapter.notifyDataSetChanged();
                else {
                    channelAdapter = new ChannelAdapter(getApplicationContext(), streamItems);
                    listView.setAdapter(channelAdapter);
                }
                groupsListView.clearFocus();
                listView.clearFocus();
                listView.requestFocus();
                listView.requestFocusFromTouch();
                // Selection returns to the first channel of the new list.
                listView.setSelection(0);
                listView.setNextFocusLeftId(position);

            }
        });

        groupsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {

                // A long press toggles the category's favourite mark and consumes the event only
                // when showHiddenGroups is off; otherwise it returns false and the press is
                // handled as usual. The preference defaults to true.
                if (!AppState.preferences.getBoolean("showHiddenGroups", true)) {
                    // Indexes columnRoots, the list loaded in initData.
                    Category myRoot = columnRoots.get(pos);
                    if (AppState.database.isFavouriteCategory(myRoot))
                        AppState.database.deleteFavouriteCategory(myRoot);
                    else
                        AppState.database.insertFavouriteCategory(myRoot);

                    columnRootAdapter.notifyDataSetChanged();
                    return true;
                }

                return false;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                tempChaSel = position;
                // The tap commits the browsed category: tempPacPos takes tempPacCheckPos before
                // play moves it into playPacPos, and the column history records it afterwards.
                tempPacPos = tempPacCheckPos;

                final Channel data = (Channel) channelAdapter.getItem(tempChaSel);
                // tempPacPos already equals tempPacCheckPos when the popup is dismissed here, so
                // the dismiss listener changes nothing.
                popupWindow.dismiss();
                try {
                    play(data);
                    setLastColumn(tempPacPos);
                } catch (Exception e) {
                }

            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {

                // Toggles the channel's favourite mark. When the browsed category is titled
                // FAVOURITE, the list is reloaded, so a removed channel disappears at once;
                // elsewhere only the rows are redrawn.
                Channel myChannel = streamItems.get(pos);
                if (AppState.database.isFavouriteChannel(myChannel)) {

                    AppState.database.deleteFavouriteChannel(myChannel);
                    if (tempRoot.getTitle().equals("FAVOURITE")) {
                        streamItems.clear();
                        streamItems.addAll(AppState.database.getFavouriteChannels());
                    }

                } else {
                    AppState.database.insertFavouriteChannel(myChannel);
                }

                channelAdapter.notifyDataSetChanged();
                return true;
            }
        });

        if (AppState.preferences.getBoolean("showHiddenGroups", true)) {
            // With showHiddenGroups on, the category adapter's filter runs on the constant text
            // "filter".
            columnRootAdapter.getFilter().filter("filter");
            columnRootAdapter.notifyDataSetChanged();
        }

        // Focus starts in the channel list at its first row.
        groupsListView.clearFocus();
        listView.clearFocus();
        listView.requestFocus();
        listView.requestFocusFromTouch();
        listView.setSelection(0);
    }

    protected void initSearchPopup() {

        View searchPopup = getLayoutInflater().inflate(R.layout.search_channels_dialog, null, false);
        // 创建一个PopuWidow对象


        searchPopupWindow = new PopupWindow(searchPopup, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // The search popup is focusable, as tall as its parent, and slides in with its own
        // animation.
        searchPopupWindow.setAnimationStyle(R.style.TopAnimationFade);
        searchView = (SearchView) searchPopup.findViewById(R.id.channelsSearch);
        searchListView = (ListView) searchPopup.findViewById(R.id.channels_list);

        // Looks up SearchView's internal text field by its framework id so its text can be drawn
        // white.
        int searchTextId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView searchTextView = (TextView) searchView.findViewById(searchTextId);
        searchTextView.setTextColor(Color.WHITE);


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // Returning false leaves submit to SearchView's default handling, because results
                // already update while typing.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Each non-empty change queries the database by name. The first results create the
                // adapter and return early, because binding the adapter already shows them. Later
                // results, and an emptied query, clear or refill the list and notify the adapter.
                if (!newText.isEmpty()) {

                    searchStreamItems.clear();
                    searchStreamItems.addAll(getChannelsListByName(newText));
                    if (searchChannelAdapter == null) {
                        searchChannelAdapter = new ChannelAdapter(getApplicationContext(), searchStreamItems);
                        searchListView.setAdapter(searchChannelAdapter);
                        return false;
                    }

                } else {
                    searchStreamItems.clear();
                }
                searchChannelAdapter.notifyDataSetChanged();

                return false;
            }
        });

        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Selecting a result closes the search popup and plays the channel. play then
                // records the current tempChaSel and tempPacPos, which this handler leaves as they
                // were.
                final Channel data = (Channel) searchChannelAdapter.getItem(position);
                searchPopupWindow.dismiss();
                try {
                    play(data);
                } catch (Exception e) {

                }
            }
        });
    }

    public void setLastColumn(int last) {
        try {

            // Pushes a value onto the history: the old index 0 is inserted at index 1 and the new
            // value at index 0. On an empty list get(0) throws and nothing is recorded.
            int prev = lastColumn.get(0);
            lastColumn.add(1, prev);
            lastColumn.add(0, last);
        } catch (Exception e) {
        }
    }

    public void setLastChannel(int last) {
        try {

            // Same push for channel positions.
            int prev = lastChannel.get(0);
            lastChannel.add(1, prev);
            lastChannel.add(0, last);
        } catch (Exception e) {
        }
    }

    public void setMenuTime() {
        // Updates the clock once a second, until onDestroy interrupts the thread.
        clockThread = new Thread() {

            @Override
            public void run() {
                try {
                    while (!isInterrupted()) {
                        Thread.sleep(1000);
                        // TextView changes are posted to the UI thread because this loop runs on
                        // its own thread; the first update comes one second after start.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateTextView();
                            }
                        });
                    }
                } catch (InterruptedException e) {
                }
            }
        };
        clockThread.start();
    }

    public void showChannelDetails(Channel data) {

        channelName.setText(data.getTitle());


        channelGroup.setText(tempRoot.getTitle());
        // The placeholder shows at once; Picasso replaces it when the logo loads and puts it back
        // if the load fails.
        channelImage.setImageResource(R.drawable.channel_laoding);
        try {
            Picasso
                    .with(getApplicationContext())
                    .load(data.getImage())
                    .error(R.drawable.channel_laoding)
                    .into(channelImage);

        } catch (Exception e) {
        }

        // The banner appears after 1 s and hides at 5.5 s, so it stays visible for about 4.5 s.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                channelDetails.setVisibility(View.VISIBLE);
            }
        }, 1000);

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                channelDetails.setVisibility(View.GONE);
            }
        }, 5500);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {


        switch (keyCode) {

            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                // Channel-up acts only while the popup is closed and the list has channels. It
                // steps forward and wraps from the last channel to the first; with 5 channels,
                // position 4 becomes 0.
                if (popupWindow != null && !popupWindow.isShowing() && !streamItems.isEmpty()) {
                    if (tempChaSel == (channelAdapter.getCount() - 1)) {
                        tempChaSel = 0;
                    } else
                        tempChaSel++;
                    play(  (Channel) channelAdapter.getItem(tempChaSel));
                    // The category history is pushed on each zap, in step with the channel history
                    // that play pushes.
                    setLastColumn(tempPacPos);
                }

                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:

                if (popupWindow != null && !popupWindow.isShowing() && !streamItems.isEmpty()) {
                    // Channel-down wraps the other way: with 5 channels, position 0 is set to 5
                    // and then decremented to 4.
                    if (tempChaSel == 0) {
                        tempChaSel = channelAdapter.getCount();
                    }
                    tempChaSel--;

                    play(  (Channel) channelAdapter.getItem(tempChaSel));
                    setLastColumn(tempPacPos);
                }

                return true;

            case KeyEvent.KEYCODE_0:
                // Toggles to the previous channel and its category, opened as a tap on it would.
                // getStreamItem sets tempChaSel before play records it.
                if (lastPacPos >= 0) {
                    // tempPacPos takes the category just opened, so play moves it into playPacPos
                    // and the current one into lastPacPos; a second press returns to it.
                    groupsListView.performItemClick(null, lastPacPos, 0);
                    tempPacPos = tempPacCheckPos;
                    play(  (Channel) channelAdapter.getItem(getStreamItem()));
                    setLastColumn(tempPacPos);
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:

                // Enter or D-pad centre opens the channel popup when it is closed.
                if (popupWindow != null && !popupWindow.isShowing()) {
                    showPopup();
                }

                return true;

            case KeyEvent.KEYCODE_BACK:
                // Back goes through onBackPressed so the key is consumed here.
                onBackPressed();
                return true;


        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {

        // Back closes the popup if it is shown; otherwise playback stops and the activity
        // finishes.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            if (mediaPlayer != null)
                mediaPlayer.stop();
            finish();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches go to the gesture detector first, where a single tap opens the popup.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Forwards to the same detector for any view this listener is set on.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 matches requestPermission; neither outcome changes anything here.
        switch (requestCode) {
            case 1:

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                }
        }
    }

    /**
     * Opens the channel popup on a single tap when it is closed and reports the tap as handled.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (popupWindow != null && !popupWindow.isShowing()) {
                showPopup();
            }
            return true;

        }

    }

    public File getVideoNameAndPath() throws IOException {
        // On Android 6.0 and later it first issues the storage permission request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            requestPermission();
        // The prefix is the channel title, a yyyyMMdd_HHmmss timestamp and an underscore. The
        // timestamp alone makes it longer than the three characters createTempFile requires.
        // createTempFile adds a unique part and the .mp4 suffix and creates the empty file in the
        // recordings folder.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        String imageFileName = selectedStreamItem.getTitle() + timeStamp + "_";
        return File.createTempFile(
                imageFileName,
                ".mp4",
                new File(getRecordsPath())
        );
    }

    public void runVideo(String url, String name) {
        // Opens VodActivity with the name and URL as extras; here it plays recorded files.
        Intent intent = new Intent(this, VodActivity.class);
        intent.putExtra(VodActivity.MOVIE_NAME, name);
        intent.putExtra(VodActivity.MOVIE_URL, url);
        startActivity(intent);
    }


    /**
     * Raw AsyncTask: the String[] passed to execute arrives in doInBackground as the Object[]
     * itself, so the cast back to String[] holds.
     */
    private class RecordingTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Object[] params) {
            return downloadStream((String[]) params);
        }


        /**
         * Copies the stream into a new file in 5 KiB chunks until the stream ends, isRecording is
         * cleared or the task is cancelled. The check runs after each read, so the chunk read when
         * recording stops is not written.
         */
        protected String downloadStream(String... params) {

            try {
                URL url = new URL(params[0]);
                long startTime = System.currentTimeMillis();
                URLConnection urlConnection = url.openConnection();
                // The read timeout is 5 s and the connect timeout 30 s; a stream that stalls for 5
                // s ends in the catch below.
                urlConnection.setReadTimeout(5000);
                urlConnection.setConnectTimeout(30000);
                InputStream inputStream = urlConnection.getInputStream();
                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream, 5 * 1024);
                // The output file is created only after the connection has delivered its input
                // stream.
                FileOutputStream output = new FileOutputStream(getVideoNameAndPath());
                byte[] buffer = new byte[5 * 1024];
                int len;
                while ((len = bufferedInputStream.read(buffer)) != -1) {
                    if (!isRecording || isCancelled())
                        break;
                    output.write(buffer, 0, len);

                }
                output.flush();
                output.close();
                bufferedInputStream.close();
                // Elapsed time in whole seconds, by integer division.
                Log.i(TAG, "download completed in " + ((System.currentTimeMillis() - startTime) / 1000) + " sec");

            } catch (Exception e) {
                // The recording failed, so it ends here unless it was stopped already.
                if (!isCancelled())
                    isRecording = false;
                Log.d("Exception", e.getMessage());
            }
            return null;
        }
    }

    public void showRecordedList() {

        File downloadDirectory = new File(getRecordsPath());

        // listFiles returns null when the folder cannot be listed; the length access then throws
        // into the record-files button's catch.
        File[] dirfiles = downloadDirectory.listFiles();

        String[] myFiles = new String[dirfiles.length];

        for (int i = 0; i < myFiles.length; i++)

        {
            myFiles[i] = dirfiles[i].getName();

        }
        // Copies the names into a growable ArrayList, because the long-press delete removes
        // entries and the list from Arrays.asList has a fixed size.
        fileslist = new ArrayList(Arrays.asList(myFiles));

        recordsFilesAdapter = new ArrayAdapter<>(this, R.layout.episode_item, R.id.chnl_name, fileslist);


        // With no files, a toast is shown instead of the dialog.
        if (recordsFilesAdapter.getCount() > 0) {
            // custom dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.select_file);
            // add the adapter and item click listener
            LayoutInflater inflater = this.getLayoutInflater();
            View convertView = inflater.inflate(R.layout.dialog_series, null);
            ListView recordsList = (ListView) convertView.findViewById(R.id.series_list);
            recordsList.setAdapter(recordsFilesAdapter);

            recordsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String url = "file://" + getRecordsPath() + "/" + recordsFilesAdapter.getItem(position);

                    runVideo(url, recordsFilesAdapter.getItem(position));
                }
            });


            recordsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {

                    // A long press deletes the file; the row leaves the list only when delete
                    // reports success.
                    Uri uri = Uri.parse("file://" + getRecordsPath() + "/" + recordsFilesAdapter.getItem(pos));
                    File fdelete = new File(uri.getPath());
                    if (fdelete.exists()) {
                        if (fdelete.delete()) {
                            fileslist.remove(pos);

                            recordsFilesAdapter.notifyDataSetChanged();
                        }
                    }

                    return true;
                }
            });


            builder.setView(convertView);

            // create and show the alert dialog
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            Toast.makeText(this, R.string.no_recorded_files, Toast.LENGTH_LONG).show();
        }


    }


    public void updateChannels() {
        try {
            // Clears the cached categories, then builds the request from apiUrl, mode=channels and
            // the code, mac and sn fragments. ChannelLoader receives the fragments inside the URL
            // and also separately.
            AppState.categories.clear();
            mode = "mode=channels";
            serverUrl = AppState.apiUrl + mode + code + mac + sn;
            new ChannelLoader(this, serverUrl, code, mac, sn, mSurfaceFrame).refreshChannels();

        } catch (Exception e) {
        }
    }

    class NetworkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Pauses playback when NetworkUtils reports no connection and resumes it when a
            // connection returns.
            if (!NetworkUtils.isConnected(context)) {
                if (mediaPlayer.isPlaying())
                    mediaPlayer.pause();

            } else {
                if (!mediaPlayer.isPlaying())
                    mediaPlayer.play();
            }
        }

    }

}
