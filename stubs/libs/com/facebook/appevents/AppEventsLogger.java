/*
 * Stand-in for the Facebook SDK's app events (a sign-in and analytics service that can't be had
 * here): only the calls this app makes. They log and do nothing else.
 */
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

    public static void activateApp(Context context) {
        Log.d("AppEventsLogger", "activateApp");
    }

    public static void deactivateApp(Context context) {
        Log.d("AppEventsLogger", "deactivateApp");
    }
}
