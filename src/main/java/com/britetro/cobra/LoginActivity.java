/*
 * Activates the app against a remote service before the main screen opens. On launch the screen
 * binds its views and, on Android M and later, asks for runtime permissions. The permission
 * result, or on older systems the launch itself, leads to checkActivation, which fills the shared
 * AppState fields with a device key, preferences, an editor and a database helper. A stored
 * activation code is sent again automatically; otherwise the user types one and taps the button.
 * ActivationTask sends the code with the device key over HTTP off the main thread and, on success,
 * stores the reply and opens MainActivity.
 */
package com.britetro.cobra;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.britetro.cobra.storage.AppState;
import com.britetro.cobra.storage.DatabaseHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * The progress bar starts hidden and is shown only for the automatic re-activation in
     * checkActivation.
     */
    ProgressBar progressBar;
    EditText codeInput;
    Button activateButton;
    TextView welcomeLabel;
    /**
     * Code sent by ActivationTask, set from the text box on a tap or from the stored preference in
     * checkActivation.
     */
    private String activeCode;

    /**
     * The request code 1 is what onRequestPermissionsResult matches on; the flow continues from
     * that callback, not from this call.
     */
    private void requestAppPermissions() {

        final String[] requiredPermissions = new String[]{
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECEIVE_BOOT_COMPLETED,
                Manifest.permission.READ_PHONE_STATE
        };

        ActivityCompat.requestPermissions(this,
                requiredPermissions,
                1);

    }

    public void initViews() {

        progressBar = (ProgressBar) findViewById(R.id.loadingPanel);
        progressBar.setVisibility(View.GONE);

        welcomeLabel = (TextView) findViewById(R.id.welcome_labe);
        codeInput = (EditText) findViewById(R.id.code_txt);
        activateButton = (Button) findViewById(R.id.activate_btn);

        // Any text, including an empty one, passes the null check because getText returns an
        // Editable, and each tap starts a new ActivationTask.
        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (codeInput.getText() != null) {
                    activeCode = codeInput.getText().toString();
                    new ActivationTask().execute();

                }
            }
        });

        // Below Android M, permissions are granted at install, so activation is checked at once.
        // From M on, checkActivation waits for the permission result because getDeviceSerial reads
        // phone state.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            requestAppPermissions();
        } else {
            checkActivation();
        }
    }

    /**
     * Must run after the views are bound, since it changes welcomeLabel, codeInput and
     * activateButton, and after READ_PHONE_STATE is granted, since getDeviceSerial calls
     * TelephonyManager. It sets the AppState fields that ActivationTask reads.
     */
    public void checkActivation() {
        AppState.sessionKey = getDeviceSerial();
        AppState.preferences = getSharedPreferences("user_info", MODE_PRIVATE);
        AppState.editor = AppState.preferences.edit();
        AppState.sessionKey = getDeviceSerial();
        AppState.userId = getResources().getString(R.string.app_name);
        // The key is the package name followed directly by the app_name string, with no separator.
        AppState.deviceKey = getApplicationContext().getPackageName() + AppState.userId;
        AppState.database = new DatabaseHelper(LoginActivity.this);

        if (AppState.preferences.getString("active_code", "").length() != 0) { // Activation code already stored
            activeCode = AppState.preferences.getString("active_code", "");
            welcomeLabel.setText(R.string.activating);

            // The 500 ms delay lets the activating label show before the progress bar appears; the
            // Runnable runs on the main thread, where AsyncTask.execute must be called.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.VISIBLE);
                    new ActivationTask().execute();
                }
            }, 500);
        } else {
            codeInput.setVisibility(View.VISIBLE);
            activateButton.setVisibility(View.VISIBLE);
            // Defaults are written only when no password is stored, so saved values survive later
            // launches; apply writes them in the background.
            if (AppState.preferences.getString("password", "").isEmpty()) {
                AppState.editor.putString("password", "2255");
                AppState.editor.putBoolean("showHiddenGroups", false);
                AppState.editor.apply();
            }
        }
    }

    /**
     * Returns the first non-null of device ID, subscriber ID, Wi-Fi MAC address and ANDROID_ID, in
     * that order, or null if all are null. The telephony calls need READ_PHONE_STATE.
     */
    public String getDeviceSerial() {
        String serial = null;
        TelephonyManager telephonyManager = ((TelephonyManager) this.getSystemService(TELEPHONY_SERVICE));
        serial = telephonyManager.getDeviceId();
        if (serial != null) {
            return serial;
        }

        serial = telephonyManager.getSubscriberId();
        if (serial != null) {
            return serial;
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wInfo = wifiManager.getConnectionInfo();
        String macAddress = wInfo.getMacAddress();
        if (macAddress != null) {
            return macAddress;
        }

        serial = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (serial != null) {
            return serial;
        }

        return serial;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        initViews();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // The first permission in the result and the phone state, which getDeviceSerial reads,
            // decide the outcome. An empty result, which happens when the request is cancelled,
            // closes the screen.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    checkActivation();
                } else {
                    finish();
                }
            }
        }
    }

    /**
     * doInBackground runs the request off the main thread; onPostExecute handles the reply on the
     * main thread, where views and preferences are updated.
     */
    protected class ActivationTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... voids) {
            JSONObject jsonObject = null;
            BufferedReader bufferedReader = null;
            try {

                URL url;
                URLConnection urlConnection;
                String urlString = "";
                String activePar = "&code=" + activeCode;
                // The same device key is sent as both mac and sn.
                String macPar = "&mac=" + AppState.sessionKey;
                String snPar = "&sn=" + AppState.sessionKey;
                String groupPar = "&group=10";

                // AppState.apiUrl is followed directly by mode=active, so it must already end
                // where the first parameter begins; the code is appended exactly as held.
                urlString = AppState.apiUrl + "mode=active" + activePar + macPar + snPar + groupPar;

                url = new URL(urlString);
                urlConnection = url.openConnection();
                bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuffer stringBuffer = new StringBuffer();
                String line;
                // Lines are joined without separators, which JSON parsing accepts because line
                // breaks there are only whitespace.
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuffer.append(line);
                }
                jsonObject = new JSONObject(stringBuffer.toString());

            } catch (Exception e) {
                Log.e("App", "yourDataTask", e);
                return null;
            } finally {
                // The reader is null when the connection failed before it was opened.
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            try {
                // A null response changes nothing, so a progress bar shown by checkActivation
                // stays visible.
                if (response != null) {
                    // Status 0 and 1 both count as activated, and 1 also shows the server message.
                    // Status 2, 3 and 4 show the message and bring back the code input; any other
                    // value only hides the progress bar. A missing key throws JSONException, which
                    // skips that step.
                    if (response.getInt("status") == 0) {
                        // The stored code is trimmed; commit writes synchronously, so the values
                        // are saved before MainActivity starts.
                        AppState.editor.putString("active_code", activeCode.trim());
                        AppState.editor.putString("expired_time", response.getString("expire"));
                        AppState.editor.putString("mac", AppState.sessionKey);
                        AppState.editor.commit();
                        Toast.makeText(getApplicationContext(), "This account is valid until" + response.getString("expire"), Toast.LENGTH_LONG).show();
                        Intent i = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(i);
                        // finish removes this screen, so Back from MainActivity does not return to
                        // it.
                        finish();
                    } else if (response.getInt("status") == 1) {
                        welcomeLabel.setText(response.getString("message"));
                        AppState.editor.putString("active_code", activeCode.trim());
                        AppState.editor.putString("expired_time", response.getString("expire"));
                        AppState.editor.putString("mac", AppState.sessionKey);
                        AppState.editor.commit();
                        Toast.makeText(getApplicationContext(), "This account is valid until" + response.getString("expire"), Toast.LENGTH_LONG).show();
                        Intent i = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(i);
                        finish();
                    } else if (response.getInt("status") == 2) {
                        welcomeLabel.setText(response.getString("message"));
                        codeInput.setVisibility(View.VISIBLE);
                        activateButton.setVisibility(View.VISIBLE);
                    } else if (response.getInt("status") == 3) {
                        welcomeLabel.setText(response.getString("message"));
                        codeInput.setVisibility(View.VISIBLE);
                        activateButton.setVisibility(View.VISIBLE);
                    } else if (response.getInt("status") == 4) {
                        welcomeLabel.setText(response.getString("message"));
                        codeInput.setVisibility(View.VISIBLE);
                        activateButton.setVisibility(View.VISIBLE);
                    }
                    progressBar.setVisibility(View.GONE);
                }
            } catch (JSONException jae) {
                Log.e("App", "Failure", jae);
            }
        }
    }
}
