package com.britetro.cobra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.MediaPlayer;

public class VodActivityTest extends AppTestBase {

    private ActivityController<VodActivity> controller;
    private VodActivity vod;
    private MediaPlayer player;
    private PopupWindow control;

    private void openVod() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VodActivity.class)
                .putExtra("name", "Northbound Train")
                .putExtra("image", api.apiUrl().replaceAll("/[^/]*$", "") + "/icon/movie-1002.png")
                .putExtra("link", api.apiUrl().replaceAll("/[^/]*$", "") + "/stream/movie-1002-720p.ts")
                .putExtra("hd", "720p");
        controller = Robolectric.buildActivity(VodActivity.class, intent).setup();
        vod = controller.get();
        // These lookups use reflection on private fields, so renaming mediaPlayer or control in
        // VodActivity breaks them at run time rather than at compile time.
        player = ReflectionHelpers.getField(vod, "mediaPlayer");
        control = ReflectionHelpers.getField(vod, "control");
        waitFor(control::isShowing);
    }

    /**
     * The controls live in the popup's own window, so ids are looked up from its content view, not
     * through vod.findViewById.
     */
    private View button(int id) {
        return control.getContentView().findViewById(id);
    }

    /** Runs the main looper for this many milliseconds of its clock. */
    private static void idle(long millis) {
        long until = SystemClock.uptimeMillis() + millis;
        waitFor(() -> SystemClock.uptimeMillis() >= until);
    }

    @Test
    public void theControlsShowTheMovieAndPausePlayForwardAndRewindDriveThePlayer() {
        openVod();
        assertTrue(player.isPlaying());
        assertEquals("Northbound Train", ((TextView) button(R.id.md_movie_name)).getText().toString());
        assertEquals("720p", ((TextView) button(R.id.resolution)).getText().toString());

        button(R.id.pause_button).performClick();
        assertFalse(player.isPlaying());
        assertEquals(View.GONE, button(R.id.pause_button).getVisibility());
        assertEquals(View.VISIBLE, button(R.id.play_button).getVisibility());
        button(R.id.play_button).performClick();
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, button(R.id.pause_button).getVisibility());
        assertEquals(View.GONE, button(R.id.play_button).getVisibility());

        // Forward is expected to move the position by exactly 20,000 ms and rewind to move it back
        // by the same amount, so it ends where it started.
        long start = player.getTime();
        button(R.id.forward_button).performClick();
        assertEquals(start + 20_000, player.getTime());
        button(R.id.rewind_button).performClick();
        assertEquals(start, player.getTime());
    }

    @Test
    public void leavingTheAppAndComingBackGoesOnFromTheSamePosition() {
        openVod();
        button(R.id.forward_button).performClick();
        long position = player.getTime();
        // Mimics leaving the app and returning: pause and stop, then restart, start and resume.
        controller.pause().stop().restart().start().resume();
        assertTrue(player.isPlaying());
        assertEquals(position, player.getTime());
    }

    @Test
    public void theControlsHideAfterEightSecondsWithoutInputAndASurfaceTapShowsThem() {
        openVod();
        // At 7 s the controls must still show; 2 s more, 9 s in all, is past the eight-second hide
        // delay.
        idle(7_000);
        assertTrue(control.isShowing());
        idle(2_000);
        assertFalse(control.isShowing());

        vod.findViewById(R.id.surface).performClick();
        assertTrue(control.isShowing());
    }
}
