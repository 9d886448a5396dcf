package com.crashlytics.android;

/**
 * Stand-in for the crash-reporting kit, which no registry here serves: MainActivity hands it to
 * Fabric.with and calls nothing else on it.
 */
public class Crashlytics {
}
