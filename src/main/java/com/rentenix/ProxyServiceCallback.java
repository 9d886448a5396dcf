/*
 * Callback reporting a service event by name, with the exception on failure.
 */
package com.rentenix;

public interface ProxyServiceCallback {
    void onSuccess(String event);
    void onError(String event, Exception e);
}
