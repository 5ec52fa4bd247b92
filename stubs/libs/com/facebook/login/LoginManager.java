/*
 * Stand-in for the Facebook SDK's LoginManager (a sign-in service that can't be had here): the app
 * only logs out through it. It logs and does nothing else.
 */
package com.facebook.login;

import android.util.Log;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logOut() {
        Log.d("LoginManager", "logOut");
    }
}
