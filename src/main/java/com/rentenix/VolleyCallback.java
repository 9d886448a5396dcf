/*
 * Receives ProxyClient results: the parsed JSON response, or the Volley error.
 */
package com.rentenix;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public interface VolleyCallback {
    void onSuccess(JSONObject result);
    void onError(VolleyError error);
}
