/*
 * Stand-in for Google Play services' LocationRequest (the real client needs the Google Play
 * services app on the device): how often and how precisely locations are wanted.
 */
package com.google.android.gms.location;

public final class LocationRequest {

    /** Most precise fixes: satellite and network providers. */
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long mInterval;
    private int mPriority;

    /** Wanted time between updates, in milliseconds. */
    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    /** Not used: every fix is delivered. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    long interval() {
        return mInterval;
    }

    boolean wantsHighAccuracy() {
        return mPriority == PRIORITY_HIGH_ACCURACY;
    }
}
