/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (the real client needs the
 * Google Play services app on the device): here the services this stand-in provides
 * (location through the platform LocationManager, instance ids) are always available.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /** Always {@link ConnectionResult#SUCCESS}: nothing outside the platform is needed. */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** No dialog: there is never an error to report. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return null;
    }
}
