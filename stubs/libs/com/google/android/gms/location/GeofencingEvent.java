/*
 * Stand-in for Google Play services location (a device service that can't be had here), written
 * from this app's calls: the transition an intent carries to the app's PendingIntent, in extras of
 * the stand-in's own.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {

    public static final String EXTRA_ERROR_CODE = "geofence_error_code";
    private static final String EXTRA_TRANSITION = "geofence_transition";
    private static final String EXTRA_REQUEST_IDS = "geofence_request_ids";

    private final Intent mIntent;

    private GeofencingEvent(Intent intent) {
        mIntent = intent;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    static Intent entering(ArrayList<String> requestIds) {
        return new Intent().putExtra(EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                .putStringArrayListExtra(EXTRA_REQUEST_IDS, requestIds);
    }

    public boolean hasError() {
        return getErrorCode() != -1;
    }

    public int getErrorCode() {
        return mIntent.getIntExtra(EXTRA_ERROR_CODE, -1);
    }

    public int getGeofenceTransition() {
        return mIntent.getIntExtra(EXTRA_TRANSITION, -1);
    }

    public List<Geofence> getTriggeringGeofences() {
        List<Geofence> geofences = new ArrayList<>();
        ArrayList<String> requestIds = mIntent.getStringArrayListExtra(EXTRA_REQUEST_IDS);
        if (requestIds != null) {
            for (String requestId : requestIds) {
                geofences.add(new Geofence.Builder().setRequestId(requestId).build());
            }
        }
        return geofences;
    }
}
