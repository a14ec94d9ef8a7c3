/*
 * Exercises the home screen: the latest-movies and latest-series rows, the nine-tile menu, the
 * first-launch download into the database, password setup and the settings lock, the movie request
 * dialog and the YouTube tile. Expected content is read through get with an API query and parsed
 * as JSON rather than written into the tests, so the checks follow the data served. Tiles are
 * reached by their position in the menu RecyclerView through tile, so reordering the menu changes
 * which tile each test taps. AppState preferences are seeded before start when a test needs a
 * particular startup path.
 */
package com.britetro.cobra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.britetro.cobra.model.Category;
import com.britetro.cobra.storage.AppState;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

    /**
     * Returns the attached child at a position; RecyclerView children are only the laid-out items,
     * so this relies on all tiles being attached, which the nine-child check confirms.
     */
    private static View tile(MainActivity main, int position) {
        return ((RecyclerView) main.findViewById(R.id.menu_buttons)).getChildAt(position);
    }

    @Test
    public void homeShowsTheLatestRowsAndTheMenuAndTheirTapsOpenScreens() throws Exception {
        MainActivity main = start(MainActivity.class);
        RecyclerView movies = main.findViewById(R.id.latest_movies);
        RecyclerView series = main.findViewById(R.id.latest_series);
        // Both rows fill after start; counting children before they appear would compare against
        // zero.
        waitFor(() -> movies.getChildCount() > 0 && series.getChildCount() > 0);

        JSONArray latestMovies = new JSONArray(get("mode=movies_latest&parent=all"));
        JSONArray latestSeries = new JSONArray(get("mode=series_latest&parent=all"));
        assertEquals(latestMovies.length(), movies.getChildCount());
        assertEquals(latestSeries.length(), series.getChildCount());
        // The second latest movie must also be the second entry of AppState.favouriteItems, so
        // that list mirrors the movies row in order.
        assertEquals(latestMovies.getJSONObject(1).getString("id"), AppState.favouriteItems.get(1).getId());

        // Nine tiles; the tests use position 0 for live, 6 for the movie request, 7 for YouTube
        // and 8 for settings.
        assertEquals(9, ((RecyclerView) main.findViewById(R.id.menu_buttons)).getChildCount());
        View settingsCard = tile(main, 8).findViewById(R.id.menu_item_background);
        assertEquals(Color.parseColor("#1976D2"), ((ColorDrawable) settingsCard.getBackground()).getColor());
        ImageView icon = tile(main, 8).findViewById(R.id.recycler_icon);
        ImageView background = main.findViewById(R.id.background_image);
        // The icon and background images are set after layout, so both are awaited before
        // asserting.
        waitFor(() -> icon.getDrawable() != null && background.getDrawable() != null);
        assertNotNull(icon.getDrawable());
        assertNotNull(background.getDrawable());

        movies.getChildAt(1).performClick();
        assertEquals(MovieDetails.class.getName(), className(nextStarted(main)));
        // A row tap must start the details screen and put the item's numeric id in
        // AppState.selectedCategory.
        assertEquals(latestMovies.getJSONObject(1).getInt("id"), AppState.selectedCategory);

        series.getChildAt(0).performClick();
        assertEquals(SeriesDetailsActivity.class.getName(), className(nextStarted(main)));
        assertEquals(latestSeries.getJSONObject(0).getInt("id"), AppState.selectedCategory);

        tile(main, 0).performClick();
        assertEquals(LiveActivity.class.getName(), className(nextStarted(main)));
    }

    @Test
    public void aFailedCategoryRequestHidesTheLoadingPanelWithAMessage() {
        // Preference seeded before start; the test then waits for the loading panel to be gone so
        // the later GONE check reflects the failed request rather than start-up.
        AppState.editor.putString("loadchannels", "true").commit();
        MainActivity main = start(MainActivity.class);
        View panel = main.findViewById(R.id.loadingPanel);
        waitFor(() -> panel.getVisibility() == View.GONE);
        tile(main, 1).performClick();
        AppState.apiUrl = "http://127.0.0.1:1/v3/api.php?";
        // A failed category load must surface as the load_failed toast, leave the panel hidden and
        // add nothing to AppState.channelCategories.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.load_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, panel.getVisibility());
        assertTrue(AppState.channelCategories.isEmpty());
    }

    @Test
    public void firstLaunchDownloadsChannelsThenFavouriteAndPackages() throws Exception {
        start(MainActivity.class);
        // More than one category means the package categories have been written after the
        // favourite entry, which marks the download as done.
        waitFor(() -> AppState.database.getCategories().size() > 1);

        JSONArray channels = new JSONArray(get("mode=channels"));
        JSONArray packages = new JSONArray(get("mode=packages"));
        assertEquals(channels.length(), AppState.database.getAllChannels().size());
        List<Category> categories = AppState.database.getCategories();
        // Categories are the packages plus one: index 0 is FAVOURITE with id "0" and the packages
        // follow in server order, e.g. 4 packages give 5 categories.
        assertEquals(packages.length() + 1, categories.size());
        assertEquals("FAVOURITE", categories.get(0).getTitle());
        assertEquals("0", categories.get(0).getId());
        assertEquals(packages.getJSONObject(0).getString("category_name"), categories.get(1).getTitle());
        // Each stored channel keeps the category id it was served with.
        assertEquals(channels.getJSONObject(0).getString("category_id"),
                AppState.database.getAllChannels().get(0).getCatId());
    }

    @Test
    public void passwordSetupSavesAMatchingPairAndIgnoresAMismatch() {
        // An empty stored password leads to the setup dialog, which the test finds by its confirm
        // field.
        AppState.editor.putString("password", "").commit();
        start(MainActivity.class);
        AlertDialog setup = dialogWith(R.id.confirm_password);
        EditText password = setup.findViewById(R.id.password);
        EditText confirm = setup.findViewById(R.id.confirm_password);

        password.setText("1111");
        confirm.setText("2222");
        setup.findViewById(R.id.createPassword).performClick();
        // Mismatched entries must leave the dialog open and store nothing.
        assertTrue(setup.isShowing());
        assertEquals("", AppState.preferences.getString("password", ""));

        confirm.setText("1111");
        setup.findViewById(R.id.createPassword).performClick();
        // A matching pair closes the dialog and stores the password as typed.
        assertFalse(setup.isShowing());
        assertEquals("1111", AppState.preferences.getString("password", ""));
    }

    @Test
    public void settingsOpenOnlyBehindTheRightPassword() {
        MainActivity main = start(MainActivity.class);
        // Tile 8 opens a password prompt whose confirm action is the createPassword button.
        tile(main, 8).performClick();
        AlertDialog prompt = dialogWith(R.id.password);
        EditText password = prompt.findViewById(R.id.password);

        password.setText("0000");
        prompt.findViewById(R.id.createPassword).performClick();
        // A wrong password only toasts; no activity may start.
        assertEquals("Wrong Password", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(main));

        // The right password is whatever is stored, read back rather than assumed.
        password.setText(AppState.preferences.getString("password", ""));
        prompt.findViewById(R.id.createPassword).performClick();
        assertEquals(SettingsActivity.class.getName(), className(nextStarted(main)));
        assertFalse(prompt.isShowing());
    }

    @Test
    public void aMovieRequestSendsTheTypedTitleAndAnEmptyOneNothing() {
        MainActivity main = start(MainActivity.class);
        // Counts taken before the dialog opens, so later checks measure only this dialog's
        // requests; demands() indexed at before yields the new entry.
        int before = api.demands().size();
        int sent = api.received("demand");
        tile(main, 6).performClick();
        AlertDialog request = dialogWith(R.id.send_comment_title);

        // Sending with the field empty must not send anything, since only one demand is expected
        // in total.
        request.findViewById(R.id.send_btn).performClick();
        ((EditText) request.findViewById(R.id.comment_editText)).setText("Night Train");
        request.findViewById(R.id.send_btn).performClick();
        // The dialog closes once the typed title is sent.
        waitFor(() -> !request.isShowing());

        assertFalse(request.isShowing());
        assertEquals(sent + 1, api.received("demand"));
        assertEquals("Night Train", api.demands().get(before));
    }

    @Test
    public void youtubeTileToastsWithoutTheAppAndLaunchesItWhenInstalled() {
        // The first tap runs with no YouTube TV package installed, so only a toast appears.
        MainActivity main = start(MainActivity.class);
        tile(main, 7).performClick();
        assertEquals("Youtube Not installed", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(main));

        // Installs the TV package and registers a launcher activity for it, so a launch intent for
        // that package resolves.
        String tvPackage = "com.google.android.youtube.tv";
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = tvPackage;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = tvPackage;
        packageManager.installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = tvPackage;
        launcher.activityInfo.name = tvPackage + ".Main";
        packageManager.addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(tvPackage), launcher);

        tile(main, 7).performClick();
        // The second tap must start an activity in that package.
        assertEquals(tvPackage, nextStarted(main).getComponent().getPackageName());
    }
}
