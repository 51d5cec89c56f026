/*
 * Stand-in for Google Play services' LocationServices (the real client needs the Google Play
 * services app on the device): the fused provider here is fed by the platform LocationManager.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    /** The location API for GoogleApiClient.Builder.addApi. */
    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
