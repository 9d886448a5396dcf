package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the crash-reporting service's entry point, which no registry here serves: starting
 * it does nothing, and no crash is reported anywhere.
 */
public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
