/*
 * Wraps the backend REST API in calls made through one Volley queue. Each public method builds a
 * path that is appended to the api_url resource and sends either a GET with no body or a POST
 * whose JSON body comes from string params. Completion is reported through a VolleyCallback, which
 * Volley delivers on the main thread by default. Every request carries the token as the
 * Authorization header and the device ID as X-Device-ID. POST bodies are logged by field names
 * only, while responses and error bodies are logged in full at debug level.
 */
package com.rentenix;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProxyClient {
    private static final String LOG_TAG = "Proxy Client";
    private static final String PLATFORM = "android";

    private String token;
    private String deviceID;
    private String apiUrl;
    private Context context;
    /**
     * Created once per client; Volley.newRequestQueue starts its own dispatcher threads.
     */
    private RequestQueue queue;

    public ProxyClient(Context context, String token, String deviceID) {
        Resources resources = context.getResources();
        this.apiUrl = resources.getString(R.string.api_url);
        this.context = context;
        this.token = token;
        this.deviceID = deviceID;
        this.queue = Volley.newRequestQueue(context);
    }

    public void connection(VolleyCallback callback) {
        sendGetRequest("/proxies/connection", callback);
    }

    /**
     * Builds the path and query string with Uri.Builder so the platform parameter is encoded, then
     * sends a GET like the other calls.
     */
    public void application(VolleyCallback callback) {
        Uri.Builder uri = new Uri.Builder();
        uri.appendPath("application").appendQueryParameter("platform", PLATFORM);

        sendGetRequest(uri.build().toString(), callback);
    }

    /**
     * Sends only the platform in the body; the device is identified by the X-Device-ID header.
     */
    public void keepAlive(VolleyCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("platform", PLATFORM);

        sendPostRequest("/proxies/keepalive", params, callback);
    }

    /**
     * The port is turned into a string because every param value must be a String. The
     * double-brace block is an anonymous HashMap subclass that reads the final arguments and the
     * deviceID field.
     */
    public void register(final String username, final String password, final String host, int port, VolleyCallback callback) {
        Map<String, String> params = new HashMap<String, String>() {{
            put("username", username);
            put("password", password);
            put("host", host);
            put("port", Integer.toString(port));
            put("device_id", deviceID);
            put("platform", PLATFORM);
        }};

        sendPostRequest("/proxies/register", params, callback);
    }

    /**
     * Names the device in the body as well as in the X-Device-ID header.
     */
    public void unregister(VolleyCallback callback) {
        Map<String, String> params = new HashMap<String, String>() {{
            put("device_id", deviceID);
        }};

        sendPostRequest("/proxies/unregister", params, callback);
    }

    private void sendGetRequest(String uri, VolleyCallback callback) {
        sendRequest(Request.Method.GET, uri, null, callback);
    }

    private void sendPostRequest(String uri, Map<String, String> params, VolleyCallback callback) {
        // Every value becomes a JSON string, so the port is sent as, for example, "8080" rather
        // than 8080.
        JSONObject jsonObject = new JSONObject(params);
        sendRequest(Request.Method.POST, uri, jsonObject, callback);
    }

    private void sendRequest(int method, String uri, JSONObject jsonObject, final VolleyCallback callback) {
        // Plain concatenation, so each path must supply its own leading separator.
        String url = apiUrl + uri;
        logRequest(method, uri, jsonObject);

        JsonObjectRequest request = new JsonObjectRequest(method, url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                logSuccessResponse(response);
                callback.onSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                logErrorResponse(error);
                callback.onError(error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", token);
                headers.put("X-Device-ID", deviceID);
                return headers;
            }
        };

        // Asynchronous: returns at once, and the result arrives later through the listeners.
        queue.add(request);
    }

    private void logRequest(int method, String uri, JSONObject jsonObject) {
        Log.d(LOG_TAG, "Request " + method + " to " + uri);
        if(jsonObject != null) {
            // Request bodies may carry credentials, so only the field names are logged
            JSONArray names = jsonObject.names();
            Log.d(LOG_TAG, names != null ? names.toString() : "[]");
        }
    }

    private void logSuccessResponse(JSONObject response) {
        Log.d(LOG_TAG, "Success response");
        Log.d(LOG_TAG, response.toString());
    }

    /**
     * networkResponse is null when no HTTP response arrived, as with timeouts or no connection, so
     * then only the label is logged. The body is decoded with the platform's default charset.
     */
    private void logErrorResponse(VolleyError error) {
        Log.d(LOG_TAG, "Error response");
        if(error.networkResponse != null) {
            Log.d(LOG_TAG, "Status: " + error.networkResponse.statusCode);
            Log.d(LOG_TAG, new String(error.networkResponse.data));
        }

    }
}
