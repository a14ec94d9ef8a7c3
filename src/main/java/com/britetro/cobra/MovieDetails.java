/*
 * Shows one movie's details and comments and lets the user play, download or rate it. On creation
 * the screen binds its views and loadMovie fires two Volley requests built from AppState: one
 * fills the movie fields and then the views, the other fills the comment list and a horizontal
 * RecyclerView; their replies may arrive in either order. The fields filled from the details
 * reply, above all the four quality URLs, are read later by the play, download and trailer
 * buttons, so those act on empty or null values until the details arrive. Rating opens a dialog
 * whose send button submits a comment by GET.
 */
package com.britetro.cobra;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Picasso;
import com.britetro.cobra.adapter.CommentAdapter;
import com.britetro.cobra.adapter.RequestManager;
import com.britetro.cobra.model.Comment;
import com.britetro.cobra.storage.AppState;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MovieDetails extends AppCompatActivity {

    /**
     * sourceDialog is set only when the quality picker is shown and ratingDialog each time the
     * rating dialog opens; both are dismissed from request and click callbacks.
     */
    private AlertDialog sourceDialog, ratingDialog;
    private Button playButton, trailerButton, downloadButton, rateButton;
    private DownloadManager downloadManager;
    private ImageView backgroundImage;
    private String trailerUrl;
    /**
     * Quality URLs start as empty strings so isEmpty never meets null; movieName and imageUrl stay
     * null until the details reply.
     */
    private String url480 = "", url720 = "", url1080 = "", url4k = "", movieName, imageUrl;
    private TextView titleView, detailsView, castView, yearView, durationView, genreView;
    private TextView mpaaView;
    private RatingBar movieRating, ratingValue;
    private List<Comment> comments;
    private CommentAdapter commentAdapter;
    /**
     * Set in loadMovie and reused when a comment is submitted.
     */
    String movieId;
    private RequestQueue requestQueue;
    private String cast, duration, rating, year, mpaa, plot, releaseDate, userRating, genre;

    private void showMessageRes(int res) {
        showToast(getString(res));
    }

    /**
     * Replaces both path separators so the title forms a single file name; for example AC/DC\Live
     * becomes AC_DC_Live. A null title throws NullPointerException.
     */
    private static String toFileName(String title) {
        return title.replace('/', '_').replace('\\', '_');
    }

    /**
     * Queues the file with the system DownloadManager, which saves it under the Downloads
     * directory of this app's external files, then closes the quality picker if one exists.
     */
    private void startDownload(String url, String title) {
        String fileName = toFileName(title);
        Uri downloadUri = Uri.parse(url);
        downloadManager = (DownloadManager) this.getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(downloadUri);
        request.setTitle("Download " + title);
        request.setDescription("Android Data download using DownloadManager.");
        String destinationDir;
        // The suffix check is case-sensitive: ".MP4" and ".mp4" keep their own case, ".mkv" and
        // ".avi" are matched only in lower case. Other URLs are saved under the bare title with no
        // extension.
        if (url.endsWith(".MP4")) {
            destinationDir = Environment.DIRECTORY_DOWNLOADS;
            request.setDestinationInExternalFilesDir(this, destinationDir, fileName + ".MP4");
        } else if (url.endsWith(".mp4")) {
            destinationDir = Environment.DIRECTORY_DOWNLOADS;
            request.setDestinationInExternalFilesDir(this, destinationDir, fileName + ".mp4");
        } else if (url.endsWith(".mkv")) {
            destinationDir = Environment.DIRECTORY_DOWNLOADS;
            request.setDestinationInExternalFilesDir(this, destinationDir, fileName + ".mkv");
        } else if (url.endsWith(".avi")) {
            destinationDir = Environment.DIRECTORY_DOWNLOADS;
            request.setDestinationInExternalFilesDir(this, destinationDir, fileName + ".avi");
        } else {
            destinationDir = Environment.DIRECTORY_DOWNLOADS;
            request.setDestinationInExternalFilesDir(this, destinationDir, fileName);
        }


        // enqueue returns at once; the system carries on the download on its own.
        downloadManager.enqueue(request);

        showMessageRes(R.string.download_starts);
        // When a single source skips the picker, sourceDialog is null unless a picker was shown
        // earlier.
        if (sourceDialog != null)
            sourceDialog.dismiss();
    }

    /**
     * On any parsed reply the server message is toasted and the rating dialog closes, whether or
     * not status is 100. A network error is only logged and leaves the dialog open.
     */
    private void submitComment(String url) {
        requestQueue = RequestManager.getInstance(this).getRequestQueue();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.GET,
                        url,
                        (JSONObject) null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (response != null) {
                                    try {
                                        if (response.getInt("status") == 100) {//res success
                                            Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_SHORT).show();
                                            ratingDialog.dismiss();
                                        } else {//res-failed
                                            Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_SHORT).show();
                                            ratingDialog.dismiss();
                                        }
                                    } catch (Exception exception) {
                                        Log.e("App", "Failure", exception);
                                    }
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e("App", "Failure", error);
                            }
                        }
                );
        requestQueue.add(jsonObjectRequest);
    }

    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Both URLs carry the stored activation code, the device key twice (as mac and sn) and the
     * movie id taken from AppState.selectedCategory.
     */
    public void loadMovie() {


        movieId = Integer.toString(AppState.selectedCategory);

        String codePar = "&code=" + AppState.preferences.getString("active_code", "");
        String macPar = "&mac=" + AppState.sessionKey;
        String movieIdPar = "&movie_id=" + movieId;
        String snPar = "&sn=" + AppState.sessionKey;

        String detailsUrl = AppState.apiUrl + "mode=movies_info" + codePar + macPar + snPar + movieIdPar;
        String commentUrl = AppState.apiUrl + "mode=comment_get" + codePar + macPar + snPar + "&for=movie" + movieIdPar;

        // Both requests go on the shared queue at once; nothing here orders their replies.
        loadMovieDetails(detailsUrl);
        loadComments(commentUrl);
    }

    /**
     * With exactly one non-empty source, it plays or downloads that source directly. Otherwise it
     * shows a picker with buttons only for available qualities. Before the details are loaded,
     * every url field is empty.
     */
    public void showSourceDialog(final Boolean isPlay) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View view = this.getLayoutInflater().inflate(R.layout.dialog_select_source, null);
        Button btn480 = (Button) view.findViewById(R.id.p480);
        Button btn720 = (Button) view.findViewById(R.id.p720);
        Button btn1080 = (Button) view.findViewById(R.id.p1080);
        Button btn4k = (Button) view.findViewById(R.id.p4k);

        // Each non-empty URL adds one and overwrites url and quality, so the last one found wins,
        // though they are used only when exactly one exists. Example: only url720 set gives
        // sourceCount 1, url url720 and quality P720, so playback starts without a picker.
        int sourceCount = 0;

        String url = "";
        String quality = "";

        if (!url480.isEmpty()) {
            sourceCount = sourceCount + 1;
            url = url480;
            quality = "P480";
        }

        if (!url720.isEmpty()) {
            sourceCount = sourceCount + 1;
            url = url720;
            quality = "P720";
        }


        if (!url1080.isEmpty()) {
            sourceCount = sourceCount + 1;
            url = url1080;
            quality = "P1080";
        }

        if (!url4k.isEmpty()) {
            sourceCount = sourceCount + 1;
            url = url4k;
            quality = "4K";
        }

        if (sourceCount == 1) {
            if (isPlay)
                playVideo(url, quality);
            else
                startDownload(url, movieName);
        } else {

            // Reached with zero or several sources; with zero, all four buttons are hidden and the
            // picker is empty.
            if (url480.isEmpty())
                btn480.setVisibility(View.GONE);

            if (url720.isEmpty())
                btn720.setVisibility(View.GONE);

            if (url1080.isEmpty())
                btn1080.setVisibility(View.GONE);

            if (url4k.isEmpty())
                btn4k.setVisibility(View.GONE);


            // Each listener reads its field when tapped, not when the dialog was built.
            btn480.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isPlay)
                        playVideo(url480, "P480");
                    else
                        startDownload(url480, movieName);
                }
            });

            btn720.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isPlay)
                        playVideo(url720, "P720");
                    else
                        startDownload(url720, movieName);
                }
            });

            btn1080.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isPlay)
                        playVideo(url1080, "P1080");
                    else
                        startDownload(url1080, movieName);
                }
            });

            btn4k.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isPlay)
                        playVideo(url4k, "4K");
                    else
                        startDownload(url4k, movieName);
                }
            });

            builder.setView(view);
            sourceDialog = builder.create();
            // The picker stays open after playVideo; only startDownload dismisses it.
            sourceDialog.show();

        }
    }

    /**
     * On status 100 a new list is built and shown; other statuses leave the comments as they were,
     * and a network error is ignored without any message.
     */
    public void loadComments(String url) {
        requestQueue = RequestManager.getInstance(this).getRequestQueue();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.GET,
                        url,
                        (JSONObject) null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    if (response != null) {
                                        if (response.getInt("status") == 100) {//res success
                                            JSONArray jsonArray = response.getJSONArray("comments");
                                            comments = new ArrayList<Comment>();
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                // optJSONObject gives null for a non-object element
                                                // and a missing key throws; either case jumps to the
                                                // catch below, so showComments is skipped.
                                                JSONObject json = jsonArray.optJSONObject(i);

                                                String name = json.getString("name");
                                                String dtime = json.getString("dtime");
                                                String comment = json.getString("comment");
                                                String rating = json.getString("rating");

                                                Comment newComment = new Comment(dtime, name, comment, rating);
                                                comments.add(newComment);

                                            }

                                            showComments();
                                        }
                                    }
                                } catch (Exception exception) {
                                    Log.e("App", "Failure", exception);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                            }
                        }
                );
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Starts VodActivity with the movie name, image URL, stream URL and a quality label such as
     * P720 or 4K.
     */
    public void playVideo(String url, String stream_hd) {
        Intent i = new Intent(MovieDetails.this, VodActivity.class);
        i.putExtra(VodActivity.MOVIE_NAME, movieName);
        i.putExtra(VodActivity.MOVIE_IMAGE, imageUrl);
        i.putExtra(VodActivity.MOVIE_URL, url);
        i.putExtra(VodActivity.MOVIE_TYPE, stream_hd);
        startActivity(i);
    }

    public void showComments() {
        // An empty list shows nothing. The adapter is created only once, with the first list;
        // later calls reuse it, so it keeps the list it was built with.
        if (comments.size() > 0) {
            if (commentAdapter == null)
                commentAdapter = new CommentAdapter(MovieDetails.this, comments);
            RecyclerView myView = (RecyclerView) findViewById(R.id.rvComments);
            myView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            myView.setAdapter(commentAdapter);
        }
    }

    /**
     * Each element of the reply array overwrites the same fields, so the last element wins; an
     * empty array leaves them unchanged and still calls populateViews.
     */
    public void loadMovieDetails(String url) {

        requestQueue = RequestManager.getInstance(this).getRequestQueue();

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(
                url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        try {
                            // Parsing json array response
                            // loop through each json object
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject json = response.optJSONObject(i);

                                movieName = json.getString("stream_display_name");
                                trailerUrl = json.getString("trailer");
                                imageUrl = json.getString("movie_image");
                                genre = json.getString("genre");
                                releaseDate = json.getString("release_date");
                                plot = json.getString("plot");
                                cast = json.getString("cast");
                                duration = json.getString("duration");
                                rating = json.getString("rating");
                                userRating = json.getString("user_rating");
                                year = json.getString("year");
                                mpaa = json.getString("MPAA");

                                // All four quality keys must exist; a missing one throws and the
                                // views are not populated, though fields set earlier in the loop
                                // keep their new values.
                                JSONObject streamUrlObject = json.getJSONObject("stream_url");
                                url480 = streamUrlObject.getString("480p");
                                url720 = streamUrlObject.getString("720p");
                                url1080 = streamUrlObject.getString("1080p");
                                url4k = streamUrlObject.getString("4k");

                            }


                            // populateViews runs inside the try, so a non-numeric rating that
                            // makes parseFloat throw is also caught and logged.
                            populateViews();


                        } catch (Exception e) {
                            Log.e("App", "Failure", e);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Only a Volley failure shows this message; a reply with missing keys is
                        // just logged.
                        showMessageRes(R.string.load_failed);
                    }
                }
        );
        requestQueue.add(jsonArrayRequest);
    }

    /**
     * Must run after setContentView and before the views are filled or listeners are attached.
     */
    public void bindViews() {

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        titleView = (TextView) findViewById(R.id.movieTitle);
        mpaaView = (TextView) findViewById(R.id.mpaa);
        movieRating = (RatingBar) findViewById(R.id.movie_rating);
        ratingValue = (RatingBar) findViewById(R.id.rating_value);
        detailsView = (TextView) findViewById(R.id.movieDetails);
        castView = (TextView) findViewById(R.id.cast);
        yearView = (TextView) findViewById(R.id.year);
        durationView = (TextView) findViewById(R.id.duration);
        genreView = (TextView) findViewById(R.id.genre);


        playButton = (Button) findViewById(R.id.btnPlay);
        trailerButton = (Button) findViewById(R.id.trailer_btn);
        downloadButton = (Button) findViewById(R.id.download_btn);
        rateButton = (Button) findViewById(R.id.rate_btn);
    }

    public void populateViews() {

        titleView.setText(movieName);

        if (!TextUtils.isEmpty(mpaa)) {
            mpaaView.setText(mpaa);
        } else {
            mpaaView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(rating)){
            // The server rating is halved for the star bar; for example 7.4 shows as 3.7.
            movieRating.setRating(Float.parseFloat(rating)/2f);
        }else{
            movieRating.setRating(0f);
        }

        // The user rating is shown as received, without halving.
        ratingValue.setRating(TextUtils.isEmpty(userRating) ? 0f : Float.parseFloat(userRating));

        detailsView.setText(plot);
        castView.setText(cast);
        yearView.setText(year);
        durationView.setText(duration);
        genreView.setText(genre);

        // Picasso loads the image asynchronously; the catch covers only exceptions thrown by the
        // call itself.
        try {
            Picasso.with(MovieDetails.this).load(imageUrl).into(backgroundImage);
        } catch (Exception e) {
            // Image loading failures are ignored
        }
    }

    /**
     * The dialog is shown first and its buttons wired afterwards; it stays open until a cancel tap
     * or the reply to a send closes it.
     */
    public void showRatingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View view = this.getLayoutInflater().inflate(R.layout.rating_dialog, null);

        Button sendButton = (Button) view.findViewById(R.id.send_btn);
        Button cancelButton = (Button) view.findViewById(R.id.cncl_btn);
        final EditText commentEditText = (EditText) view.findViewById(R.id.comment_editText);
        final EditText nameEditText = (EditText) view.findViewById(R.id.name_editText);
        final RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);

        builder.setView(view);
        ratingDialog = builder.create();
        ratingDialog.show();

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String comment = null, name = null;
                try {
                    // Encoding keeps spaces and symbols from breaking the query string; for
                    // example Jo Ann becomes Jo+Ann.
                    comment = URLEncoder.encode(commentEditText.getText().toString(), "UTF-8");
                    name = URLEncoder.encode(nameEditText.getText().toString(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // getRating gives a float such as 3.5; as a Double it prints as 3.5, and a whole
                // value such as 4 prints as 4.0.
                Double rating = Double.valueOf(ratingBar.getRating());

                // If either field is empty, or encoding failed and left it null, nothing is sent
                // and the dialog stays open.
                if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(comment)) {
                    String codePar = "&code=" + AppState.preferences.getString("active_code", "");
                    String macPar = "&mac=" + AppState.sessionKey;
                    String movieIdPar = "&movie_id=" + movieId;
                    String snPar = "&sn=" + AppState.sessionKey;

                    String commentUrl = AppState.apiUrl + "mode=comment_add" + codePar + macPar + snPar + "&for=movie" + movieIdPar + "&name=" + name + "&comment=" + comment + "&ratingPoints=" + Double.toString(rating);

                    submitComment(commentUrl);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ratingDialog.dismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_details);

        // startDownload fetches the service again, so this value is replaced on each download.
        downloadManager = (DownloadManager) this.getSystemService(DOWNLOAD_SERVICE);

        bindViews();

        // loadMovie only starts the requests; the buttons below act on empty or null fields until
        // the details reply arrives.
        loadMovie();

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSourceDialog(true);
            }
        });

        trailerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // trailerUrl is null until the details load; the application context is passed
                // rather than this activity.
                SeriesDetailsActivity.playYoutube(MovieDetails.this.getApplicationContext(), trailerUrl);
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSourceDialog(false);
            }
        });

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRatingDialog();
            }
        });
    }
}
