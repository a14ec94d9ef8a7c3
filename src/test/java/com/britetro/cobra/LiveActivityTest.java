/*
 * Drives LiveActivity against the ApiStandIn server. Most tests open live TV after MainActivity
 * has loaded the database, take the category and channel lists from its popup, and check what they
 * show and what the player holds against the API's JSON. Private fields such as popupWindow,
 * mediaPlayer, searchPopupWindow and ivlcVout are read by reflection, so renaming them breaks
 * these tests. The cases cover playback, channel up and 0 keys, favourites, hidden categories,
 * search, recording, channel updates and failing requests.
 */
package com.britetro.cobra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;

import com.britetro.cobra.adapter.ChannelAdapter;
import com.britetro.cobra.model.Category;
import com.britetro.cobra.model.Channel;
import com.britetro.cobra.model.ChannelLoader;
import com.britetro.cobra.storage.AppState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.MediaPlayer;

public class LiveActivityTest extends AppTestBase {

    /**
     * The controller is kept so tests can take the activity through pause, stop, restart and
     * destroy.
     */
    private ActivityController<LiveActivity> controller;
    private LiveActivity live;
    private View popup;
    private ListView categories;
    private ListView channels;

    /** Lets MainActivity's first launch fill the database, then opens live TV and waits for its list popup. */
    private void openLive() {
        start(MainActivity.class);
        // More than one category means something past the first row has been stored; the update
        // test below shows the first row is FAVOURITE.
        waitFor(() -> AppState.database.getCategories().size() > 1);
        controller = Robolectric.buildActivity(LiveActivity.class).setup();
        live = controller.get();
        PopupWindow window = ReflectionHelpers.getField(live, "popupWindow");
        // The popup is shown after the activity is set up, so the test waits for it before reading
        // its views.
        waitFor(window::isShowing);
        popup = window.getContentView();
        categories = popup.findViewById(R.id.pac_content);
        channels = popup.findViewById(R.id.chn_list);
        // The lists must be laid out as well as filled, because titles reads row views rather than
        // the adapter.
        waitFor(() -> categories.getChildCount() > 0 && channels.getChildCount() > 0);
    }

    /**
     * Only rows that are laid out are read, so a long list yields just its visible part.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.chnl_name)).getText().toString());
        }
        return titles;
    }

    /** The API's channels of one package, in the API's order. */
    private static List<JSONObject> apiChannels(String packageId) throws JSONException {
        // Filters the full channel list by category_id, keeping the API's order.
        JSONArray all = new JSONArray(get("mode=channels"));
        List<JSONObject> channels = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("category_id").equals(packageId)) {
                channels.add(all.getJSONObject(i));
            }
        }
        return channels;
    }

    private static List<String> names(List<JSONObject> channels) throws JSONException {
        List<String> names = new ArrayList<>();
        for (JSONObject channel : channels) {
            names.add(channel.getString("stream_display_name"));
        }
        return names;
    }

    /** The address the player holds, asserting that it plays. */
    private String playing() {
        // isPlaying is asserted first, so a stopped player fails the test instead of reporting an
        // old address.
        MediaPlayer player = ReflectionHelpers.getField(live, "mediaPlayer");
        assertTrue(player.isPlaying());
        Object media = ReflectionHelpers.getField(player, "media");
        return ReflectionHelpers.getField(media, "uri").toString();
    }

    private void pressKey(int keyCode) {
        // onKeyDown is called directly, bypassing the usual key dispatch.
        live.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void startPlaysTheFirstChannelOfTheFirstPackageAndTapsAndChannelUpSwitch() throws Exception {
        openLive();
        JSONArray packages = new JSONArray(get("mode=packages"));
        List<JSONObject> first = apiChannels(packages.getJSONObject(0).getString("id"));

        assertEquals(first.get(0).getString("stream_url"), playing());
        assertEquals(first.get(0).getString("id"), ((Channel) ReflectionHelpers.getField(live, "selectedStreamItem")).getId());
        List<String> packageNames = new ArrayList<>();
        // The expected category rows are FAVOURITE followed by the API's packages in order.
        packageNames.add("FAVOURITE");
        for (int i = 0; i < packages.length(); i++) {
            packageNames.add(packages.getJSONObject(i).getString("category_name"));
        }
        assertEquals(packageNames, titles(categories));
        assertEquals(names(first), titles(channels));

        int last = first.size() - 1;
        // A tap on the last row plays it. Channel up from there wraps to the first row, so with
        // four channels it goes from index 3 to index 0.
        channels.performItemClick(channels.getChildAt(last), last, last);
        assertEquals(first.get(last).getString("stream_url"), playing());
        pressKey(KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals(first.get(0).getString("stream_url"), playing());
    }

    @Test
    public void longPressTogglesAFavouriteThatTheFavouriteCategoryListsAndSearchFindsAndPlaysAChannel()
            throws Exception {
        openLive();
        Channel second = (Channel) channels.getAdapter().getItem(1);

        // The database change is immediate, but the marker appears only when the row is redrawn,
        // hence the wait.
        channels.getChildAt(1).performLongClick();
        assertTrue(AppState.database.isFavouriteChannel(second));
        waitFor(() -> channels.getChildAt(1).findViewById(R.id.chnl_fav).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, channels.getChildAt(1).findViewById(R.id.chnl_fav).getVisibility());
        assertEquals(View.GONE, channels.getChildAt(0).findViewById(R.id.chnl_fav).getVisibility());

        // Row 0 is FAVOURITE, which now lists only the marked channel. A second long press there
        // unmarks it and empties the list at once, without waiting.
        categories.performItemClick(categories.getChildAt(0), 0, 0);
        waitFor(() -> channels.getChildCount() == 1);
        assertEquals(List.of(second.getTitle()), titles(channels));
        channels.getChildAt(0).performLongClick();
        assertFalse(AppState.database.isFavouriteChannel(second));
        assertEquals(0, channels.getAdapter().getCount());

        popup.findViewById(R.id.btn_search).performClick();
        PopupWindow search = ReflectionHelpers.getField(live, "searchPopupWindow");
        assertTrue(search.isShowing());
        ((SearchView) search.getContentView().findViewById(R.id.channelsSearch)).setQuery("Weath", false);
        ListView found = search.getContentView().findViewById(R.id.channels_list);
        waitFor(() -> found.getChildCount() > 0);
        assertEquals(List.of("Valley Weather"), titles(found));
        found.performItemClick(found.getChildAt(0), 0, 0);
        assertFalse(search.isShowing());
        assertEquals(((Channel) found.getAdapter().getItem(0)).getUrl(), playing());
    }

    @Test
    public void aLongPressHidesACategoryAndATapBelowAHiddenOneOpensTheCategoryItShows() throws Exception {
        // With showHiddenGroups false, a long press on the row at index 2 is stored as
        // isFavouriteCategory.
        AppState.editor.putBoolean("showHiddenGroups", false).commit();
        openLive();
        Category sports = (Category) categories.getAdapter().getItem(2);
        categories.getChildAt(2).performLongClick();
        assertTrue(AppState.database.isFavouriteCategory(sports));

        AppState.editor.putBoolean("showHiddenGroups", true).commit();
        openLive();
        // With the flag true, the reopened list leaves out the marked category, so three rows
        // remain. A long press on News here leaves it unmarked.
        waitFor(() -> categories.getChildCount() == 3);
        assertEquals(List.of("FAVOURITE", "News and Weather", "Kids and Family"), titles(categories));
        Category news = (Category) categories.getAdapter().getItem(1);
        categories.getChildAt(1).performLongClick();
        assertFalse(AppState.database.isFavouriteCategory(news));

        // Row 2 now shows Kids and Family, so the tap must open package "3" rather than whatever
        // sat at index 2 before hiding.
        categories.performItemClick(categories.getChildAt(2), 2, 0);
        List<String> kids = names(apiChannels("3"));
        waitFor(() -> titles(channels).equals(kids));
        assertEquals(kids, titles(channels));
    }

    /**
     * External storage as on a device: a public folder is only a path. (Robolectric's own shadow
     * creates every folder asked for, which would hide whether the app creates its records folder.)
     */
    @Implements(Environment.class)
    public static class DeviceStorage extends ShadowEnvironment {
        @Implementation
        protected static File getExternalStoragePublicDirectory(String type) {
            // The folder is only a path inside a temp directory and is not created. So
            // records.exists() being false proves the app must make its records folder.
            return new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("external-files").toFile(), type);
        }
    }

    @Test
    @Config(shadows = DeviceStorage.class)
    public void recordWritesTheStreamToTheRecordsFolderWhoseListPlaysAndDeletesIt() throws Exception {
        // Only the Movies folder is made here, leaving the IPTV_Rec subfolder for the app to
        // create.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).mkdirs();
        openLive();
        File records = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES + "/IPTV_Rec");
        assertFalse(records.exists());
        String playingTitle = titles(channels).get(0);

        popup.findViewById(R.id.btn_record).performClick();
        // The wait lasts until exactly one file has reached the expected 65_424 bytes.
        waitFor(() -> records.listFiles() != null && records.listFiles().length == 1
                && records.listFiles()[0].length() == 65_424);
        File[] recorded = records.listFiles();
        assertNotNull("the app creates its records folder", recorded);
        File recording = recorded[0];
        assertEquals(65_424, recording.length());
        assertTrue(recording.getName().startsWith(playingTitle));

        // DPAD_CENTER brings the popup back so its recorded-files button can be clicked.
        pressKey(KeyEvent.KEYCODE_DPAD_CENTER);
        popup.findViewById(R.id.btn_recorded_files).performClick();
        AlertDialog dialog = dialogWith(R.id.series_list);
        ListView files = dialog.findViewById(R.id.series_list);
        waitFor(() -> files.getChildCount() > 0);
        assertEquals(List.of(recording.getName()), titles(files));

        files.performItemClick(files.getChildAt(0), 0, 0);
        Intent player = nextStarted(live);
        assertEquals(VodActivity.class.getName(), className(player));
        assertEquals("file://" + recording.getPath(), player.getStringExtra("link"));

        files.getChildAt(0).performLongClick();
        assertFalse(recording.exists());
        assertEquals(0, files.getAdapter().getCount());
    }

    @Test
    public void updateChannelsReloadsTheDatabaseOnce() throws Exception {
        openLive();
        popup.findViewById(R.id.btn_update_channels).performClick();
        // Right after the click the channel table is empty, so the update clears it before
        // reloading.
        assertEquals(0, AppState.database.getAllChannels().size());

        waitFor(() -> AppState.database.getCategories().size() > 1);
        JSONArray packages = new JSONArray(get("mode=packages"));
        // After the reload there is one stored channel per API channel and one category per
        // package, plus FAVOURITE first, so nothing is stored twice.
        assertEquals(new JSONArray(get("mode=channels")).length(), AppState.database.getAllChannels().size());
        assertEquals(packages.length() + 1, AppState.database.getCategories().size());
        assertEquals("FAVOURITE", AppState.database.getCategories().get(0).getTitle());
    }

    @Test
    public void anEmptyStartCategoryLeavesLiveTvOpenAndAChannelOfAnotherOnePlays() throws Exception {
        // The database is seeded by hand without MainActivity: one real channel in category "1",
        // FAVOURITE, an empty category "9", and News.
        JSONObject first = new JSONArray(get("mode=channels")).getJSONObject(0);
        Channel channel = new Channel();
        channel.setId(first.getString("id"));
        channel.setTitle(first.getString("stream_display_name"));
        channel.setUrl(first.getString("stream_url"));
        channel.setCatId("1");
        AppState.database.insertChannel(channel);
        for (Category category : List.of(category("0", "FAVOURITE"), category("9", "Empty"), category("1", "News"))) {
            AppState.database.insertCategory(category);
        }
        controller = Robolectric.buildActivity(LiveActivity.class).setup();
        live = controller.get();
        // Channel up and 0 are pressed while the first category is empty. The screen must stay
        // open and still respond afterwards.
        pressKey(KeyEvent.KEYCODE_CHANNEL_UP);
        pressKey(KeyEvent.KEYCODE_0);

        pressKey(KeyEvent.KEYCODE_DPAD_CENTER);
        popup = ((PopupWindow) ReflectionHelpers.getField(live, "popupWindow")).getContentView();
        categories = popup.findViewById(R.id.pac_content);
        channels = popup.findViewById(R.id.chn_list);
        waitFor(() -> categories.getChildCount() == 3);
        // Row 2 is News, and its single channel must play.
        categories.performItemClick(categories.getChildAt(2), 2, 0);
        waitFor(() -> channels.getChildCount() == 1);
        channels.performItemClick(channels.getChildAt(0), 0, 0);
        assertEquals(first.getString("stream_url"), playing());
        // Ending the lifecycle also runs the activity's teardown with this state.
        controller.pause().stop().destroy();
    }

    @Test
    public void afterBrowsingOrSwitchingCategoryChannelUpAndZeroGoOnFromThePlayingChannel() throws Exception {
        openLive();
        List<JSONObject> news = apiChannels("1");
        List<String> kids = names(apiChannels("3"));
        // Row 3 is Kids and Family, since row 0 is FAVOURITE. Browsing it and pressing BACK must
        // not move playback off News, so channel up goes from News channel 0 to channel 1.
        categories.performItemClick(categories.getChildAt(3), 3, 0);
        waitFor(() -> titles(channels).equals(kids));
        pressKey(KeyEvent.KEYCODE_BACK);
        pressKey(KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals(news.get(1).getString("stream_url"), playing());

        pressKey(KeyEvent.KEYCODE_DPAD_CENTER);
        categories.performItemClick(categories.getChildAt(3), 3, 0);
        waitFor(() -> titles(channels).equals(kids));
        channels.performItemClick(channels.getChildAt(2), 2, 2);
        String kid = playing();
        // After a kids channel plays, 0 returns to News channel 1, and a second 0 returns to the
        // kids channel. The key swaps between the last two channels played.
        pressKey(KeyEvent.KEYCODE_0);
        assertEquals(news.get(1).getString("stream_url"), playing());
        pressKey(KeyEvent.KEYCODE_0);
        assertEquals(kid, playing());
    }

    @Test
    public void aPauseBringsThePictureBackOnResumeAndAStoppedScreenIgnoresNetworkChanges() {
        openLive();
        String playing = playing();
        controller.pause().resume();
        // After pause and resume, the video output must be attached again.
        assertTrue((Boolean) ReflectionHelpers.getField(ReflectionHelpers.getField(live, "ivlcVout"), "attached"));

        controller.pause().stop();
        // A connectivity broadcast after stop must not start playback. restart and resume then
        // play the same address as before.
        live.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((MediaPlayer) ReflectionHelpers.getField(live, "mediaPlayer")).isPlaying());
        controller.restart().resume();
        assertEquals(playing, playing());
    }

    @Test
    public void updateChannelsClosesItsDialogWhenTheChannelOrTheCategoryRequestFails() {
        openLive();
        String apiUrl = AppState.apiUrl;
        // Nothing listens on port 1 of the loopback address, so requests to it fail. The test
        // waits for a newer dialog that is no longer showing.
        AppState.apiUrl = "http://127.0.0.1:1/";
        Dialog before = ShadowDialog.getLatestDialog();
        popup.findViewById(R.id.btn_update_channels).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing());
        Dialog failed = ShadowDialog.getLatestDialog();
        assertNotSame(before, failed);
        assertFalse(failed.isShowing());

        AppState.apiUrl = apiUrl;
        pressKey(KeyEvent.KEYCODE_DPAD_CENTER);
        popup.findViewById(R.id.btn_update_channels).performClick();
        // The real URL is restored only for the click and broken again right after. Requests built
        // later in the update fail, and the database still holds channels afterwards.
        AppState.apiUrl = "http://127.0.0.1:1/";
        waitFor(() -> ShadowDialog.getLatestDialog() != failed && !ShadowDialog.getLatestDialog().isShowing());
        assertNotSame(failed, ShadowDialog.getLatestDialog());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(AppState.database.getAllChannels().size() > 0);
    }

    @Test
    @Config(shadows = DeviceStorage.class)
    public void aRecordingThatCannotOpenItsFileTakesItsIndicatorDown() {
        openLive();
        View indicator = live.findViewById(R.id.recordingTimerLayout);
        // Unlike the recording test, the Movies folder is not made here. The indicator shows at
        // once and must go away when the file cannot be opened.
        popup.findViewById(R.id.btn_record).performClick();
        assertEquals(View.VISIBLE, indicator.getVisibility());
        waitFor(() -> indicator.getVisibility() == View.GONE);
        assertEquals(View.GONE, indicator.getVisibility());
    }

    @Test
    public void clearingAChannelSearchShowsTheWholeListAgain() {
        openLive();
        ChannelAdapter adapter = (ChannelAdapter) channels.getAdapter();
        List<String> shown = titles(channels);
        // Filtering finishes later on the main looper, hence the waits. An empty query brings back
        // the full list.
        adapter.getFilter().filter("Weath");
        waitFor(() -> adapter.getCount() == 1);
        adapter.getFilter().filter("");
        waitFor(() -> adapter.getCount() == shown.size());
        assertEquals(shown.size(), adapter.getCount());
    }

    @Test
    public void aLoaderRefreshedTwiceStoresEachChannelOnce() throws Exception {
        openLive();
        // This loader is separate from the app's own but uses the same channel URL. Two refreshes
        // must leave one stored row per API channel.
        ChannelLoader loader = new ChannelLoader(live, AppState.apiUrl + "mode=channels&code=&mac=x&sn=x",
                "&code=", "&mac=x", "&sn=x", null);
        for (int i = 0; i < 2; i++) {
            loader.refreshChannels();
            waitFor(() -> AppState.database.getCategories().size() > 1);
        }
        assertEquals(new JSONArray(get("mode=channels")).length(), AppState.database.getAllChannels().size());
    }
}
