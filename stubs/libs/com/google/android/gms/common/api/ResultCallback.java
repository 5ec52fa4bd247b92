/*
 * Stand-in for Google Play services location (a device service that can't be had here), written
 * from this app's calls: the callback a PendingResult answers.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
