/*
 * Runs the app by hand in Robolectric against an API server that is already running, playing the
 * host's part. It sets Wi-Fi and ANDROID_ID, grants the battery exemption if the activity asked
 * for it, enters the -Dtoken value and clicks Start. The loop then creates the service whenever
 * the activity starts one, destroys it when the activity stops it or it stops itself, advances the
 * main looper alongside real time and prints each change of status and panel. After -Dseconds it
 * clicks Stop and exits once the stop finishes, or after 10 more seconds.
 */
package com.rentenix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

/**
 * The start: runs the app in Robolectric, its host here, which does the host's part only. With
 * stubs/api_server.py running: mvn -q test -Dtest=StartApp -Dtoken=TOKEN -Dseconds=90
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
        // The exemption is granted as the system dialog would when the user allows it.
        if(shadowOf(activity).getNextStartedActivity() != null) {
            PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            shadowOf(powerManager).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        }

        ((EditText) activity.findViewById(R.id.enterTokenField)).setText(System.getProperty("token", ""));
        activity.findViewById(R.id.startButton).performClick();

        View startButton = activity.findViewById(R.id.startButton);
        View stopButton = activity.findViewById(R.id.stopButton);
        TextView statusView = activity.findViewById(R.id.statusView);
        // The default of 90 gives a stop 90 000 ms after this point.
        long stopAt = System.currentTimeMillis() + 1000 * Long.parseLong(System.getProperty("seconds", "90"));
        // Long.MAX_VALUE means Stop has not been clicked yet.
        long endAt = Long.MAX_VALUE;
        ServiceController<ProxyService> service = null;
        String shown = "";
        while(System.currentTimeMillis() < endAt) {
            Intent started = shadowOf(activity).getNextStartedService();
            if(started != null) {
                service = Robolectric.buildService(ProxyService.class, started).create().startCommand(0, 1);
            }
            // Covers both the activity's stopService and a failed user start, whose stopSelf
            // leaves the service to be destroyed here.
            if(service != null && (shadowOf(activity).getNextStoppedService() != null || shadowOf(service.get()).isStoppedBySelf())) {
                service.destroy();
                service = null;
            }
            // The looper's clock advances by 100 ms each turn, roughly in step with the real
            // sleep, so the minute keep-alive fires on time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);

            String status = statusView.getText() + (stopButton.getVisibility() == View.VISIBLE ? " [stop panel]" : " [start panel]");
            if(!status.equals(shown)) {
                shown = status;
                System.out.println(status);
            }
            if(endAt == Long.MAX_VALUE && System.currentTimeMillis() > stopAt) {
                stopButton.performClick();
                endAt = System.currentTimeMillis() + 10000;
            } else if(endAt != Long.MAX_VALUE && (startButton.getVisibility() == View.VISIBLE || stopButton.isEnabled())) {
                break;
            }
        }
        System.out.println("Last: " + shown);
    }
}
