/*
 * Stand-in for Google Play services' fused location provider (the real client needs the
 * Google Play services app on the device): locations come from the platform LocationManager
 * (GPS and network providers for high accuracy, network otherwise) and are forwarded to the
 * registered listener until removeLocationUpdates.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FusedLocationProviderApi {

    private final Map<LocationListener, Forwarder> mForwarders =
            new HashMap<LocationListener, Forwarder>();

    FusedLocationProviderApi() {
    }

    /**
     * Starts delivering locations to {@code listener} on the calling thread's looper. A second
     * request for the same listener replaces the first.
     *
     * @throws SecurityException if the app lacks the location permission
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                       LocationListener listener) {
        removeLocationUpdates(client, listener);
        LocationManager lm = locationManager(client);
        List<String> providers = new ArrayList<String>();
        if (request.wantsHighAccuracy()) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        providers.add(LocationManager.NETWORK_PROVIDER);
        providers.retainAll(lm.getAllProviders());
        Forwarder f = new Forwarder(listener);
        for (String provider : providers) {
            lm.requestLocationUpdates(provider, request.interval(), 0f, f);
        }
        mForwarders.put(listener, f);
    }

    /** Stops the updates going to {@code listener}. */
    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Forwarder f = mForwarders.remove(listener);
        if (f != null) {
            locationManager(client).removeUpdates(f);
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager)
                client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Takes platform fixes and hands them to one fused-location listener. */
    private static final class Forwarder implements android.location.LocationListener {
        final LocationListener mListener;

        Forwarder(LocationListener listener) {
            mListener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            mListener.onLocationChanged(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
