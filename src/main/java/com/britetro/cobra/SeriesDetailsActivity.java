/*
 * Shows one series, lets the user play or download its episodes, and lets them post a rated
 * comment. onCreate binds the views and calls loadDetails, which sends two Volley GET requests
 * built from AppState: one for the series details and one for its comments. The details response
 * is parsed into SeriesGroup seasons holding Episode items, then populateViews fills the header
 * and setupListeners binds the season and episode lists. Episode clicks store the chosen links and
 * playTitle in fields, which showSourceDialog, openPlayer and downloadFile read later.
 * downloadFile dismisses sourceDialog, so it runs only from that dialog's buttons.
 */
package com.britetro.cobra;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Picasso;
import com.britetro.cobra.adapter.ColumnAdapter;
import com.britetro.cobra.adapter.CommentAdapter;
import com.britetro.cobra.adapter.EpisodeAdapter;
import com.britetro.cobra.adapter.RequestManager;
import com.britetro.cobra.model.Comment;
import com.britetro.cobra.model.Episode;
import com.britetro.cobra.model.SeriesGroup;
import com.britetro.cobra.storage.AppState;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeriesDetailsActivity extends Activity {

    private DownloadManager downloadManager;
    /**
     * The most recent quality picker built by showSourceDialog; downloadFile dismisses it, so it
     * must already exist when a download starts.
     */
    private AlertDialog sourceDialog;

    private Button rateButton;
    /**
     * Built by showRatingDialog and dismissed from submitComment's response handler once the
     * server answers.
     */
    private AlertDialog ratingDialog;

    private TextView titleView;
    private TextView detailsView;
    private TextView castView;
    private TextView yearView;
    private ImageView backgroundImage;
    private Button trailer;
    /**
     * ratingBar shows the series "rate" halved; rate_value shows "user_rating" unchanged.
     */
    private RatingBar ratingBar, rate_value;

    /**
     * Replaced with a fresh list on every successful details response, so seasons from an earlier
     * response are dropped.
     */
    private List<SeriesGroup> seasons;
    private SeriesGroup selectedSeason;
    ColumnAdapter seasonAdapter;
    EpisodeAdapter episodeAdapter;
    Episode selectedEpisode;

    private ListView seasonsList;
    private ListView moviesList;

    /**
     * The same list instance is given to EpisodeAdapter on first use; later season changes clear
     * and refill it in place and then call notifyDataSetChanged.
     */
    List<Episode> episodes = new ArrayList<Episode>();

    private RequestQueue requestQueue;

    private String seriesTitle;
    private String iconUrl;
    private String plot;
    private String castText;
    private String rating;
    private String userRating;
    private String releaseDate;
    private String trailerUrl;
    private String detailsUrl;
    /**
     * Query string fragments shared by loadDetails and the rating dialog; each builder reassigns
     * every fragment it uses before concatenating. catId is set only in loadDetails, so a comment
     * can only be posted after details were requested.
     */
    private String mode, codeParam, macParam, snParam, code, catIdParam, catId;

    /**
     * Written by the episode click and long-click listeners just before showSourceDialog or
     * openPlayer reads them; they stay null until an episode is picked.
     */
    private String link480, link720, link1080, link4k, playTitle;

    /**
     * Stays null until a comments response with status 100 arrives.
     */
    private List<Comment> comments;

    private CommentAdapter commentAdapter;

    private void showMessage(int strId) {
        showToast(getString(strId));
    }

    public static void playYoutube(Context context, String id) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id));

        Intent intentBrowser = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.youtube.com/watch?v=" + id));
        // Callers pass the application context, which starts activities only in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        String appTvPackage = "com.google.android.youtube.tv";
        String appPackage = "com.google.android.youtube";

        // The two app branches set an explicit WatchActivity class, so a missing activity falls to
        // the browser intent in their catch blocks.
        if (isAppInstalled(appPackage, context)) {
            try {
                intent.setClassName(appPackage, "com.google.android.youtube.WatchActivity");
                context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                //fallback to browser
                context.startActivity(intentBrowser);
            }
        } else if (isAppInstalled(appTvPackage, context)) {
            try {
                intent.setClassName(appTvPackage, "com.google.android.youtube.tv.WatchActivity");
                context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                //fallback to browser
                context.startActivity(intentBrowser);
            }
        } else {
            try {
                //fallback to browser
                context.startActivity(intentBrowser);
            } catch (ActivityNotFoundException ex) {
                // Reached only when neither app is installed and no browser can take the intent.
                Toast.makeText(context, "Youtube Not installed", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Asks PackageManager for the package's info and throws the result away; NameNotFoundException
     * is the only sign used that the package is absent.
     */
    public static boolean isAppInstalled(String packageName, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Queues a DownloadManager request and returns its enqueue id, which callers ignore. The file
     * name is the title plus an extension taken from the URL suffix: url ".../ep1.mkv" with title
     * "Show |S1 |Ep1" gives "Show |S1 |Ep1.mkv".
     */
    private long downloadFile(String url, String title) {
        long downloadReference = 0;
        Uri uri = Uri.parse(url);
        // Fetched again here even though onCreate already stored it.
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle("Download " + title);
        request.setDescription("Android Data download using DownloadManager.");
        String directoryName = "";
        // ".MP4" and ".mp4" keep their own case; other suffixes fall through to the final branch
        // and the file gets no extension added.
        if (url.endsWith(".MP4")) {
            directoryName = Environment.DIRECTORY_DOWNLOADS;
            title = title + ".MP4";
        } else if (url.endsWith(".mp4")) {
            directoryName = Environment.DIRECTORY_DOWNLOADS;
            title = title + ".mp4";
        } else if (url.endsWith(".mkv")) {
            directoryName = Environment.DIRECTORY_DOWNLOADS;
            title = title + ".mkv";
        } else if (url.endsWith(".avi")) {
            directoryName = Environment.DIRECTORY_DOWNLOADS;
            title = title + ".avi";
        } else {
            directoryName = Environment.DIRECTORY_DOWNLOADS;
        }
        // Every branch picks DIRECTORY_DOWNLOADS, and setDestinationInExternalFilesDir places it
        // under this app's own external files directory, not the shared Downloads folder.
        request.setDestinationInExternalFilesDir(this, directoryName, title);
        downloadReference = downloadManager.enqueue(request);
        showMessage(R.string.download_starts);
        // Closes the quality picker that started the download; a null sourceDialog here would
        // throw after the request is already queued.
        sourceDialog.dismiss();

        return downloadReference;
    }

    private void showToast(String msg) {

        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Sends the comment as a GET. Status 100 and every other status do the same thing: toast the
     * server's "message" and close the rating dialog. A network error is only logged and leaves
     * the dialog open so the user can retry.
     */
    private void submitComment(String url) {

        requestQueue = RequestManager.getInstance(this).getRequestQueue();

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, (JSONObject) null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject payload) {

                        if (payload != null) {
                            try {

                                int status = payload.getInt("status");

                                if (status == 100) {

                                    Toast.makeText(SeriesDetailsActivity.this.getApplicationContext(), payload.getString("message"), Toast.LENGTH_SHORT).show();

                                    ratingDialog.dismiss();
                                } else {
                                    Toast.makeText(SeriesDetailsActivity.this.getApplicationContext(), payload.getString("message"), Toast.LENGTH_SHORT).show();
                                    ratingDialog.dismiss();
                                }

                            } catch (Exception e) {
                                Log.e("App", "Failure", e);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("App", "Failure", error);
                    }
                }
                );

        requestQueue.add(jsObjRequest);
    }

    /**
     * The selected category number serves as the series id. With code "C", session key "K" and
     * category 7, the details URL is apiUrl + "mode=series_details&code=C&mac=K&sn=K&catid=7". The
     * same session key fills both mac and sn.
     */
    public void loadDetails() {

        catId = Integer.toString(AppState.selectedCategory);
        code = AppState.preferences.getString("active_code", "");

        //load Main Content
        mode = "mode=series_details";
        codeParam = "&code=" + code;
        macParam = "&mac=" + AppState.sessionKey;
        catIdParam = "&catid=" + catId;
        snParam = "&sn=" + AppState.sessionKey;

        detailsUrl = AppState.apiUrl + mode + codeParam + macParam + snParam + catIdParam;

        // Queued before the comments request, but the responses may arrive in either order; each
        // one updates its own views only.
        loadSeriesDetails(detailsUrl);

        // Only mode and the id parameter change, giving
        // "mode=comment_get&code=C&mac=K&sn=K&for=series&series_id=7"; code, mac and sn are reused
        // from above.
        mode = "mode=comment_get";
        catIdParam = "&series_id=" + catId;

        loadComments(AppState.apiUrl + mode + codeParam + macParam + snParam + "&for=series" + catIdParam);
    }


    /**
     * On status 100 the comments field gets a new list built from the "comments" array, then
     * showComments runs. Any other status, a null payload and network errors all leave the screen
     * unchanged. A missing key in any entry throws and drops the whole list, since it is only
     * shown after the loop finishes.
     */
    public void loadComments(String url) {

        requestQueue = RequestManager.getInstance(this).getRequestQueue();

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, (JSONObject) null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject payload) {

                        try {

                            if (payload != null) {
                                int status = payload.getInt("status");

                                if (status == 100) {
                                    JSONArray comArray = payload.getJSONArray("comments");
                                    comments = new ArrayList<Comment>();

                                    for (int i = 0; i < comArray.length(); i++) {

                                        // optJSONObject gives null for a non-object entry; the
                                        // next getString then throws and is caught below.
                                        JSONObject jot = comArray.optJSONObject(i);

                                        String name = jot.getString("name");
                                        String date = jot.getString("dtime");
                                        String comment = jot.getString("comment");
                                        String rating = jot.getString("rating");

                                        // The Comment constructor takes date first, then name,
                                        // comment and rating, which differs from the order the
                                        // fields are read in.
                                        Comment c = new Comment(date, name, comment, rating);

                                        comments.add(c);
                                    }
                                    //adding the list to content viewer
                                    showComments();
                                }
                            }
                        } catch (Exception e) {
                            Log.e("App", "Failure", e);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }
                );

        requestQueue.add(jsObjRequest);
    }

    /**
     * Starts VodActivity with the stream URL, a quality label ("P480", "P720", "P1080" or "4K")
     * and the current playTitle and iconUrl, so playTitle must be set by an episode listener
     * first.
     */
    public void openPlayer(String link, String hd) {

        Intent intent = new Intent(this, VodActivity.class);

        intent.putExtra(VodActivity.MOVIE_NAME, playTitle);
        intent.putExtra(VodActivity.MOVIE_IMAGE, iconUrl);
        intent.putExtra(VodActivity.MOVIE_URL, link);
        intent.putExtra(VodActivity.MOVIE_TYPE, hd);

        startActivity(intent);
    }


    /**
     * The adapter is built only on the first call, from the list passed then; later calls just
     * notify it, so the episodeList argument is used only once. Every caller passes the shared
     * episodes list.
     */
    public void showEpisodes(List<Episode> episodeList) {

        if (episodeAdapter == null) {

            episodeAdapter = new EpisodeAdapter(getApplicationContext(), episodeList);

            moviesList.setAdapter(episodeAdapter);

        } else {
            episodeAdapter.notifyDataSetChanged();
        }
        // Resets focus and scrolls to the top so that a newly chosen season starts at its first
        // episode for both remote and touch input.
        moviesList.clearFocus();
        moviesList.requestFocus();
        moviesList.requestFocusFromTouch();
        moviesList.setSelection(0);
    }

    /**
     * Hides the buttons whose link is empty and wires each remaining button to play or download
     * its link. The link fields are read when a button is clicked, not when the dialog is built.
     * On the play path the dialog is left showing; only downloadFile dismisses it.
     */
    public void showSourceDialog(boolean isDownload) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_select_source, null);

        Button P480 = dialogView.findViewById(R.id.p480);
        Button P720 = dialogView.findViewById(R.id.p720);
        Button P1080 = dialogView.findViewById(R.id.p1080);
        Button P4k = dialogView.findViewById(R.id.p4k);

        if (link480.isEmpty())
            P480.setVisibility(View.GONE);
        if (link720.isEmpty())
            P720.setVisibility(View.GONE);
        if (link1080.isEmpty())
            P1080.setVisibility(View.GONE);
        if (link4k.isEmpty())
            P4k.setVisibility(View.GONE);

        P480.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isDownload) {
                    downloadFile(link480, playTitle);
                } else {
                    openPlayer(link480, "P480");
                }

            }
        });

        P720.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isDownload)
                    downloadFile(link720, playTitle);
                else
                    openPlayer(link720, "P720");

            }
        });

        P1080.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isDownload)
                    downloadFile(link1080, playTitle);
                else
                    openPlayer(link1080, "P1080");

            }
        });

        P4k.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isDownload)
                    downloadFile(link4k, playTitle);
                else
                    openPlayer(link4k, "4K");

            }
        });

        dialogBuilder.setView(dialogView);
        sourceDialog = dialogBuilder.create();
        sourceDialog.show();
    }

    /**
     * An empty list binds nothing and leaves the RecyclerView as it was. The adapter is created
     * only once, from the list present at that time, and later calls reuse it.
     */
    public void showComments() {
        if (comments.size() > 0) {

            if (commentAdapter == null) {
                commentAdapter = new CommentAdapter(this, comments);
            }

            RecyclerView revRecyclerView = (RecyclerView) findViewById(R.id.rvComments);
            revRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            revRecyclerView.setAdapter(commentAdapter);
        }
    }

    /**
     * Expects title, icon, plot, cast, rate, user_rating, date and trailer strings plus
     * seasons[{id, title, episodes[{id, title, streams{480p,720p,1080p,4k}}]}]. getString and
     * getJSONArray throw on any missing key, which is logged and skips both populateViews and
     * setupListeners, so nothing is shown.
     */
    public void loadSeriesDetails(String url) {

        requestQueue = RequestManager.getInstance(this).getRequestQueue();

        //creating json request object
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, (JSONObject) null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject payload) {

                        try {

                            if (payload != null) {
                                seasons = new ArrayList<>();
                                seriesTitle = payload.getString("title");
                                iconUrl = payload.getString("icon");
                                plot = payload.getString("plot");
                                castText = payload.getString("cast");
                                rating = payload.getString("rate");
                                userRating = payload.getString("user_rating");
                                releaseDate = payload.getString("date");
                                trailerUrl = payload.getString("trailer");

                                JSONArray jsonArray = payload.getJSONArray("seasons");

                                for (int i = 0; i < jsonArray.length(); i++) {

                                    SeriesGroup sg = new SeriesGroup();

                                    JSONObject season = jsonArray.optJSONObject(i);

                                    sg.setId(season.getString("id"));
                                    sg.setTitle(season.getString("title"));

                                    List<Episode> eps = new ArrayList<>();

                                    JSONArray epArray = season.getJSONArray("episodes");

                                    for (int j = 0; j < epArray.length(); j++) {

                                        Episode ep = new Episode();

                                        JSONObject episode = epArray.optJSONObject(j);

                                        ep.setId(episode.getString("id"));
                                        ep.setName(episode.getString("title"));

                                        JSONObject streams = episode.getJSONObject("streams");

                                        ep.setLink480(streams.getString("480p"));
                                        ep.setLink720(streams.getString("720p"));
                                        ep.setLink1080(streams.getString("1080p"));
                                        ep.setLink4k(streams.getString("4k"));

                                        eps.add(ep);
                                    }

                                    sg.setItems(eps);

                                    seasons.add(sg);
                                }

                                // populateViews runs first because a non-numeric rating throws
                                // there, which also stops setupListeners from running.
                                populateViews();

                                setupListeners();
                            }

                        } catch (Exception e) {
                            Log.e("App", "Failure", e);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Only transport and HTTP failures reach this toast; parse failures are
                        // just logged above.
                        showMessage(R.string.load_failed);
                    }
                }
                );

        requestQueue.add(jsObjRequest);
    }

    /**
     * Must run after setContentView and before any response arrives, because populateViews and
     * setupListeners use these fields without null checks.
     */
    public void bindViews() {

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        titleView = (TextView) findViewById(R.id.movieTitle);
        detailsView = (TextView) findViewById(R.id.movieDetails);
        castView = (TextView) findViewById(R.id.cast);
        yearView = (TextView) findViewById(R.id.year);
        ratingBar = (RatingBar) findViewById(R.id.movie_rating);
        rate_value = (RatingBar) findViewById(R.id.rating_value);
        seasonsList = (ListView) findViewById(R.id.seasons_list);
        moviesList = (ListView) findViewById(R.id.movies_list);
        rateButton = (Button) findViewById(R.id.rate_btn);
        trailer = (Button) findViewById(R.id.trailer_btn);

        trailer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The trailer field is passed straight in as the YouTube id; any exception
                    // from the launch is swallowed.
                    playYoutube(getApplicationContext(), SeriesDetailsActivity.this.trailerUrl);
                } catch (Exception ec) {
                }
            }
        });

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRatingDialog();
            }
        });
    }

    /**
     * Runs after each successful details response and shows the first season's episodes. With no
     * seasons, seasons.get(0) throws inside the try; the episode list stays empty, but the
     * listeners below are still attached.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setupListeners() {

        try {

            if (seasonAdapter != null) {
                seasonAdapter.notifyDataSetChanged();
            } else {
                seasonAdapter = new ColumnAdapter(getApplicationContext(), seasons);
                seasonsList.setAdapter(seasonAdapter);
            }

            //binding initial data - first season episodes
            selectedSeason = seasons.get(0);

            episodes.clear();

            episodes.addAll(selectedSeason.getItems());

            showEpisodes(episodes);
        } catch (Exception e) {

        }


        seasonsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                try {

                    // The season adapter's item is cast to SeriesGroup; its episodes are copied
                    // into the shared list that the episode adapter shows.
                    selectedSeason = (SeriesGroup) seasonAdapter.getItem(i);

                    episodes.clear();

                    episodes.addAll(selectedSeason.getItems());

                    if (episodeAdapter == null) {
                        episodeAdapter = new EpisodeAdapter(getApplicationContext(), episodes);
                    } else {
                        episodeAdapter.notifyDataSetChanged();
                    }
                    showEpisodes(episodes);
                } catch (Exception e) {

                }
            }
        });

        moviesList = (ListView) findViewById(R.id.movies_list);

        moviesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Casting the adapter item to Episode; the position indexes the current season's
                // episodes.
                selectedEpisode = (Episode) episodeAdapter.getItem(i);

                String codec = "",
                        link = "";
                int opt = 0;
                playTitle = "";
                // Gives titles such as "Show |Season 1 |Pilot", used both as the player name and
                // as the download file name.
                playTitle = seriesTitle + " |" + selectedSeason.getTitle() + " |" + selectedEpisode.getName();

                // the source dialog shows only this episode's links
                link480 = selectedEpisode.getLink480();
                link720 = selectedEpisode.getLink720();
                link1080 = selectedEpisode.getLink1080();
                link4k = selectedEpisode.getLink4k();

                // opt counts non-empty links, and link and codec end up holding the last non-empty
                // one in the order 480, 720, 1080, 4K. With 480p and 1080p set, opt is 2 and the
                // picker opens. With only 720p, opt is 1 and 720p plays with "P720". With none,
                // openPlayer gets empty strings.
                if (!selectedEpisode.getLink480().isEmpty()) {
                    link480 = selectedEpisode.getLink480();
                    codec = "P480";
                    link = selectedEpisode.getLink480();

                    opt++;
                }
                if (!selectedEpisode.getLink720().isEmpty()) {
                    link720 = selectedEpisode.getLink720();
                    link = selectedEpisode.getLink720();
                    codec = "P720";
                    opt++;
                }

                if (!selectedEpisode.getLink1080().isEmpty()) {
                    link1080 = selectedEpisode.getLink1080();
                    codec = "P1080";
                    link = selectedEpisode.getLink1080();
                    opt++;
                }

                if (!selectedEpisode.getLink4k().isEmpty()) {
                    link4k = selectedEpisode.getLink4k();
                    codec = "4K";
                    link = selectedEpisode.getLink4k();
                    opt++;
                }

                if (opt > 1)
                    showSourceDialog(false);
                else
                    openPlayer(link, codec);

            }
        });

        // A long press always opens the picker in download mode, even for a single link. Returning
        // true consumes the press so the click listener above does not fire as well.
        moviesList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                selectedEpisode = (Episode) episodeAdapter.getItem(arg2);

                link480 = selectedEpisode.getLink480();
                link720 = selectedEpisode.getLink720();
                link1080 = selectedEpisode.getLink1080();
                link4k = selectedEpisode.getLink4k();
                playTitle = "";
                playTitle = seriesTitle + " |" + selectedSeason.getTitle() + " |" + selectedEpisode.getName();

                showSourceDialog(true);

                return true;
            }
        });

        moviesList.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Keep the parent from intercepting touch events.
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Let the parent intercept touch events again.
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                // Let the list handle the event itself.
                view.onTouchEvent(ev);
                return true;
            }
        });

        seasonsList.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Keep the parent from intercepting touch events.
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Let the parent intercept touch events again.
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                // Let the list handle the event itself.
                view.onTouchEvent(ev);
                return true;
            }
        });
    }

    /**
     * Empty text fields are hidden rather than blanked, and nothing here shows them again. The
     * series "rate" is halved, so "7.4" shows as 3.7, while user_rating is shown as is. A
     * non-numeric value makes parseFloat throw back into loadSeriesDetails' catch.
     */
    public void populateViews() {

        try {
            // Image load failures are swallowed so the text fields still get filled.
            Picasso.with(this).load(iconUrl).into(backgroundImage);
        } catch (Exception ec) {

        }

        titleView.setText(seriesTitle);

        if (!TextUtils.isEmpty(plot)) {
            detailsView.setText(plot);
        } else {
            detailsView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(castText)) {
            castView.setText(castText);
        } else {
            castView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(releaseDate)) {
            yearView.setText(releaseDate);
        } else {
            yearView.setVisibility(View.GONE);
        }

        // Unlike the other text fields, this check calls isEmpty directly, so it relies on
        // getString having returned a non-null trailer.
        if (trailerUrl.isEmpty())
            trailer.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(rating)) {
            ratingBar.setRating(Float.parseFloat(rating) / 2);
        } else {
            ratingBar.setRating(0);
        }

        rate_value.setRating(!TextUtils.isEmpty(userRating) ? Float.parseFloat(userRating) : 0);
    }


    /**
     * Builds and shows the rating dialog. Send does nothing while the name or comment is empty,
     * leaving the dialog open; otherwise it posts through submitComment, whose response closes the
     * dialog.
     */
    public void showRatingDialog() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.rating_dialog, null);

        Button btnSend = dialogView.findViewById(R.id.send_btn);
        Button btnCancel = dialogView.findViewById(R.id.cncl_btn);

        EditText commentInput = dialogView.findViewById(R.id.comment_editText);
        EditText nameInput = dialogView.findViewById(R.id.name_editText);
        RatingBar ratingInput = dialogView.findViewById(R.id.ratingBar);

        dialogBuilder.setView(dialogView);
        ratingDialog = dialogBuilder.create();
        ratingDialog.show();

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String comment = null, nameOfUser = null;
                try {
                    // Form encoding turns spaces into "+" and escapes "&" and "=", so the text
                    // cannot split the query string: "Nice show" is sent as "Nice+show".
                    comment = URLEncoder.encode(commentInput.getText().toString(), "UTF-8");
                    nameOfUser = URLEncoder.encode(nameInput.getText().toString(), "UTF-8");

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // The stars value goes out through Double.toString, so 3.5 stars is sent as "3.5".
                double rating = ratingInput.getRating();

                // TextUtils.isEmpty treats the nulls left by a failed encoding as empty, so
                // nothing is sent in that case.
                if (!TextUtils.isEmpty(nameOfUser) && !TextUtils.isEmpty(comment)) {

                    String commentUrl;
                    code = AppState.preferences.getString("active_code", "");

                    mode = "mode=comment_add";
                    codeParam = "&code=" + code;
                    macParam = "&mac=" + AppState.sessionKey;
                    // catId is the value set by loadDetails, not read again from AppState.
                    catIdParam = "&series_id=" + catId;
                    snParam = "&sn=" + AppState.sessionKey;

                    // With name "Ann", comment "Good" and 4 stars this gives apiUrl +
                    // "mode=comment_add&code=C&mac=K&sn=K&for=series&series_id=7&name=Ann&comment=Good&ratingPoints=4.0".
                    commentUrl = AppState.apiUrl + mode + codeParam + macParam + snParam + "&for=series" + catIdParam + "&name=" + nameOfUser + "&comment=" + comment + "&ratingPoints=" + Double.toString(rating);

                    submitComment(commentUrl);
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ratingDialog.dismiss();
            }
        });
    }

    /**
     * Order matters: the layout must be set before bindViews looks up views, and the views must be
     * bound before loadDetails sends requests whose handlers fill them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_series_details);

        // The app's one shared queue; each request method takes it again before sending.
        requestQueue = RequestManager.getInstance(this).getRequestQueue();

        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        bindViews();

        loadDetails();

    }
}
