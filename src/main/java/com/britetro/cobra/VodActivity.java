/*
 * Plays one video, named by intent extras, through LibVLC onto a SurfaceView, with a full-screen
 * popup control bar over it. onCreate calls initView and then initData, which parses the URL,
 * builds the popup, starts the player, and then wires the seek bar and the once-a-second progress
 * refresh. Two flags are shared across the class: bControlsActive, for whether the bar should
 * show, and bIsPlaying, for whether the user wants playback. The bar, the refresh loop and the
 * network receiver all read these flags. maxTime counts down on cHandler so the bar hides after
 * about 8 seconds without interaction. The lifecycle methods detach and reattach the video views
 * and pause or resume the player, and onDestroy releases the player and the library.
 */
package com.britetro.cobra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.britetro.cobra.util.NetworkUtils;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.VLCEvent;

public class VodActivity extends AppCompatActivity {

    /**
     * Keys of the intent extras that initData reads. Callers must use the same strings, and "link"
     * holds the URL that is parsed into contentUri.
     */
    public static final String MOVIE_NAME = "name";
    public static final String MOVIE_IMAGE = "image";
    public static final String MOVIE_URL = "link";
    public static final String MOVIE_TYPE = "hd";


    private TextView resolutionTxtView;
    private TextView movieNameTxtView;
    private String movie_name;
    private String movie_image;
    private String movie_url;
    private String movie_type;
    private ImageView imageBackground;


    /**
     * Replaced on every setProgress call. The refresh runnable reposts itself through whatever
     * handler this field holds when it runs.
     */
    private Handler handler = new Handler();
    private SurfaceView surfaceview;
    private SurfaceHolder surfaceHolder;

    private Media media;

    private MediaPlayer mediaPlayer = null;
    private LibVLC libvlc = null;
    private IVLCVout ivlcVout;
    private Uri contentUri;

    private FrameLayout mSurfaceFrame;

    private Button btnPlay;
    private Button btnPause;
    private Button btnFwd;
    private Button btnRew;
    private SeekBar seekPlayerProgress;

    private TextView txtCurrentTime;
    private PopupWindow control;
    private TextView txtEndTime;
    private NetworkReceiver networkReceiver;
    /**
     * Seconds left before the control bar hides itself. startTimer sets it back to 8, and
     * runNextTicker lowers it by one per tick.
     */
    int maxTime = 8;
    /**
     * Starts true because the bar is shown 500 ms after initPopupWindow, so the first toggle hides
     * it.
     */
    private boolean bControlsActive = true;
    /**
     * Stops the progress loop when false. NetworkReceiver also reads it to decide whether to
     * resume after connectivity returns.
     */
    private boolean bIsPlaying = false;
    private Runnable mTicker;
    /**
     * Used only for the hide countdown, kept apart from the progress handler.
     */
    private Handler cHandler = new Handler();


    private void initView() {
        surfaceview = (SurfaceView) findViewById(R.id.surface);
        mSurfaceFrame = (FrameLayout) findViewById(R.id.player_surface_frame);
        // Keeps the display on for the whole activity, not only while the surface exists.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    /**
     * Order matters here. play needs surfaceview from initView. initSeekBar and setProgress use
     * the seek bar and the time labels that only exist once initPopupWindow has run, so the popup
     * must be built before them.
     */
    private void initData() {

        Bundle bundle = getIntent().getExtras();
        // Each extra overwrites its field only when its key is present. The getString default is
        // the field's current value, which is still null here.
        if (bundle != null && bundle.containsKey(MOVIE_NAME)) movie_name = bundle.getString(MOVIE_NAME, movie_name);
        if (bundle != null && bundle.containsKey(MOVIE_IMAGE)) movie_image = bundle.getString(MOVIE_IMAGE, movie_image);
        if (bundle != null && bundle.containsKey(MOVIE_URL)) movie_url = bundle.getString(MOVIE_URL, movie_url);
        if (bundle != null && bundle.containsKey(MOVIE_TYPE)) movie_type = bundle.getString(MOVIE_TYPE, movie_type);

        contentUri = Uri.parse(movie_url);

        initPopupWindow();
        play(contentUri);

        initSurfaceView();

        initSeekBar();
        // Must be true before the runnable posted by setProgress first runs; otherwise the refresh
        // loop ends on its first pass.
        bIsPlaying = true;
        setProgress();

    }

    private void initSurfaceView( ) {
        // Touching the video shows or hides the control bar.
        surfaceview.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                toggleMediaControls();
            }
        });
    }


    protected void initPopupWindow() {
        final LayoutInflater layoutInflater = getLayoutInflater();

        final View layout = layoutInflater.inflate(R.layout.controls_bar, null, false);
        // The popup fills the screen in both directions. The final true makes it focusable, so
        // D-pad keys reach its buttons.
        control = new PopupWindow(layout,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                true);
        // The fade style applies when the popup is shown and dismissed.
        control.setAnimationStyle(R.style.AnimationFade);

        btnPlay = (Button) layout.findViewById(R.id.play_button);
        btnPause = (Button) layout.findViewById(R.id.pause_button);
        btnFwd = (Button) layout.findViewById(R.id.forward_button);
        btnRew = (Button) layout.findViewById(R.id.rewind_button);

        movieNameTxtView = (TextView) layout.findViewById(R.id.md_movie_name);
        resolutionTxtView = (TextView) layout.findViewById(R.id.resolution);
        seekPlayerProgress = (SeekBar) layout.findViewById(R.id.seekBar);
        txtCurrentTime = (TextView) layout.findViewById(R.id.timer_start);
        txtEndTime = (TextView) layout.findViewById(R.id.timer_total);
        imageBackground = (ImageView) layout.findViewById(R.id.imageBackground);

        movieNameTxtView.setText(movie_name);
        resolutionTxtView.setText(movie_type);

        btnFwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long currentPosition = mediaPlayer.getTime();
                // Skips 20000 ms (20 s) ahead; for example, a position of 65000 ms becomes 85000
                // ms. The countdown restarts so the bar stays up after the press.
                long newTime = currentPosition + 20000;
                mediaPlayer.setTime(newTime);
                setProgress();
                maxTime = 8;
                startTimer();
            }
        });

        btnRew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    long currentPosition = mediaPlayer.getTime();
                    // Goes back 20 s; at 12000 ms the requested time is -8000 ms. Any exception
                    // from the player is swallowed, and the countdown is then not restarted.
                    long newTime = currentPosition - 20000;
                    mediaPlayer.setTime(newTime);
                    setProgress();
                    maxTime = 8;
                    startTimer();
                } catch (Exception ex) { }
            }
        });

        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Play and pause swap visibility so only one shows at a time. Focus moves to the
                // visible button so the next D-pad centre press hits it. Play also calls
                // setProgress, because the pause handler set bIsPlaying to false and that ended
                // the refresh loop.
                mediaPlayer.play();
                bIsPlaying = true;
                setProgress();
                btnPlay.setVisibility(View.GONE);
                btnPause.setVisibility(View.VISIBLE);
                btnPause.requestFocus();
            }
        });

        btnPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mediaPlayer.pause();
                bIsPlaying = false;
                btnPause.setVisibility(View.GONE);
                btnPlay.setVisibility(View.VISIBLE);
                btnPlay.requestFocus();
            }
        });




        // Runs 500 ms after the popup is built, on a handler of the calling thread. It shows the
        // bar, starts the 8-second countdown, puts focus on pause and loads movie_image into the
        // background view.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setProgress();
                maxTime = 8;
                startTimer();
                btnPause.requestFocus();
                showControlWindow();

                movieNameTxtView.setText(movie_name);


                // Glide request options with the app logo as placeholder and error image,
                // passed to the image load below.
                RequestOptions requestOptions = new RequestOptions()
                        .centerCrop()
                        .placeholder(R.drawable.app_logo)
                        .error(R.drawable.app_logo)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .priority(Priority.HIGH)
                        ;

                // The application context is used, so the load is tied to the app rather than to
                // this activity.
                Glide.with(getApplicationContext())
                        .load(movie_image)
                        .apply(requestOptions)
                        .into(imageBackground);

            }
        },500);


    }


    /**
     * Hiding only dismisses the popup and clears the flag, and a countdown that is still queued
     * finds the flag false and stops. Showing focuses pause or play to match bIsPlaying, refreshes
     * progress, shows the popup and restarts the countdown.
     */
    private void toggleMediaControls() {
        if (bControlsActive) {
            hideMediaController();
            bControlsActive = false;
        } else {
            bControlsActive = true;
            if (bIsPlaying) {
                btnPause.requestFocus();
            } else {
                btnPlay.requestFocus();
            }
            setProgress();
            maxTime = 8;
            showController();
            startTimer();
        }
    }


    /**
     * Each call makes a new runnable and removes the one still queued, so only one counts down
     * maxTime.
     */
    private void startTimer() {
        cHandler.removeCallbacks(mTicker);
        maxTime = 8;
        mTicker = new Runnable() {
            public void run() {
                if (maxTime < 1) {
                    if (bControlsActive) {
                        toggleMediaControls();
                    }
                    return;
                }
                runNextTicker();
            }
        };
        // The first run is synchronous. Starting from 8, each run lowers maxTime and posts the
        // next run a second later: 8→7, …, 1→0. The ninth run finds 0 and hides the bar, about 8 s
        // after the call.
        mTicker.run();
    }

    private void runNextTicker() {
        maxTime = maxTime - 1;
        // uptimeMillis is the clock that postAtTime is measured against, so this fires one second
        // from now.
        long next = SystemClock.uptimeMillis() + 1000;
        cHandler.postAtTime(mTicker, next);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down toggles, so one press does not toggle twice. The event still goes to
        // super, so the focused button also receives the centre or enter press.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                toggleMediaControls();
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private void showController() {
        showControlWindow();
    }

    private void hideMediaController() {
            // Dismissing leaves the buttons and labels in place, so showAtLocation can show the
            // same popup again.
            control.dismiss();
    }

    private void showControlWindow() {
        try {
            // Any failure to show the popup, such as the window not being ready, is ignored.
            control.showAtLocation(mSurfaceFrame, Gravity.BOTTOM, 0, 0);
        } catch (Exception e) {}
    }

    @Override
    public void onBackPressed() {
        // Back stops playback and detaches the video before finishing. With no player the press
        // does nothing.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.getVLCVout().detachViews();
            finish();
        }
    }

    private void setProgress() {
        try {
            // The bar's units are milliseconds from getLength. Setting the max to 0 first forces a
            // fresh range before the real length is applied.
            seekPlayerProgress.setProgress(0);
            seekPlayerProgress.setMax(0);
            seekPlayerProgress.setMax((int) mediaPlayer.getLength());
            handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The refresh runs once a second for as long as the player exists and
                    // bIsPlaying holds. Pausing ends it, so play and the bar toggle call
                    // setProgress to start a new one.
                    if (mediaPlayer != null && bIsPlaying) {
                        // Example: a length of 3725000 ms gives toHours 1, minutes 62 − 60 = 2 and
                        // seconds 3725 − 3720 = 5, shown as "01.02.05". Current time is formatted
                        // the same way.
                        String endTime = String.format("%02d.%02d.%02d",
                                TimeUnit.MILLISECONDS.toHours(mediaPlayer.getLength()),
                                TimeUnit.MILLISECONDS.toMinutes(mediaPlayer.getLength()) -
                                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(mediaPlayer.getLength())),
                                TimeUnit.MILLISECONDS.toSeconds(mediaPlayer.getLength()) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mediaPlayer.getLength())));
                        String currentTime = String.format("%02d.%02d.%02d",
                                TimeUnit.MILLISECONDS.toHours(mediaPlayer.getTime()),
                                TimeUnit.MILLISECONDS.toMinutes(mediaPlayer.getTime()) -
                                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(mediaPlayer.getTime())),
                                TimeUnit.MILLISECONDS.toSeconds(mediaPlayer.getTime()) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mediaPlayer.getTime())));
                        seekPlayerProgress.setMax(0);
                        seekPlayerProgress.setMax((int) mediaPlayer.getLength());
                        // The cast to int holds for positions up to Integer.MAX_VALUE ms, about
                        // 24.8 days.
                        int currentPosition = (int) mediaPlayer.getTime();

                        seekPlayerProgress.setProgress(currentPosition);

                        txtCurrentTime.setText(currentTime);
                        txtEndTime.setText(endTime);

                        handler.postDelayed(this, 1000);
                    }
                }
            });
        } catch (Exception ex) {
        }
    }

    private void play(Uri contentUri){
        ArrayList<String> options = new ArrayList<String>();
        // OpenSL ES audio output, audio time-stretching, and verbose LibVLC logging.
        options.add("--aout=opensles");
        options.add("--audio-time-stretch");
        options.add("-vvv");
        libvlc = new LibVLC(this, options);


        surfaceHolder = surfaceview.getHolder();

        surfaceHolder.setKeepScreenOn(true);
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                       int height) {

            }
            @Override
            public void surfaceCreated(SurfaceHolder holder) {

            }
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });

        mediaPlayer = new MediaPlayer(libvlc);
        // Error stops playback and shows a toast. Buffering pauses the player while data arrives
        // and plays again at 100. Opening and EndReached change nothing.
        mediaPlayer.setEventListener(new MediaPlayer.EventListener() {
            public void handleEvent(MediaPlayer.Event event) {

                switch(event.type) {
                    case MediaPlayer.Event.Opening:
                        break;

                    case MediaPlayer.Event.EncounteredError:
                        mediaPlayer.stop();
                        Toast.makeText(VodActivity.this,"Play error！",Toast.LENGTH_LONG).show();
                        break;
                    case MediaPlayer.Event.Buffering:
                        // Example: a buffering event at 40.0 pauses a playing player, and a later
                        // event at 100.0 calls play again.
                        if(mediaPlayer.isPlaying())
                            mediaPlayer.pause();
                        if(event.getBuffering() >= 100.0f)
                            mediaPlayer.play();
                        break;
                    case MediaPlayer.Event.EndReached:
                        break;

                }
            }
            @Override
            public void onEvent(VLCEvent event) {
                // The listener is registered on a MediaPlayer, so the events arriving here are
                // cast to MediaPlayer.Event.
                handleEvent((MediaPlayer.Event)event);
            }
        });
        media = new Media(libvlc, contentUri);
        mediaPlayer.setMedia(media);


        // The video output is bound to surfaceview before play is called, so decoded frames have a
        // target.
        ivlcVout = mediaPlayer.getVLCVout();
        ivlcVout.setVideoView(surfaceview);
        ivlcVout.attachViews();



        ivlcVout.addCallback(new IVLCVout.Callback() {
            @Override
            public void onSurfacesCreated(IVLCVout vouts) {
                // Before layout the decor view can report a zero size. If either side is 0 the
                // product is 0, and the window size and aspect are left unset.
                int sw = getWindow().getDecorView().getWidth();
                int sh = getWindow().getDecorView().getHeight();

                if (sw * sh == 0) {
                    return;
                }

                mediaPlayer.getVLCVout().setWindowSize(sw, sh);
                // Forces a 16:9 aspect whatever the source, sized to the decor view measured
                // above.
                mediaPlayer.setAspectRatio("16:9");
                mediaPlayer.setScale(0);
            }

            @Override
            public void onSurfacesDestroyed(IVLCVout vouts) {
            }

        });

        mediaPlayer.play();
    }

    private void initSeekBar() {
        seekPlayerProgress.setOnSeekBarChangeListener(seekBarChangeListener);

        // Read right after play(), so these values may not reflect the opened media yet. The
        // setProgress loop resets the max and progress every second afterwards.
        int totalTime = (int)mediaPlayer.getLength();
        int playTime = (int)mediaPlayer.getTime();

        seekPlayerProgress.setMax(totalTime);
        seekPlayerProgress.setProgress(playTime);
    }


    private SeekBar.OnSeekBarChangeListener seekBarChangeListener =  new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // Updates made by the refresh loop arrive with fromUser false and are ignored. Without
            // this check, every refresh would seek the player to where it already is.
            if(!fromUser){
                return;
            }

            // progress is in milliseconds, matching the max set from getLength.
            mediaPlayer.setTime(progress);

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * if network change
     */
    private void registerNetReceiver() {
        // CONNECTIVITY_ACTION is broadcast on network changes. onResume registers the receiver
        // only while the field is still null, so it is registered once.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkReceiver = new NetworkReceiver();
        this.registerReceiver(networkReceiver, filter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod);

        initView();
        initData();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered here, not in onPause, so it keeps reacting while the
        // activity is in the background.
        if (networkReceiver != null)
            unregisterReceiver(networkReceiver);

        bIsPlaying = false;

        if (mediaPlayer != null) {
            // Order: release the player, then detach its views, then release the LibVLC instance
            // it was built on.
            mediaPlayer.release();
            ivlcVout.detachViews();
            libvlc.release();
        }
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Views are detached only if the player was playing. onResume detaches again before
        // reattaching, so both cases end the same way.
        if(mediaPlayer.isPlaying()){
            mediaPlayer.pause();
            ivlcVout.detachViews();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart follows onStop, which detached the views, so they are bound to the surface
        // again here. onResume then detaches and reattaches once more.
        ivlcVout.setVideoView(surfaceview);
        ivlcVout.attachViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // networkReceiver stays set after the first registration, so later resumes skip this.
        if (networkReceiver == null)
            registerNetReceiver();

        // onPause detached the views, and onRestart attaches them again only after a stop.
        ivlcVout.detachViews();
        ivlcVout.setVideoView(surfaceview);
        ivlcVout.attachViews();
        // Resumes playback on every resume, whatever bIsPlaying holds.
        mediaPlayer.play();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // pause() keeps the position, so the play() in onResume goes on from where it was.
        mediaPlayer.pause();
        mediaPlayer.getVLCVout().detachViews();
    }


    /**
     * An inner class, so it can reach mediaPlayer and bIsPlaying directly. Only
     * registerNetReceiver creates it.
     */
    class NetworkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Pauses when connectivity drops and resumes when a network is reported available,
            // unless the user paused.
            if (!NetworkUtils.isConnected(context)) {
                if(mediaPlayer.isPlaying()){
                    mediaPlayer.pause();
                }
            }else {
                // bIsPlaying keeps a pause the user made from being undone when the network
                // returns.
                if(!mediaPlayer.isPlaying() && bIsPlaying)
                    mediaPlayer.play();
            }
        }
    }


}
