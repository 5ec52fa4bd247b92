/*
 * Turns a geofencing status code into a localized message for logging, with one string for each
 * known code.
 */
package com.telrovan.snipe.util;

import android.content.Context;

import com.google.android.gms.location.GeofenceStatusCodes;
import com.telrovan.snipe.R;

/**
 * Readable text for the geofencing status codes.
 */
public class GeofenceErrorMessages {

    public static String getErrorString(Context context, int errorCode) {
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return context.getString(R.string.geofence_not_available);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return context.getString(R.string.geofence_too_many_geofences);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return context.getString(R.string.geofence_too_many_pending_intents);
            // Any other code gets a generic message that carries the raw number as its format
            // argument, so unlisted codes can still be told apart in the log.
            default:
                return context.getString(R.string.unknown_geofence_error, errorCode);
        }
    }
}
