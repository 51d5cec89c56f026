/*
 * Stand-in for Google Play services' LocationRequest (the real client needs the Google Play
 * services app on the device): how often and how precisely locations are wanted.
 */
package com.google.android.gms.location;

public final class LocationRequest {

    /** Most precise fixes: satellite and network providers. */
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /** The default: network-level precision. */
    private static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private static final long DEFAULT_INTERVAL_MS = 60L * 60L * 1000L;

    private long mInterval = DEFAULT_INTERVAL_MS;
    private long mFastestInterval = DEFAULT_INTERVAL_MS / 6;
    private boolean mFastestSet = false;
    private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;

    public LocationRequest() {
    }

    /** Wanted time between updates, in milliseconds. */
    public LocationRequest setInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        mInterval = millis;
        if (!mFastestSet) {
            mFastestInterval = millis / 6;
        }
        return this;
    }

    /** Shortest time between two deliveries, in milliseconds. */
    public LocationRequest setFastestInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        mFastestSet = true;
        mFastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    long interval() {
        return mInterval;
    }

    long fastestInterval() {
        return Math.min(mFastestInterval, mInterval);
    }

    boolean wantsHighAccuracy() {
        return mPriority == PRIORITY_HIGH_ACCURACY;
    }

    @Override
    public String toString() {
        return "LocationRequest{priority=" + mPriority + ", interval=" + mInterval
                + "ms, fastest=" + fastestInterval() + "ms}";
    }
}
