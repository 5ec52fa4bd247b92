/*
 * Stand-in for Flurry's analytics agent (not served by any registry): only the calls this app
 * makes. Each one logs the event and does nothing else.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Writes each call to logcat under tag FlurryAgent; unlike Flurry, nothing is sent and
 * endTimedEvent records no duration.
 */
public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    public static void logEvent(String event) {
        Log.d(TAG, event);
    }

    public static void logEvent(String event, boolean timed) {
        Log.d(TAG, event + (timed ? " (timed)" : ""));
    }

    public static void logEvent(String event, Map<String, String> params) {
        Log.d(TAG, event + " " + params);
    }

    public static void logEvent(String event, Map<String, String> params, boolean timed) {
        Log.d(TAG, event + " " + params + (timed ? " (timed)" : ""));
    }

    public static void onEvent(String event, Map<String, String> params) {
        Log.d(TAG, event + " " + params);
    }

    public static void endTimedEvent(String event) {
        Log.d(TAG, "end " + event);
    }

    public static void endTimedEvent(String event, Map<String, String> params) {
        Log.d(TAG, "end " + event + " " + params);
    }

    public static void onStartSession(Context context) {
        Log.d(TAG, "session start");
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "session end");
    }
}
