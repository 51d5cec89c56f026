/*
 * Stand-in for Google Play services' LocationServices (the real client needs the Google Play
 * services app on the device): the fused provider here is fed by the platform LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    /** The location API for GoogleApiClient.Builder.addApi; needs the platform LocationManager. */
    public static final Api API = new Api("LocationServices.API", Context.LOCATION_SERVICE);

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
