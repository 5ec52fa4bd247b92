/*
 * Stand-in for Google Play services location (a device service that can't be had here), written
 * from this app's calls: a circular region known by its request id.
 */
package com.google.android.gms.location;

import android.location.Location;

public class Geofence {

    public static final int GEOFENCE_TRANSITION_ENTER = 1;

    private final String mRequestId;
    private final double mLatitude;
    private final double mLongitude;
    private final float mRadius;

    private Geofence(String requestId, double latitude, double longitude, float radius) {
        mRequestId = requestId;
        mLatitude = latitude;
        mLongitude = longitude;
        mRadius = radius;
    }

    public String getRequestId() {
        return mRequestId;
    }

    boolean contains(Location location) {
        float[] distance = new float[1];
        Location.distanceBetween(mLatitude, mLongitude, location.getLatitude(),
                location.getLongitude(), distance);
        return distance[0] <= mRadius;
    }

    public static class Builder {

        private String mRequestId;
        private double mLatitude;
        private double mLongitude;
        private float mRadius;

        public Builder setRequestId(String requestId) {
            mRequestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            mLatitude = latitude;
            mLongitude = longitude;
            mRadius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            // The stand-in triggers only at registration, so a fence never outlives it.
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            // Entry is the only transition the stand-in reports.
            return this;
        }

        public Geofence build() {
            return new Geofence(mRequestId, mLatitude, mLongitude, mRadius);
        }
    }
}
