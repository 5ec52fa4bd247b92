/*
 * Stand-in for HockeyApp's crash reporter (a discontinued service): only the call this app makes.
 * It logs and does nothing else.
 */
package net.hockeyapp.android;

import android.content.Context;
import android.util.Log;

public class CrashManager {

    public static void register(Context context, String appId) {
        Log.d("CrashManager", "register " + appId);
    }
}
