/*
 * Stand-in for Google Play services' fused location provider (the real client needs the
 * Google Play services app on the device): locations come from the platform LocationManager
 * (GPS and network providers for high accuracy, network otherwise) and are forwarded to the
 * registered listener, no faster than the request's fastest interval unless a fix is more
 * accurate than the last one delivered. Updates stop on removeLocationUpdates or once the
 * client is disconnected.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class FusedLocationProviderApi {

    private final List<Forwarder> mForwarders = new ArrayList<Forwarder>();

    FusedLocationProviderApi() {
    }

    /**
     * Starts delivering locations to {@code listener} on the calling thread's looper (the main
     * looper if it has none). A second request for the same listener replaces the first.
     *
     * @throws SecurityException if the app lacks the location permission
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                       LocationListener listener) {
        if (client == null || request == null || listener == null) {
            throw new NullPointerException("client, request and listener are required");
        }
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        LocationManager lm = locationManager(client);
        List<String> providers = providersFor(lm, request);
        if (providers.isEmpty()) {
            return;
        }
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();

        synchronized (mForwarders) {
            removeMatching(client, listener);
            purgeDisconnected();
            Forwarder f = new Forwarder(client, lm, listener, request.fastestInterval());
            try {
                for (String provider : providers) {
                    lm.requestLocationUpdates(provider, request.interval(), 0f, f, looper);
                }
            } catch (RuntimeException e) {
                lm.removeUpdates(f);
                throw e;
            }
            mForwarders.add(f);
        }
    }

    /** Stops the updates going to {@code listener} through {@code client}. */
    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        if (client == null || listener == null) {
            throw new NullPointerException("client and listener are required");
        }
        synchronized (mForwarders) {
            removeMatching(client, listener);
            purgeDisconnected();
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        LocationManager lm = (LocationManager)
                client.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            throw new IllegalStateException("no LocationManager on this device");
        }
        return lm;
    }

    private static List<String> providersFor(LocationManager lm, LocationRequest request) {
        List<String> all = lm.getAllProviders();
        List<String> wanted = new ArrayList<String>();
        if (request.wantsHighAccuracy()) {
            wanted.add(LocationManager.GPS_PROVIDER);
        }
        wanted.add(LocationManager.NETWORK_PROVIDER);

        List<String> chosen = new ArrayList<String>();
        for (String p : wanted) {
            if (all != null && all.contains(p)) {
                chosen.add(p);
            }
        }
        if (chosen.isEmpty() && all != null && all.contains(LocationManager.PASSIVE_PROVIDER)) {
            chosen.add(LocationManager.PASSIVE_PROVIDER);
        }
        return chosen;
    }

    private void removeMatching(GoogleApiClient client, LocationListener listener) {
        for (Iterator<Forwarder> it = mForwarders.iterator(); it.hasNext(); ) {
            Forwarder f = it.next();
            if (f.mClient == client && f.mListener == listener) {
                f.stop();
                it.remove();
            }
        }
    }

    private void purgeDisconnected() {
        for (Iterator<Forwarder> it = mForwarders.iterator(); it.hasNext(); ) {
            Forwarder f = it.next();
            if (!f.mClient.isConnected()) {
                f.stop();
                it.remove();
            }
        }
    }

    /** Takes platform fixes and hands them to one fused-location listener. */
    private final class Forwarder implements android.location.LocationListener {
        final GoogleApiClient mClient;
        final LocationManager mLocationManager;
        final LocationListener mListener;
        final long mFastestIntervalMs;

        private boolean mStopped = false;
        private Location mLastDelivered = null;
        private long mLastDeliveredAt = 0;

        Forwarder(GoogleApiClient client, LocationManager lm, LocationListener listener,
                  long fastestIntervalMs) {
            mClient = client;
            mLocationManager = lm;
            mListener = listener;
            mFastestIntervalMs = fastestIntervalMs;
        }

        void stop() {
            synchronized (this) {
                mStopped = true;
            }
            mLocationManager.removeUpdates(this);
        }

        @Override
        public void onLocationChanged(Location location) {
            if (location == null) {
                return;
            }
            if (!mClient.isConnected()) {
                synchronized (mForwarders) {
                    mForwarders.remove(this);
                }
                stop();
                return;
            }
            long now = SystemClock.elapsedRealtime();
            synchronized (this) {
                if (mStopped) {
                    return;
                }
                if (mLastDelivered != null
                        && now - mLastDeliveredAt < mFastestIntervalMs
                        && !moreAccurate(location, mLastDelivered)) {
                    return;
                }
                mLastDelivered = location;
                mLastDeliveredAt = now;
            }
            mListener.onLocationChanged(new Location(location));
        }

        private boolean moreAccurate(Location a, Location b) {
            return a.hasAccuracy()
                    && (!b.hasAccuracy() || a.getAccuracy() < b.getAccuracy());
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
