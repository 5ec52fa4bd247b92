/*
 * Handles geofence events on IntentService's worker thread. An event that carries an error is
 * logged through GeofenceErrorMessages. An enter event collects the request ids of the fences that
 * fired, and sendNotification posts them as one notice whose tap starts LoginActivity. Exit and
 * other transitions post nothing.
 */
package com.telrovan.snipe.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.telrovan.snipe.R;
import com.telrovan.snipe.activity.LoginActivity;
import com.telrovan.snipe.util.GeofenceErrorMessages;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the geofence transitions of the malls registered by MainActivity.addGeofences and
 * posts a notice naming the malls entered, which opens the app.
 */
public class GeofenceTransitionsIntentService extends IntentService {

    private static final String TAG = GeofenceTransitionsIntentService.class.getSimpleName();

    public GeofenceTransitionsIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event.hasError()) {
            Log.e(TAG, GeofenceErrorMessages.getErrorString(this, event.getErrorCode()));
            return;
        }
        if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER) {
            // Each fence's request id is its mall name.
            List<String> malls = new ArrayList<>();
            for (Geofence geofence : event.getTriggeringGeofences()) {
                malls.add(geofence.getRequestId());
            }
            // Two fences entered at once give "Mall A, Mall B" in a single notice.
            sendNotification(TextUtils.join(", ", malls));
        }
    }

    private void sendNotification(String malls) {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates it instead
        // of making a new one.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, LoginActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // The notice always uses id 0, so a later entry replaces the previous notice instead of
        // stacking, and tapping it removes it.
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.snipe_app_name))
                .setContentText(getString(R.string.geofence_entered, malls))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(0, notification);
    }
}
