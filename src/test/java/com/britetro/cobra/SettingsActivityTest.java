/*
 * Walks the settings screen in one pass: it shows the stored code and expiry, saves the
 * hidden-groups box, sets a new password and resets back to login. Steps share state through
 * AppState preferences, so each check reads what the previous step wrote, and the reset must come
 * last because it clears the code and password.
 */
package com.britetro.cobra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.britetro.cobra.storage.AppState;

import org.junit.Test;

public class SettingsActivityTest extends AppTestBase {

    @Test
    public void settingsShowTheCodeSaveTheBoxAndAPasswordAndResetToLogin() {
        // Seeded before start so the code and expiry fields show them.
        AppState.editor.putString("active_code", "4321").putString("expired_time", "2027-01-31").commit();
        SettingsActivity settings = start(SettingsActivity.class);
        assertEquals("4321", ((TextView) settings.findViewById(R.id.tv_value_code)).getText().toString());
        assertEquals("2027-01-31", ((TextView) settings.findViewById(R.id.tv_value_expires)).getText().toString());

        CheckBox hiddenGroups = settings.findViewById(R.id.chkHiddenGroups);
        assertFalse(hiddenGroups.isChecked());
        hiddenGroups.performClick();
        assertTrue(AppState.preferences.getBoolean("showHiddenGroups", false));

        settings.findViewById(R.id.resPassBtn).performClick();
        AlertDialog newPassword = dialogWith(R.id.confirm_password);
        ((EditText) newPassword.findViewById(R.id.password)).setText("9876");
        ((EditText) newPassword.findViewById(R.id.confirm_password)).setText("9876");
        newPassword.findViewById(R.id.createPassword).performClick();
        assertEquals("9876", AppState.preferences.getString("password", ""));

        settings.findViewById(R.id.resBtn).performClick();
        dialogWith(R.id.restBtn).findViewById(R.id.restBtn).performClick();
        // The default "x" tells an empty value from a missing key: reset must store empty strings,
        // not remove the keys.
        assertEquals("", AppState.preferences.getString("active_code", "x"));
        assertEquals("", AppState.preferences.getString("password", "x"));
        // Reset ends by starting LoginActivity and finishing settings.
        assertEquals(LoginActivity.class.getName(), className(nextStarted(settings)));
        assertTrue(settings.isFinishing());
    }
}
