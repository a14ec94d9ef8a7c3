/*
 * Tests the movie details screen: fields filled from the movies_info response, the quality pick
 * for play and download, the trailer link, and a rating with comment that appears when the screen
 * is reopened. open selects the movie through AppState.selectedCategory before starting and waits
 * until the title is filled. Movie 1001 has several stream qualities and goes through the pick
 * dialog, movie 1002 skips it, and one test points the API at a loopback port so details never
 * load.
 */
package com.britetro.cobra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.britetro.cobra.storage.AppState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

public class MovieDetailsTest extends AppTestBase {

    private static MovieDetails open(int movieId) {
        AppState.selectedCategory = movieId;
        MovieDetails details = start(MovieDetails.class);
        TextView title = details.findViewById(R.id.movieTitle);
        // A non-empty title marks the details as loaded.
        waitFor(() -> title.getText().length() > 0);
        return details;
    }

    private static String text(MovieDetails details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsPlayDownloadTrailerAndRatingOfAMovieWithSeveralQualities() throws Exception {
        JSONObject info = new JSONArray(get("mode=movies_info&movie_id=1001")).getJSONObject(0);
        JSONObject streams = info.getJSONObject("stream_url");
        MovieDetails details = open(1001);
        assertEquals(info.getString("stream_display_name"), text(details, R.id.movieTitle));
        assertEquals(info.getString("plot"), text(details, R.id.movieDetails));
        assertEquals(info.getString("cast"), text(details, R.id.cast));
        assertEquals(info.getString("year"), text(details, R.id.year));
        assertEquals(info.getString("genre"), text(details, R.id.genre));
        // The server rating is halved for the bar, with 0.5 tolerance for the bar's step, e.g.
        // "7.4" expects 3.7 and a bar at 3.5 passes.
        assertEquals(Float.parseFloat(info.getString("rating")) / 2f,
                ((RatingBar) details.findViewById(R.id.movie_rating)).getRating(), 0.5f);

        details.findViewById(R.id.btnPlay).performClick();
        // Picking 720p must start VodActivity with that quality's link and the label P720.
        dialogWith(R.id.p720).findViewById(R.id.p720).performClick();
        Intent play = nextStarted(details);
        assertEquals(VodActivity.class.getName(), className(play));
        assertEquals(streams.getString("720p"), play.getStringExtra("link"));
        assertEquals("P720", play.getStringExtra("hd"));

        details.findViewById(R.id.download_btn).performClick();
        dialogWith(R.id.p480).findViewById(R.id.p480).performClick();
        // The download goes through the system DownloadManager: exactly one request, for the 480p
        // link.
        ShadowDownloadManager downloads = shadowOf((DownloadManager) details.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        assertEquals(Uri.parse(streams.getString("480p")), shadowOf(downloads.getRequest(0)).getUri());

        details.findViewById(R.id.trailer_btn).performClick();
        // The trailer intent is read from the application's started queue and must be a watch link
        // carrying the trailer id.
        Intent trailer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse("http://www.youtube.com/watch?v=" + info.getString("trailer")), trailer.getData());

        // The first send has a comment but no name and must not reach the server; only one
        // comment_add is expected after name and rating are filled.
        int sent = api.received("comment_add");
        details.findViewById(R.id.rate_btn).performClick();
        AlertDialog rating = dialogWith(R.id.ratingBar);
        ((EditText) rating.findViewById(R.id.comment_editText)).setText("A calm and lovely film");
        rating.findViewById(R.id.send_btn).performClick();
        ((EditText) rating.findViewById(R.id.name_editText)).setText("Ann");
        ((RatingBar) rating.findViewById(R.id.ratingBar)).setRating(4f);
        rating.findViewById(R.id.send_btn).performClick();
        waitFor(() -> !rating.isShowing());
        assertEquals(sent + 1, api.received("comment_add"));

        // Reopening loads the comments again; the new one is expected last, with its name, text
        // and a rating of 4.
        RecyclerView comments = open(1001).findViewById(R.id.rvComments);
        waitFor(() -> comments.getChildCount() > 0);
        View row = comments.getChildAt(comments.getChildCount() - 1);
        assertEquals("Ann", ((TextView) row.findViewById(R.id.comment_name)).getText().toString());
        assertEquals("A calm and lovely film", ((TextView) row.findViewById(R.id.comment_text)).getText().toString());
        assertEquals(4f, ((RatingBar) row.findViewById(R.id.comment_rating)).getRating(), 0.01f);
    }

    @Test
    public void playAndDownloadWithoutLoadedDetailsOfferNoSourceInsteadOfCrashing() {
        AppState.apiUrl = "http://127.0.0.1:1/v3/api.php?";
        AppState.selectedCategory = 1001;
        MovieDetails details = start(MovieDetails.class);
        details.findViewById(R.id.btnPlay).performClick();
        details.findViewById(R.id.download_btn).performClick();
        // With details never loaded, play must start nothing and the download pick must hide its
        // 480p option.
        assertNull(nextStarted(details));
        assertEquals(View.GONE, dialogWith(R.id.p480).findViewById(R.id.p480).getVisibility());
    }

    @Test
    public void aMovieWithOneQualityPlaysAndDownloadsItWithoutThePick() throws Exception {
        JSONObject streams = new JSONArray(get("mode=movies_info&movie_id=1002")).getJSONObject(0).getJSONObject("stream_url");
        MovieDetails details = open(1002);

        details.findViewById(R.id.btnPlay).performClick();
        // One quality means no pick dialog: play goes straight to the 720p link.
        assertNull(dialogWith(R.id.p720));
        Intent play = nextStarted(details);
        assertEquals(streams.getString("720p"), play.getStringExtra("link"));
        assertEquals("P720", play.getStringExtra("hd"));

        details.findViewById(R.id.download_btn).performClick();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) details.getSystemService(Context.DOWNLOAD_SERVICE));
        // The download likewise uses the only link without asking.
        assertEquals(Uri.parse(streams.getString("720p")), shadowOf(downloads.getRequest(0)).getUri());
    }
}
