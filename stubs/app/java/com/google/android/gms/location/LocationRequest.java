package com.google.android.gms.location;

/**
 * Stands in for Google Play services' LocationRequest (play-services-location; the fused provider
 * lives in the Play services app, which is not on this host): how often fixes are wanted. The
 * stand-in's fixes all come from GPS at the interval, so the priority (always the highest
 * accuracy here) and the fastest interval (never outrun) change nothing.
 */
public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /** Play services' default interval: one hour. */
    private long mInterval = 3600000;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    /**
     * @param millis how often fixes are wanted, in milliseconds
     */
    public LocationRequest setInterval(long millis) {
        // Any value is taken, where Play services rejects a negative interval with
        // IllegalArgumentException.
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public long getInterval() {
        return mInterval;
    }
}
