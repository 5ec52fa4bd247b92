/*
 * Stand-in for Google Play services location (a device service that can't be had here), written
 * from this app's calls: a status code, 0 being success.
 */
package com.google.android.gms.common.api;

public class Status {

    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    public boolean isSuccess() {
        return mStatusCode == 0;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
