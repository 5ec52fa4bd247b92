/*
 * Stand-in for Google Play services location (a device service that can't be had here), written
 * from this app's calls: an API that a GoogleApiClient is built with.
 */
package com.google.android.gms.common.api;

public class Api {
}
