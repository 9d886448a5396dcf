/*
 * Hosts the screen that starts and stops ProxyService. It checks the typed token and the battery
 * optimization exemption, then passes the token and the mobile-restriction flag to the service as
 * intent extras. The token and the switch state are kept in the activity's private preferences,
 * saved on every change and restored in onResume. Service progress arrives as local broadcasts on
 * "PROXY_SERVICE_BROADCAST", and each event's name decides which controls accept input and whether
 * the start or the stop layout is shown. Switch changes also go out as local
 * "RESTRICT_MOBILE_ACTION" broadcasts.
 */
package com.rentenix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class MainActivity extends AppCompatActivity {
    /**
     * Kept so that onDestroy unregisters the same receiver instance that onCreate registered.
     */
    private BroadcastReceiver serviceReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_main);

        // The exemption is requested as soon as the screen is created, and startResidentialProxy
        // checks it again and will not start the service without it.
        if(!isIgnoringBatteryOptimizations()) {
            requestIgnoringBatteryOptimizations();
        }

        // Registered through LocalBroadcastManager, so only broadcasts sent inside this app's
        // process reach it, from onCreate until onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(serviceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String event = intent.getStringExtra("event");
                String message = intent.getStringExtra("message");
                renderMessage(message);

                // INTERNAL_* events only change whether the stop button and switch accept input:
                // disabled while starting or stopping, re-enabled once that step ends; the layout
                // stays as it is. The other events also choose the layout: STARTED_SUCCESS and
                // STOPPED_ERROR keep the stop layout, STARTED_ERROR and STOPPED_SUCCESS return to
                // the start layout. Any other event name only updates the status text.
                switch (event) {
                    case "INTERNAL_STARTING":
                    case "INTERNAL_STOPPING": {
                        disableStopFlow();
                        break;
                    }
                    case "INTERNAL_STARTED_SUCCESS":
                    case "INTERNAL_STARTED_ERROR":
                    case "INTERNAL_STOPPED_SUCCESS":
                    case "INTERNAL_STOPPED_ERROR": {
                        enableStopFlow();
                        break;
                    }
                    case "STARTED_SUCCESS": {
                        enableStopFlow();
                        renderStopFlow();
                        break;
                    }
                    case "STARTED_ERROR": {
                        enableStartFlow();
                        renderStartFlow();
                        break;
                    }
                    case "STOPPED_SUCCESS": {
                        enableStartFlow();
                        renderStartFlow();
                        break;
                    }
                    case "STOPPED_ERROR": {
                        enableStopFlow();
                        renderStopFlow();
                        break;
                    }
                }

                renderMessage(message);
            }
        }, new IntentFilter("PROXY_SERVICE_BROADCAST"));

        // The flag is broadcast as well as saved, because the service receives it as an extra only
        // when it is started. Restoring the switch in onResume fires this listener whenever the
        // saved value differs from the current state.
        Switch restrictMobileConnection = findViewById(R.id.restrictMobileConnectionSwitch);
        restrictMobileConnection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                saveRestrictMobileConnection(isChecked);
                sendRestrictMobileConnection(isChecked);
            }
        });

        // Saves on every edit. setToken in onResume also triggers this and writes back the value
        // it just loaded.
        EditText enterTokenField = findViewById(R.id.enterTokenField);
        enterTokenField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                saveToken(getToken());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restored each time the screen returns to the foreground, after the listeners from
        // onCreate are attached.
        setToken(loadToken());
        setRestrictMobileConnection(loadRestrictMobileConnection());
        renderBytes();

        // Broadcasts sent before this activity was created never reach its receiver, so the layout
        // is rebuilt from the service's static flag.
        if(ProxyService.isRunning) {
            enableStopFlow();
            renderStopFlow();
        } else {
            enableStartFlow();
            renderStartFlow();
        }
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate; otherwise the LocalBroadcastManager singleton
        // would keep holding this destroyed activity through the receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceReceiver);
        super.onDestroy();
    }

    /**
     * Opens the system dialog asking to exempt this package, which is named by a "package:" URI.
     * It is reached only when isIgnoringBatteryOptimizations returns false, which happens only on
     * Android M and later.
     */
    private void requestIgnoringBatteryOptimizations() {
        Intent intent = new Intent();
        String packageName = getPackageName();
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + packageName));

        startActivity(intent);
    }

    /**
     * Below Android M there is no such exemption to check, so it reports true and no request is
     * made.
     */
    private boolean isIgnoringBatteryOptimizations() {
        boolean isIgnoringBatteryOptimizations = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(packageName);
        }
        return isIgnoringBatteryOptimizations;
    }

    /**
     * Checks run in order: empty token, then a length other than exactly 16, then the battery
     * exemption. The first failure shows a toast and nothing starts; a 15-character token, for
     * example, gets toast_incorrect_token. The restriction flag is read from the switch, not from
     * preferences.
     */
    public void startResidentialProxy(View v) {
        boolean isRestrictMobileConnection = getRestrictMobileConnection();
        String token = getToken();

        if(token.isEmpty()) {
            String toast = getString(R.string.toast_enter_token);
            Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
        } else if(token.length() !=  16) {
            String toast = getString(R.string.toast_incorrect_token);
            Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
        } else if(!isIgnoringBatteryOptimizations()) {
            requestIgnoringBatteryOptimizations();
            String toast = getString(R.string.toast_disable_battery_optimization);
            Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
        } else {
            // Start controls are disabled before startService so a second tap cannot send another
            // start. A STARTED_ERROR or STOPPED_SUCCESS broadcast, or onResume, enables them
            // again.
            disableStartFlow();
            Intent intent = new Intent(this, ProxyService.class);
            intent.putExtra("token", token);
            intent.putExtra("isRestrictMobileConnection", isRestrictMobileConnection);
            startService(intent);
        }
    }

    /**
     * The stop button and switch stay disabled until the service broadcasts a later event or
     * onResume runs.
     */
    public void stopResidentialProxy(View v) {
        disableStopFlow();
        stopService(new Intent(this, ProxyService.class));
    }

    /**
     * Replaces the status text instead of adding to it, so only the latest message is shown.
     */
    private void renderMessage(String message) {
        String prefix = getString(R.string.prefix_event);
        TextView textView = findViewById(R.id.statusView);
        textView.setText(prefix + " " + message);
    }

    /**
     * Only changes visibility: the token label, the token field and the start button are hidden.
     * Whether visible controls accept input is set by the enable and disable methods, and the
     * switch is never hidden.
     */
    private void renderStopFlow() {
        TextView enterTokenView = findViewById(R.id.enterTokenView);
        EditText enterTokenField = findViewById(R.id.enterTokenField);
        Button startButton = findViewById(R.id.startButton);
        Button stopButton = findViewById(R.id.stopButton);

        enterTokenView.setVisibility(View.GONE);
        enterTokenField.setVisibility(View.GONE);
        startButton.setVisibility(View.GONE);
        stopButton.setVisibility(View.VISIBLE);
    }

    private void renderStartFlow() {
        TextView enterTokenView = findViewById(R.id.enterTokenView);
        EditText enterTokenField = findViewById(R.id.enterTokenField);
        Button startButton = findViewById(R.id.startButton);
        Button stopButton = findViewById(R.id.stopButton);

        enterTokenView.setVisibility(View.VISIBLE);
        enterTokenField.setVisibility(View.VISIBLE);
        startButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.GONE);
    }

    /**
     * Disabling the switch here means no RESTRICT_MOBILE_ACTION can be sent while the service is
     * starting or stopping.
     */
    private void disableStopFlow() {
        Button stopButton = findViewById(R.id.stopButton);
        Switch restrictMobileConnection = findViewById(R.id.restrictMobileConnectionSwitch);

        stopButton.setEnabled(false);
        restrictMobileConnection.setEnabled(false);
    }

    /**
     * Locks the token input, the start button and the switch while a start request is pending.
     */
    private void disableStartFlow() {
        TextView enterTokenView = findViewById(R.id.enterTokenView);
        EditText enterTokenField = findViewById(R.id.enterTokenField);
        Button startButton = findViewById(R.id.startButton);
        Switch restrictMobileConnection = findViewById(R.id.restrictMobileConnectionSwitch);

        enterTokenView.setEnabled(false);
        enterTokenField.setEnabled(false);
        startButton.setEnabled(false);
        restrictMobileConnection.setEnabled(false);
    }

    private void enableStopFlow() {
        Button stopButton = findViewById(R.id.stopButton);
        Switch restrictMobileConnection = findViewById(R.id.restrictMobileConnectionSwitch);

        stopButton.setEnabled(true);
        restrictMobileConnection.setEnabled(true);
    }

    private void enableStartFlow() {
        TextView enterTokenView = findViewById(R.id.enterTokenView);
        EditText enterTokenField = findViewById(R.id.enterTokenField);
        Button startButton = findViewById(R.id.startButton);
        Switch restrictMobileConnection = findViewById(R.id.restrictMobileConnectionSwitch);

        enterTokenView.setEnabled(true);
        enterTokenField.setEnabled(true);
        startButton.setEnabled(true);
        restrictMobileConnection.setEnabled(true);
    }

    /**
     * Shows byte totals for this app's UID since boot, not proxy traffic alone, read only when the
     * screen resumes. UNSUPPORTED (-1) shows the label_unsupported text; other values are
     * formatted as sizes such as "1.2 MB".
     */
    private void renderBytes() {
        TextView downloadView = findViewById(R.id.downloadView);
        TextView uploadView = findViewById(R.id.uploadView);

        int uid = android.os.Process.myUid();
        long rxBytes = TrafficStats.getUidRxBytes(uid);
        long txBytes = TrafficStats.getUidTxBytes(uid);

        String rxHuman = rxBytes == TrafficStats.UNSUPPORTED ? getString(R.string.label_unsupported) : Formatter.formatFileSize(this, rxBytes);
        String txHuman = txBytes == TrafficStats.UNSUPPORTED ? getString(R.string.label_unsupported) : Formatter.formatFileSize(this, txBytes);

        downloadView.setText(getString(R.string.prefix_download) + " " + rxHuman);
        uploadView.setText(getString(R.string.prefix_upload) + " " + txHuman);
    }

    /**
     * Reads the field's current text, so a start uses exactly what is typed.
     */
    private String getToken() {
        EditText enterTokenField = findViewById(R.id.enterTokenField);
        return enterTokenField.getText().toString();
    }

    private void setToken(String token) {
        EditText enterTokenField = findViewById(R.id.enterTokenField);
        enterTokenField.setText(token);
    }

    private String loadToken() {
        // Defaults to empty on the first launch, so pressing start then shows toast_enter_token.
        return getPreferences(MODE_PRIVATE).getString("token", "");
    }

    private void saveToken(String token) {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("token", token);
        editor.apply();
    }

    private boolean getRestrictMobileConnection() {
        Switch restrictMobileConnection = findViewById(R.id.restrictMobileConnectionSwitch);
        return restrictMobileConnection.isChecked();
    }

    private void setRestrictMobileConnection(boolean isRestrict) {
        Switch restrictMobileConnection = findViewById(R.id.restrictMobileConnectionSwitch);
        restrictMobileConnection.setChecked(isRestrict);
    }

    private boolean loadRestrictMobileConnection() {
        // Defaults to true, so mobile data is restricted until the user turns the switch off.
        return getPreferences(MODE_PRIVATE).getBoolean("isRestrictMobileConnection", true);
    }

    private void saveRestrictMobileConnection(boolean restrict) {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("isRestrictMobileConnection", restrict);
        editor.apply();
    }

    /**
     * Sent only inside this process through LocalBroadcastManager.
     */
    private void sendRestrictMobileConnection(boolean isRestrict) {
        Intent restrictMobileConnection = new Intent("RESTRICT_MOBILE_ACTION");
        restrictMobileConnection.putExtra("isRestrictMobileConnection", isRestrict);
        LocalBroadcastManager.getInstance(this).sendBroadcast(restrictMobileConnection);
    }
}
