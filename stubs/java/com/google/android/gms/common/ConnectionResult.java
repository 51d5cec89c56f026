/*
 * Stand-in for Google Play services' ConnectionResult (the real client needs the
 * Google Play services app on the device): the outcome of connecting a GoogleApiClient.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    /** The connection succeeded. */
    public static final int SUCCESS = 0;
}
