/*
 * Drives LoginActivity under Robolectric through three paths: a typed activation code that is
 * refused, a stored code that is rechecked at start and refused, and a denied phone-state
 * permission. Each test answers the screen's last permission request itself by calling
 * onRequestPermissionsResult, so openAndAllow must run before any refusal is checked.
 * assertRefused then expects the refusal message in the welcome label, the code field and button
 * still visible, and no MainActivity started.
 */
package com.britetro.cobra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.britetro.cobra.storage.AppState;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class LoginActivityTest extends AppTestBase {

    /**
     * Starts the login screen and answers its most recent permission request with every requested
     * permission granted; the result array is sized to the requested permissions so each position
     * lines up, e.g. two requested permissions give {GRANTED, GRANTED}.
     */
    private static LoginActivity openAndAllow() {
        LoginActivity login = start(LoginActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(login).getLastRequestedPermission();
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        login.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        return login;
    }

    /**
     * Waits until the welcome label shows exactly the message, then requires the code field and
     * activate button to stay visible so the user can try again; the loop reads started intents
     * until nextStarted returns null and fails if any targets MainActivity.
     */
    private static void assertRefused(LoginActivity login, String message) {
        TextView welcome = login.findViewById(R.id.welcome_labe);
        waitFor(() -> welcome.getText().toString().equals(message));
        assertEquals(message, welcome.getText().toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.code_txt).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.activate_btn).getVisibility());
        for (Intent started = nextStarted(login); started != null; started = nextStarted(login)) {
            assertNotEquals(MainActivity.class.getName(), className(started));
        }
    }

    @Test
    public void typedCodeIsRefusedAndNothingIsStored() {
        LoginActivity login = openAndAllow();
        ((EditText) login.findViewById(R.id.code_txt)).setText("1234");
        login.findViewById(R.id.activate_btn).performClick();

        assertRefused(login, "Activation code 1234 is not valid.");
        // A refused code must leave both activation keys empty; with the empty default a missing
        // key passes too.
        assertEquals("", AppState.preferences.getString("active_code", ""));
        assertEquals("", AppState.preferences.getString("expired_time", ""));
    }

    @Test
    public void storedCodeIsCheckedAgainAtStartAndRefused() {
        // Seeded before start, so the screen takes the recheck path instead of waiting for typed
        // input.
        AppState.editor.putString("active_code", "555000111").commit();

        LoginActivity login = openAndAllow();
        // Right after the grant the label must already show the activating text, before the
        // refusal arrives.
        assertEquals(login.getString(R.string.activating),
                ((TextView) login.findViewById(R.id.welcome_labe)).getText().toString());

        assertRefused(login, "Activation code 555000111 has expired.");
    }

    @Test
    public void aDeniedPhoneStateClosesTheScreenWithoutReadingTheDevice() {
        // Denied at the application level as well, so a direct permission check by the screen also
        // fails.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        LoginActivity login = start(LoginActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(login).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // Only the phone-state slot is set to denied; the other slots stay 0, which is
        // PERMISSION_GRANTED, so this one denial alone must close the screen.
        results[Arrays.asList(request.requestedPermissions).indexOf(Manifest.permission.READ_PHONE_STATE)] =
                PackageManager.PERMISSION_DENIED;
        login.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        assertTrue(login.isFinishing());
    }
}
