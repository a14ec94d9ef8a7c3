/*
 * Tests the series details screen: seasons and episodes from series_details, playing or
 * downloading an episode with or without a quality pick, a rating with comment, and the trailer
 * target. open selects the series through AppState.selectedCategory and waits for the seasons
 * adapter to be set, which marks the details as loaded. Rows are built from adapters through row
 * rather than taken from laid-out children, and expected links come from each episode's streams
 * object through stream.
 */
package com.britetro.cobra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.britetro.cobra.storage.AppState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;

public class SeriesDetailsActivityTest extends AppTestBase {

    private static SeriesDetailsActivity open(int seriesId) {
        AppState.selectedCategory = seriesId;
        SeriesDetailsActivity series = start(SeriesDetailsActivity.class);
        ListView seasons = series.findViewById(R.id.seasons_list);
        waitFor(() -> seasons.getAdapter() != null);
        return series;
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Reads one quality's link of an episode, e.g. index 0 and "1080p" give that episode's streams
     * 1080p value.
     */
    private static String stream(JSONArray episodes, int index, String quality) throws Exception {
        return episodes.getJSONObject(index).getJSONObject("streams").getString(quality);
    }

    @Test
    public void seasonsAndEpisodesShowAndAnEpisodePlaysOrDownloads() throws Exception {
        JSONObject details = new JSONObject(get("mode=series_details&catid=4101"));
        JSONArray seasons = details.getJSONArray("seasons");
        JSONArray firstEpisodes = seasons.getJSONObject(0).getJSONArray("episodes");
        JSONArray secondEpisodes = seasons.getJSONObject(1).getJSONArray("episodes");
        SeriesDetailsActivity series = open(4101);
        ListView seasonsList = series.findViewById(R.id.seasons_list);
        ListView episodesList = series.findViewById(R.id.movies_list);

        assertEquals(details.getString("title"), ((TextView) series.findViewById(R.id.movieTitle)).getText().toString());
        assertEquals(seasons.length(), seasonsList.getAdapter().getCount());
        assertEquals(seasons.getJSONObject(1).getString("title"),
                ((TextView) row(seasonsList, 1).findViewById(R.id.chnl_name)).getText().toString());
        // The first season is shown on open, so the episode list holds its episodes.
        assertEquals(firstEpisodes.length(), episodesList.getAdapter().getCount());
        assertEquals(firstEpisodes.getJSONObject(1).getString("title"),
                ((TextView) row(episodesList, 1).findViewById(R.id.group_num)).getText().toString());

        // Episode 1 must start VodActivity directly with its 720p link and P720, while episode 0
        // below opens a pick dialog.
        episodesList.performItemClick(row(episodesList, 1), 1, 1);
        Intent play = nextStarted(series);
        assertEquals(VodActivity.class.getName(), className(play));
        assertEquals(stream(firstEpisodes, 1, "720p"), play.getStringExtra("link"));
        assertEquals("P720", play.getStringExtra("hd"));

        episodesList.performItemClick(row(episodesList, 0), 0, 0);
        AlertDialog pick = dialogWith(R.id.p1080);
        // For this episode the pick hides the 4K option.
        assertEquals(View.GONE, pick.findViewById(R.id.p4k).getVisibility());
        pick.findViewById(R.id.p1080).performClick();
        assertEquals(stream(firstEpisodes, 0, "1080p"), nextStarted(series).getStringExtra("link"));

        // Selecting season 2 swaps the episode list; a long-press then downloads through the same
        // pick instead of playing.
        seasonsList.performItemClick(row(seasonsList, 1), 1, 1);
        assertEquals(secondEpisodes.length(), episodesList.getAdapter().getCount());
        episodesList.getOnItemLongClickListener().onItemLongClick(episodesList, row(episodesList, 0), 0, 0);
        dialogWith(R.id.p1080).findViewById(R.id.p1080).performClick();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) series.getSystemService(Context.DOWNLOAD_SERVICE));
        // Exactly one DownloadManager request, for the second season's first episode at 1080p.
        assertEquals(1, downloads.getRequestCount());
        assertEquals(Uri.parse(stream(secondEpisodes, 0, "1080p")), shadowOf(downloads.getRequest(0)).getUri());
    }

    @Test
    public void aRatingWithNameAndCommentIsStoredAndShownInTheComments() {
        // No rating is set here, so only the name and text are checked afterwards.
        SeriesDetailsActivity series = open(4102);
        series.findViewById(R.id.rate_btn).performClick();
        AlertDialog rating = dialogWith(R.id.ratingBar);
        ((EditText) rating.findViewById(R.id.name_editText)).setText("Bo");
        ((EditText) rating.findViewById(R.id.comment_editText)).setText("Gripping to the end");
        rating.findViewById(R.id.send_btn).performClick();
        waitFor(() -> !rating.isShowing());

        // Reopening reloads the comments; the new one is expected last.
        RecyclerView comments = open(4102).findViewById(R.id.rvComments);
        waitFor(() -> comments.getChildCount() > 0);
        View row = comments.getChildAt(comments.getChildCount() - 1);
        assertEquals("Bo", ((TextView) row.findViewById(R.id.comment_name)).getText().toString());
        assertEquals("Gripping to the end", ((TextView) row.findViewById(R.id.comment_text)).getText().toString());
    }

    @Test
    public void theTrailerOpensTheYoutubeAppWhenInstalledAndElseTheBrowser() throws Exception {
        String trailer = new JSONObject(get("mode=series_details&catid=4101")).getString("trailer");
        SeriesDetailsActivity series = open(4101);
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());

        series.findViewById(R.id.trailer_btn).performClick();
        // Without the YouTube package installed the trailer intent carries a web watch link.
        assertEquals(Uri.parse("http://www.youtube.com/watch?v=" + trailer), application.getNextStartedActivity().getData());

        PackageInfo youtube = new PackageInfo();
        youtube.packageName = "com.google.android.youtube";
        // Once the package is installed the intent switches to a vnd.youtube URI aimed at
        // WatchActivity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(youtube);
        series.findViewById(R.id.trailer_btn).performClick();
        Intent app = application.getNextStartedActivity();
        assertEquals(Uri.parse("vnd.youtube:" + trailer), app.getData());
        assertEquals("com.google.android.youtube.WatchActivity", app.getComponent().getClassName());
    }
}
