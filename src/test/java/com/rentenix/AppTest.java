/*
 * Drives MainActivity under Robolectric and checks its views, toasts and the local broadcasts
 * between it and ProxyService. setUp builds the activity, fixes ANDROID_ID and records every
 * service event and restriction broadcast in order. Tests that need the API run
 * stubs/api_server.py as a separate process on api_url's port, create the service from the intent
 * the activity started, and poll with await, which also runs the main looper so Volley answers are
 * delivered. tearDown kills the API process. The socks helper speaks SOCKS5 directly to check the
 * registered credentials.
 */
package com.rentenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MainActivity as the app builds it, and ProxyService created from the intent that it sends,
 * talking to stubs/api_server.py on api_url's port.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static final String TOKEN = "0123456789abcdef";

    /**
     * Whole intents, for checking extras such as the restriction flag.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Event names in arrival order; start clears it, so await only sees events of the current run.
     */
    private final List<String> events = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Taken from api_url; the socks helper also uses it as the CONNECT target.
     */
    private int apiPort;
    private File apiLog;
    /**
     * Null unless startApi ran, and tearDown only destroys it when set.
     */
    private Process api;

    @Before
    public void setUp() {
        // setup() runs create, start and resume, so the activity's receivers are registered before
        // any broadcast is sent.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // A fixed ANDROID_ID, so ProxyService passes a known device ID to the API.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        IntentFilter filter = new IntentFilter("PROXY_SERVICE_BROADCAST");
        // Both actions are recorded, so tests see the switch's restriction broadcast as well as
        // service events.
        filter.addAction("RESTRICT_MOBILE_ACTION");
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                events.add(intent.getStringExtra("event"));
            }
        }, filter);
    }

    @After
    public void tearDown() throws InterruptedException {
        if(api != null) {
            api.destroy();
            api.waitFor();
        }
    }

    @Test
    public void startChecksTheTokenAndTheBatteryExemptionBeforeStartingTheService() {
        // Checks run in order: an empty token, then a 15-character one, then a valid token without
        // the battery exemption; none of them starts the service.
        clickStart("");
        assertEquals(activity.getString(R.string.toast_enter_token), ShadowToast.getTextOfLatestToast());
        clickStart("0123456789abcde");
        assertEquals(activity.getString(R.string.toast_incorrect_token), ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clearNextStartedActivities();
        clickStart(TOKEN);
        assertEquals(activity.getString(R.string.toast_disable_battery_optimization), ShadowToast.getTextOfLatestToast());
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:com.rentenix", request.getDataString());
        assertNull(shadowOf(activity).getNextStartedService());

        // With the exemption granted the service starts, the controls are disabled and the
        // switch's state travels as an extra.
        allowBatteryOptimizationExemption();
        restrictSwitch().setChecked(false);
        clickStart(TOKEN);
        assertFalse(activity.findViewById(R.id.startButton).isEnabled());
        assertFalse(activity.findViewById(R.id.enterTokenField).isEnabled());
        assertFalse(restrictSwitch().isEnabled());
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(ProxyService.class.getName(), service.getComponent().getClassName());
        assertEquals(TOKEN, service.getStringExtra("token"));
        assertFalse(service.getBooleanExtra("isRestrictMobileConnection", true));
    }

    @Test
    public void resumeRestoresTheTokenAndTheSwitchAndShowsTheCounters() {
        assertTrue(restrictSwitch().isChecked());
        ((EditText) activity.findViewById(R.id.enterTokenField)).setText(TOKEN);
        restrictSwitch().setChecked(false);
        // Local broadcasts are delivered on the main looper, so it must be idled before reading
        // the list.
        shadowOf(Looper.getMainLooper()).idle();
        Intent restrict = broadcasts.get(broadcasts.size() - 1);
        assertEquals("RESTRICT_MOBILE_ACTION", restrict.getAction());
        assertFalse(restrict.getBooleanExtra("isRestrictMobileConnection", true));

        MainActivity old = activity;
        // After recreation the new instance restores the token and switch; the old instance's
        // status stays at the bare prefix, so it no longer receives events.
        controller.recreate();
        activity = controller.get();
        send("STARTED_SUCCESS", "running");
        assertEquals(activity.getString(R.string.prefix_event), ((TextView) old.findViewById(R.id.statusView)).getText().toString());
        assertEquals(TOKEN, ((EditText) activity.findViewById(R.id.enterTokenField)).getText().toString());
        assertFalse(restrictSwitch().isChecked());
        String unsupported = activity.getString(R.string.label_unsupported);
        assertEquals(activity.getString(R.string.prefix_download) + " " + unsupported, text(R.id.downloadView));
        assertEquals(activity.getString(R.string.prefix_upload) + " " + unsupported, text(R.id.uploadView));
    }

    @Test
    public void serviceEventsPickThePanelAndShowTheirMessage() {
        // Each event picks a panel: STARTED_SUCCESS and INTERNAL_STARTING show the stop panel, the
        // latter with Stop disabled; STOPPED_ERROR keeps the stop panel with Stop enabled again;
        // STARTED_ERROR and STOPPED_SUCCESS return to the start panel.
        send("STARTED_SUCCESS", "running");
        assertStopPanel(true);
        assertStatus("running");
        send("INTERNAL_STARTING", "starting");
        assertFalse(activity.findViewById(R.id.stopButton).isEnabled());
        assertStopPanel(true);
        send("STOPPED_ERROR", "HTTP 500");
        assertStopPanel(true);
        assertTrue(activity.findViewById(R.id.stopButton).isEnabled());
        send("STARTED_ERROR", "HTTP 401");
        assertStopPanel(false);
        assertStatus("HTTP 401");
        send("STARTED_SUCCESS", "running");
        send("STOPPED_SUCCESS", "stopped");
        assertStopPanel(false);
    }

    @Test
    public void startRegistersTheProxyKeepsItAliveAndStopUnregistersIt() throws Exception {
        // API version 1.0, which the app accepts, and Wi-Fi, so a restricted start is allowed.
        startApi("1.0");
        useWifi();
        ServiceController<ProxyService> service = start(TOKEN, true);
        await("STARTED_SUCCESS");
        assertTrue(ProxyService.isRunning);
        assertStopPanel(true);

        Matcher proxy = Pattern.compile("socks5://(\\w+):(\\w+)@([\\d.]+):(\\d+)").matcher(log());
        assertTrue(proxy.find());
        int port = Integer.parseInt(proxy.group(4));
        // With the right credentials the request reaches the API's /application, which answers 401
        // without a token; a wrong password is refused during authentication.
        assertTrue(socks(proxy.group(3), port, proxy.group(1), proxy.group(2)).contains(" 401 "));
        assertEquals("", socks(proxy.group(3), port, proxy.group(1), "wrong"));

        // Advances the looper's clock by 60 s, running the keep-alive posted one interval after
        // registration; awaitLog then waits for its real HTTP request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        awaitLog("\"POST /proxies/keepalive HTTP/1.1\" 200");

        // Stop is clicked and the service destroyed as the host would, then the unregister reaches
        // the API.
        activity.findViewById(R.id.stopButton).performClick();
        service.destroy();
        await("STOPPED_SUCCESS");
        assertFalse(ProxyService.isRunning);
        awaitLog("\"POST /proxies/unregister HTTP/1.1\" 200");
        assertStopPanel(false);
    }

    @Test
    public void startFailsOnRestrictedMobileUnknownTokenAndOldApp() throws Exception {
        // API version 1.10, above the app's own. The first start runs before useWifi, so the
        // active network counts as mobile and restriction fails it without an API call. Then an
        // unknown token gets 401, and the valid token fails the version check.
        startApi("1.10");
        assertStartFails(TOKEN, true, activity.getString(R.string.message_mobile_restricted));
        useWifi();
        assertStartFails("fedcba9876543210", false, activity.getString(R.string.message_api_status, 401));
        assertStartFails(TOKEN, false, activity.getString(R.string.message_update_required));
    }

    @Test
    public void restrictionOnMobileHoldsTheProxyAndBringsItBack() throws Exception {
        // Unrestricted on the mobile default network. Turning the switch on holds the proxy
        // through INTERNAL_STOPPING and INTERNAL_STOPPED_SUCCESS, and turning it off starts it
        // again.
        startApi("1.0");
        ServiceController<ProxyService> service = start(TOKEN, false);
        await("STARTED_SUCCESS");

        restrictSwitch().setChecked(true);
        await("INTERNAL_STOPPED_SUCCESS");
        assertTrue(events.contains("INTERNAL_STOPPING"));

        restrictSwitch().setChecked(false);
        await("INTERNAL_STARTED_SUCCESS");
        service.destroy();
        await("STOPPED_SUCCESS");
    }

    @Test
    public void versionsCompareByNumber() {
        // Parts compare as numbers, so 1.10 is above 1.9; a trailing .0 and a leading v make no
        // difference, and a non-numeric part throws.
        assertTrue(new Version("1.10").compareTo(new Version("1.9")) > 0);
        assertTrue(new Version("1.9").compareTo(new Version("1.10")) < 0);
        assertEquals(0, new Version("1.2").compareTo(new Version("1.2.0")));
        assertEquals(0, new Version("v2.1").compareTo(new Version("2.1")));
        assertThrows(NumberFormatException.class, () -> new Version("1.x"));
    }

    private void clickStart(String token) {
        ((EditText) activity.findViewById(R.id.enterTokenField)).setText(token);
        activity.findViewById(R.id.startButton).performClick();
    }

    private void allowBatteryOptimizationExemption() {
        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        shadowOf(powerManager).setIgnoringBatteryOptimizations("com.rentenix", true);
    }

    private Switch restrictSwitch() {
        return activity.findViewById(R.id.restrictMobileConnectionSwitch);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void assertStatus(String message) {
        assertEquals(activity.getString(R.string.prefix_event) + " " + message, text(R.id.statusView));
    }

    private void assertStopPanel(boolean isStopPanel) {
        assertEquals(isStopPanel ? View.GONE : View.VISIBLE, activity.findViewById(R.id.startButton).getVisibility());
        assertEquals(isStopPanel ? View.VISIBLE : View.GONE, activity.findViewById(R.id.stopButton).getVisibility());
    }

    private void send(String event, String message) {
        Intent intent = new Intent("PROXY_SERVICE_BROADCAST").putExtra("event", event).putExtra("message", message);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startApi(String version) throws Exception {
        // The API process must listen on the port the app calls.
        apiPort = Uri.parse(activity.getString(R.string.api_url)).getPort();
        apiLog = File.createTempFile("api", ".log");
        api = new ProcessBuilder("python3", "stubs/api_server.py", "--token", TOKEN, "--port", Integer.toString(apiPort), "--version", version)
                .redirectErrorStream(true).redirectOutput(apiLog).start();
        // Waits up to 100 × 50 ms = 5 s for the port to accept. If it never does, this returns
        // anyway and the test's later await fails.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", apiPort)) {
                return;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
    }

    private void useWifi() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Starts the proxy from the screen, and creates the service as the host does. */
    private ServiceController<ProxyService> start(String token, boolean isRestrict) {
        // Robolectric records startService without creating the service, so the recorded intent is
        // used to build it; startCommand(0, 1) passes flags 0 and start ID 1.
        events.clear();
        allowBatteryOptimizationExemption();
        restrictSwitch().setChecked(isRestrict);
        clickStart(token);
        Intent intent = shadowOf(activity).getNextStartedService();
        return Robolectric.buildService(ProxyService.class, intent).create().startCommand(0, 1);
    }

    private void assertStartFails(String token, boolean isRestrict, String message) throws Exception {
        ServiceController<ProxyService> service = start(token, isRestrict);
        await("STARTED_ERROR");
        assertStatus(message);
        assertFalse(ProxyService.isRunning);
        // The failed start must have called stopSelf, and after destroy no STOPPED_SUCCESS
        // follows, since onError already cleared isRunning.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.contains("STOPPED_SUCCESS"));
    }

    private void await(String event) throws InterruptedException {
        // Up to 200 × 50 ms = 10 s, idling the main looper each turn so API answers and broadcasts
        // are delivered.
        for (int i = 0; i < 200 && !events.contains(event); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(event + " not in " + events, events.contains(event));
    }

    private void awaitLog(String line) throws Exception {
        // No looper idling here: the log is written by the separate API process.
        for (int i = 0; i < 200 && !log().contains(line); i++) {
            Thread.sleep(50);
        }
        assertTrue(log(), log().contains(line));
    }

    private String log() throws IOException {
        return new String(Files.readAllBytes(apiLog.toPath()));
    }

    /** Through the SOCKS5 proxy, the API's status line for a request, or "" when refused. */
    private String socks(String host, int port, String username, String password) throws IOException {
        // The timeout makes a proxy that never answers fail the read after 5 s instead of hanging.
        try (Socket socket = new Socket(host, port)) {
            socket.setSoTimeout(5000);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // SOCKS5 greeting offering one method, username/password. readUnsignedShort reads the
            // version and method bytes, and the low byte is the chosen method.
            out.write(new byte[] {5, 1, 2});
            assertEquals(2, in.readUnsignedShort() & 0xff);
            // Subnegotiation version 1, then the length-prefixed username and password; a nonzero
            // status in the reply's low byte means refused.
            out.write(1);
            out.write(username.length());
            out.writeBytes(username);
            out.write(password.length());
            out.writeBytes(password);
            if((in.readUnsignedShort() & 0xff) != 0) {
                return "";
            }
            out.write(new byte[] {5, 1, 0, 1, 127, 0, 0, 1, (byte) (apiPort >> 8), (byte) apiPort});
            in.readFully(new byte[10]);
            out.writeBytes("GET /application HTTP/1.0\r\n\r\n");
            return new Scanner(in).nextLine();
        }
    }
}
