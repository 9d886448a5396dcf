/*
 * Runs a local SOCKS5 proxy with random credentials on a free port, announces it to the proxy API
 * and keeps the announcement alive. onStartCommand builds the ProxyClient and calls startProxy.
 * startProxy chains three API calls through Step callbacks: application (version check),
 * connection (host), then register, after which a keep-alive repeats every minute. Any failed step
 * goes to onError, which closes the proxy and broadcasts the error. restrictionReceiver stops the
 * proxy while a restricted mobile network is active and starts it again once allowed, and isBusy
 * keeps these from overlapping a start or stop in progress.
 */
package com.rentenix;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.VolleyError;

import org.bbottema.javasocksproxyserver.SocksServer;
import org.bbottema.javasocksproxyserver.auth.UsernamePasswordAuthenticator;
import org.json.JSONObject;

import java.math.BigInteger;
import java.net.ServerSocket;
import java.security.SecureRandom;

/**
 * Opens the SOCKS5 proxy, registers it with the proxy API and keeps it alive, and unregisters it
 * on stop. Each outcome is sent to MainActivity as a PROXY_SERVICE_BROADCAST event.
 */
public class ProxyService extends Service implements ProxyServiceCallback {
    /**
     * Milliseconds for Handler.postDelayed: 60 * 1000 = 60 000 ms, so one keep-alive per minute,
     * the first one a minute after registration.
     */
    private static final long KEEP_ALIVE_INTERVAL = 60 * 1000;

    /**
     * Static, so tests and later instances can read it; the receiver ignores every change while it
     * is false.
     */
    public static boolean isRunning = false;

    /**
     * Rebuilt on each onStartCommand from the intent's token and the device's ANDROID_ID; every
     * API call of the service goes through it.
     */
    private ProxyClient client;
    /**
     * Defaults to true when the start intent lacks the extra, so a missing value restricts mobile
     * use.
     */
    private boolean isRestrictMobileConnection;
    // True while a start or stop runs; restriction changes wait until it ends.
    private boolean isBusy;
    // Null while the proxy is held.
    private SocksServer socksServer;
    /**
     * Regenerated on each openProxy; validate reads these fields when a client connects, so
     * credentials from an earlier open stop working after a reopen.
     */
    private String username;
    private String password;
    private final SecureRandom random = new SecureRandom();
    /**
     * Bound to the main looper, so keepAlive runs on the main thread and closeProxy's
     * removeCallbacks can cancel the pending run.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Answers are ignored, so a failed keep-alive neither stops the proxy nor broadcasts anything.
     */
    private final Runnable keepAlive = new Runnable() {
        @Override
        public void run() {
            client.keepAlive(new VolleyCallback() {
                @Override
                public void onSuccess(JSONObject result) {}

                @Override
                public void onError(VolleyError error) {}
            });
            // Reposting right after the call, not after its answer, keeps a fixed one-minute
            // rhythm whatever the API's latency, until closeProxy removes it.
            handler.postDelayed(this, KEEP_ALIVE_INTERVAL);
        }
    };

    // Follows RESTRICT_MOBILE_ACTION and network changes.
    private final BroadcastReceiver restrictionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // CONNECTIVITY_ACTION intents carry no such extra, so the current value is kept for
            // them. The value is stored even while busy or not running, so the next start uses it.
            isRestrictMobileConnection = intent.getBooleanExtra("isRestrictMobileConnection", isRestrictMobileConnection);
            if(!isRunning || isBusy) {
                return;
            }
            // Of the four combinations only two act. Example: the switch is turned on while on
            // mobile data with the proxy open, so INTERNAL_STOPPING is sent, then
            // INTERNAL_STOPPED_SUCCESS once unregistered. Open and allowed, or held and still
            // restricted, change nothing.
            if(socksServer != null && !isAllowed()) {
                broadcast("INTERNAL_STOPPING", getString(R.string.message_mobile_restricted));
                stopProxy("INTERNAL_STOPPED");
            } else if(socksServer == null && isAllowed()) {
                broadcast("INTERNAL_STARTING", getString(R.string.message_starting));
                startProxy("INTERNAL_STARTED");
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String token = intent.getStringExtra("token");
        isRestrictMobileConnection = intent.getBooleanExtra("isRestrictMobileConnection", true);
        String deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        client = new ProxyClient(this, token, deviceID);
        isRunning = true;

        // Registered both locally, for the switch, and with the system, for network changes;
        // onDestroy unregisters both.
        LocalBroadcastManager.getInstance(this).registerReceiver(restrictionReceiver, new IntentFilter("RESTRICT_MOBILE_ACTION"));
        registerReceiver(restrictionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // The event base "STARTED" yields STARTED_SUCCESS or STARTED_ERROR, and only STARTED_ERROR
        // makes the service stop itself.
        startProxy("STARTED");
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(restrictionReceiver);
        unregisterReceiver(restrictionReceiver);
        // A failed start already stopped the proxy and reported it.
        if(isRunning) {
            isRunning = false;
            // The unregister answer can arrive after onDestroy returns, so STOPPED_SUCCESS may be
            // broadcast from the destroyed service.
            stopProxy("STOPPED");
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Reports event + "_SUCCESS" or event + "_ERROR", as stopProxy does.
    private void startProxy(final String event) {
        // Set before anything else so the receiver ignores network changes until onSuccess or
        // onError clears it.
        isBusy = true;
        // Fails without any API call; onError clears isBusy, and for a user start it also ends the
        // service.
        if(!isAllowed()) {
            onError(event + "_ERROR", new Exception(getString(R.string.message_mobile_restricted)));
            return;
        }

        client.application(new Step(event) {
            @Override
            void next(JSONObject result) throws Exception {
                String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                // Versions compare by number: an app at 1.9 against an API asking for 1.10 gives a
                // negative result, and the thrown exception reaches Step.onSuccess, which reports
                // event + "_ERROR".
                if(new Version(versionName).compareTo(new Version(result.getString("version"))) < 0) {
                    throw new Exception(getString(R.string.message_update_required));
                }

                client.connection(new Step(event) {
                    @Override
                    void next(JSONObject result) throws Exception {
                        String host = result.getString("host");
                        // The server is opened before register so the port and credentials exist
                        // to send. If opening throws, the enclosing Step reports the error and
                        // onError closes whatever was opened.
                        int port = openProxy();
                        client.register(username, password, host, port, new Step(event) {
                            @Override
                            void next(JSONObject result) {
                                // Scheduled only after the API accepted the registration, so no
                                // keep-alive is sent for an unregistered proxy.
                                handler.postDelayed(keepAlive, KEEP_ALIVE_INTERVAL);
                                ProxyService.this.onSuccess(event + "_SUCCESS");
                            }
                        });
                    }
                });
            }
        });
    }

    private void stopProxy(final String event) {
        isBusy = true;
        // Read before closeProxy nulls the field. With no open server (held after a restriction,
        // or closed by a failed start), there is nothing registered, so success is reported at
        // once without calling unregister.
        boolean isHeld = socksServer == null;
        closeProxy();
        if(isHeld) {
            onSuccess(event + "_SUCCESS");
            return;
        }

        client.unregister(new Step(event) {
            @Override
            void next(JSONObject result) {
                ProxyService.this.onSuccess(event + "_SUCCESS");
            }
        });
    }

    private int openProxy() throws Exception {
        // A port that the system just gave out is free.
        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();

        // 64 random bits give a name of up to 13 base-36 characters and 128 bits a password of up
        // to 25; both use only 0-9 and a-z.
        username = new BigInteger(64, random).toString(36);
        password = new BigInteger(128, random).toString(36);
        socksServer = new SocksServer(port).setAuthenticator(new UsernamePasswordAuthenticator(false) {
            @Override
            public boolean validate(String user, String pass) {
                return username.equals(user) && password.equals(pass);
            }
        });
        // Started before the port is returned, so the proxy already accepts connections when the
        // API learns of it.
        socksServer.start();
        return port;
    }

    private void closeProxy() {
        // The keep-alive is cancelled first, so none is sent for a closed proxy; calling this with
        // no server open only cancels it.
        handler.removeCallbacks(keepAlive);
        if(socksServer != null) {
            socksServer.stop();
            socksServer = null;
        }
    }

    private boolean isAllowed() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Allowed unless restriction is on and the active network is mobile. Example: restricted
        // on Wi-Fi gives true, restricted on mobile gives false, no active network gives true.
        return !isRestrictMobileConnection || network == null || network.getType() != ConnectivityManager.TYPE_MOBILE;
    }

    @Override
    public void onSuccess(String event) {
        isBusy = false;
        // Both STARTED_SUCCESS and INTERNAL_STARTED_SUCCESS contain "STARTED" and get the started
        // message; every other success gets the stopped message.
        boolean isStarted = event.contains("STARTED");
        broadcast(event, getString(isStarted ? R.string.message_started : R.string.message_stopped));
    }

    @Override
    public void onError(String event, Exception e) {
        isBusy = false;
        // Every failure closes the proxy, so a failed stop or register also drops the local server
        // and its keep-alive.
        closeProxy();
        // Falls back to the class name when the exception has no message. An HTTP answer replaces
        // it with the status text, e.g. a 401 gives message_api_status filled with 401.
        String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        if(e instanceof VolleyError && ((VolleyError) e).networkResponse != null) {
            message = getString(R.string.message_api_status, ((VolleyError) e).networkResponse.statusCode);
        }
        broadcast(event, message);

        // The user's start failed: the service ends itself, with no STOPPED_ event.
        if(event.equals("STARTED_ERROR")) {
            isRunning = false;
            stopSelf();
        }
    }

    private void broadcast(String event, String message) {
        // Sent through LocalBroadcastManager, so only receivers in this process see it.
        Intent intent = new Intent("PROXY_SERVICE_BROADCAST");
        intent.putExtra("event", event);
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // A failed answer, or an exception in next, reports event + "_ERROR".
    private abstract class Step implements VolleyCallback {
        /**
         * Base name only; "_ERROR" is appended on failure, and a success is reported by next
         * itself.
         */
        private final String event;

        Step(String event) {
            this.event = event;
        }

        abstract void next(JSONObject result) throws Exception;

        @Override
        public void onSuccess(JSONObject result) {
            try {
                // Also catches exceptions thrown while next sets up the following step, such as
                // openProxy failing inside the connection step.
                next(result);
            } catch (Exception e) {
                ProxyService.this.onError(event + "_ERROR", e);
            }
        }

        @Override
        public void onError(VolleyError error) {
            ProxyService.this.onError(event + "_ERROR", error);
        }
    }
}
