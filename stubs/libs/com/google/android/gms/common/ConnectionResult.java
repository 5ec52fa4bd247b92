/*
 * Stand-in for Google Play services location (a device service that can't be had here), written
 * from this app's calls: the result handed to onConnectionFailed. The stand-in always connects.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
