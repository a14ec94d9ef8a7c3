package com.britetro.cobra;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.britetro.cobra.storage.AppState;

import java.time.Duration;
import java.util.Arrays;

import mediaapi.ApiStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The README's start command: starts the media API stand-in, opens the launcher screen in
 * Robolectric as a device's launcher would, allows the permissions it asks for, types the code
 * given as -Dcode and taps Activate, printing the screen's visible texts after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launch() throws Exception {
        // Port 0 lets the system choose a free port, and apiUrl() reports the port that was
        // chosen.
        ApiStandIn api = ApiStandIn.start(0);
        AppState.apiUrl = api.apiUrl();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        print("Launcher screen opened", login);

        // Relies on the activity having asked for permissions during setup. If it asked for none,
        // this is null and the next line throws.
        ShadowActivity.PermissionsRequest request = shadowOf(login).getLastRequestedPermission();
        shadowOf(login.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Granting on the shadow application only changes what permission checks report, so the
        // activity is also told the result directly, with every entry granted.
        login.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        print("Permissions allowed", login);

        ((EditText) login.findViewById(R.id.code_txt)).setText(System.getProperty("code", ""));
        login.findViewById(R.id.activate_btn).performClick();
        TextView welcome = login.findViewById(R.id.welcome_labe);
        CharSequence before = welcome.getText().toString();
        // Polls until the welcome label changes, for at most 200 rounds of 50 ms looper time plus
        // 50 ms real sleep, about 10 s. If the label never changes, the unchanged screen is
        // printed.
        for (int i = 0; i < 200 && before.equals(welcome.getText().toString()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        print("Activate tapped", login);
        api.stop();
    }

    private static void print(String step, LoginActivity activity) {
        System.out.println("== " + step);
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        // Edit fields and buttons extend TextView, so they are printed too. An empty text shows
        // the hint instead, which may be null.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String kind = view.getClass().getSimpleName();
            System.out.println("  [" + kind + "] " + (text.getText().length() > 0 ? text.getText() : "(empty; hint: " + text.getHint() + ")"));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
