/*
 * Shows the stored activation code and expiry time from AppState.preferences and lets the user
 * change three things: the hidden-groups flag, a new password, and a full reset. Every change is
 * written through the shared AppState.editor and committed straight away, so other screens reading
 * AppState.preferences see it at once. The reset path clears the code and password, opens
 * LoginActivity and finishes this screen. The password dialog closes only once both fields match
 * and are non-empty.
 */
package com.britetro.cobra;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.britetro.cobra.storage.AppState;

public class SettingsActivity extends AppCompatActivity {

    private TextView codeTextView;
    private TextView expiresTextView;
    private TextView versionTextView;
    private CheckBox hiddenGroupsCheckBox;

    /**
     * The inflated layout brings its own create button, and no positive or negative button is set
     * on the builder. The dialog therefore closes only through the explicit dismiss in the click
     * handler.
     */
    public void showCreatePasswordDialog() {
        // build alert dialog
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SettingsActivity.this);
        LayoutInflater inflater = getLayoutInflater();
        int layout = R.layout.dialog_new_password;
        View dialogView = inflater.inflate(layout, null);

        final EditText password = dialogView.findViewById(R.id.password);
        final EditText confirmPassword = dialogView.findViewById(R.id.confirm_password);
        Button create= dialogView.findViewById(R.id.createPassword);

        dialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();

        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String pass = password.getText().toString();
                String confirm = confirmPassword.getText().toString();

                // Example: "abc" and "abc" saves "abc" and closes the dialog. "abc" and "abd", or
                // two empty fields, leave the dialog open and store nothing.
                if(!pass.isEmpty() && pass.equals(confirm)){
                    AppState.editor.putString("password", pass);
                    // commit writes synchronously, so the new password is already persisted when
                    // the dialog goes away.
                    AppState.editor.commit();
                    alertDialog.dismiss();
                }

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        codeTextView = findViewById(R.id.tv_value_code);
        expiresTextView = findViewById(R.id.tv_value_expires);
        versionTextView = findViewById(R.id.tv_value_version);
        hiddenGroupsCheckBox = findViewById(R.id.chkHiddenGroups);

        // Keys that were never written show as empty text, through the "" defaults.
        codeTextView.setText(AppState.preferences.getString("active_code", ""));
        expiresTextView.setText(AppState.preferences.getString("expired_time", ""));
        // The version label is fixed text, not read from the installed package.
        versionTextView.setText("1.0");

        // A key that was never written falls back to true, so on first use the box starts checked.
        if (AppState.preferences.getBoolean("showHiddenGroups", true)) {
            hiddenGroupsCheckBox.setChecked(true);
        } else {
            hiddenGroupsCheckBox.setChecked(false);
        }

        hiddenGroupsCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click listener runs after the box has toggled, so isChecked() gives the new
                // state, and that state is what gets stored.
                AppState.editor.putBoolean("showHiddenGroups", hiddenGroupsCheckBox.isChecked());
                AppState.editor.commit();
            }
        });

        final Button resetButton = findViewById(R.id.resBtn);
        Button newPasswordButton =  findViewById(R.id.resPassBtn);

        newPasswordButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                showCreatePasswordDialog();
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // build alert dialog
                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SettingsActivity.this);
                LayoutInflater inflater = getLayoutInflater();
                int layout = R.layout.dialog_confirm_reset;
                View dialogView = inflater.inflate(layout, null);
                Button confirmResetButton= dialogView.findViewById(R.id.restBtn);
                Button cancelResetButton= dialogView.findViewById(R.id.cncl);

                dialogBuilder.setView(dialogView);
                final AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.show();

                confirmResetButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reset writes empty strings for the code and password rather than
                        // removing the keys. showHiddenGroups and expired_time are left as they
                        // were.
                        AppState.editor.putString("active_code", "");
                        AppState.editor.putString("password", "");
                        AppState.editor.commit();
                        alertDialog.dismiss();
                        Intent loginActivity = new Intent(SettingsActivity.this, LoginActivity.class);
                        startActivity(loginActivity);
                        // finish removes this screen from the back stack, so pressing back from
                        // the login screen does not return to stale settings.
                        finish();

                    }
                });

                cancelResetButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });
            }
        });

    }


}
