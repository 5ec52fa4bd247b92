/*
 * Stand-in for Google Play services location (a device service that can't be had here), written
 * from this app's calls: the fences to register and the initial trigger.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingRequest {

    public static final int INITIAL_TRIGGER_ENTER = 1;

    private final int mInitialTrigger;
    private final List<Geofence> mGeofences;

    private GeofencingRequest(int initialTrigger, List<Geofence> geofences) {
        mInitialTrigger = initialTrigger;
        mGeofences = geofences;
    }

    int getInitialTrigger() {
        return mInitialTrigger;
    }

    List<Geofence> getGeofences() {
        return mGeofences;
    }

    public static class Builder {

        private int mInitialTrigger;
        private final List<Geofence> mGeofences = new ArrayList<>();

        public Builder setInitialTrigger(int initialTrigger) {
            mInitialTrigger = initialTrigger;
            return this;
        }

        public Builder addGeofences(List<Geofence> geofences) {
            mGeofences.addAll(geofences);
            return this;
        }

        public GeofencingRequest build() {
            return new GeofencingRequest(mInitialTrigger, mGeofences);
        }
    }
}
