/*
 * Stand-in for HockeyApp's update checker (a discontinued service): only the call this app makes.
 * It logs and does nothing else.
 */
package net.hockeyapp.android;

import android.app.Activity;
import android.util.Log;

public class UpdateManager {

    public static void register(Activity activity, String appId) {
        Log.d("UpdateManager", "register " + appId);
    }
}
