/*
 * Stand-in for Google Play services location (a device service that can't be had here), written
 * from this app's calls: the fused last location is the LocationManager's last GPS fix;
 * addGeofences answers success and, for INITIAL_TRIGGER_ENTER, sends the PendingIntent at once with
 * the fences the device is already inside.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;

public class LocationServices {

    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final GeofencingApi GeofencingApi = new GeofencingApi();

    private static Location getLastGpsFix(Context context) {
        return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    public static class FusedLocationProviderApi {

        public Location getLastLocation(GoogleApiClient client) {
            return getLastGpsFix(client.getContext());
        }
    }

    public static class GeofencingApi {

        public PendingResult<Status> addGeofences(GoogleApiClient client,
                GeofencingRequest request, PendingIntent pendingIntent) {
            Location here = getLastGpsFix(client.getContext());
            if (here != null && request.getInitialTrigger() == GeofencingRequest.INITIAL_TRIGGER_ENTER) {
                ArrayList<String> inside = new ArrayList<>();
                for (Geofence geofence : request.getGeofences()) {
                    // A fence registered again under the same request id replaces the old one.
                    if (geofence.contains(here) && !inside.contains(geofence.getRequestId())) {
                        inside.add(geofence.getRequestId());
                    }
                }
                if (!inside.isEmpty()) {
                    try {
                        pendingIntent.send(client.getContext(), 0, GeofencingEvent.entering(inside));
                    } catch (PendingIntent.CanceledException e) {
                        Log.e("GeofencingApi", "PendingIntent canceled", e);
                    }
                }
            }
            return new PendingResult<>(new Status(GeofenceStatusCodes.SUCCESS));
        }
    }
}
