/*
 * Stand-in for Google Play services' GoogleApiClient (the real client needs the Google Play
 * services app on the device): there is no remote service to bind, so connect() completes
 * on the main thread: onConnected when the platform services behind the added APIs are
 * present, onConnectionFailed otherwise.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context mContext;
        private final List<Api> mApis = new ArrayList<Api>();
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> mFailedListeners =
                new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            if (context == null) {
                throw new NullPointerException("context");
            }
            mContext = context;
        }

        public Builder addApi(Api api) {
            if (api == null) {
                throw new NullPointerException("api");
            }
            mApis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            if (callbacks == null) {
                throw new NullPointerException("callbacks");
            }
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            if (listener == null) {
                throw new NullPointerException("listener");
            }
            mFailedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            if (mApis.isEmpty()) {
                throw new IllegalArgumentException("must call addApi() to add at least one API");
            }
            return new GoogleApiClient(this);
        }
    }

    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;

    /** Status reported when a platform service an added API needs is missing. */
    private static final int API_UNAVAILABLE = 16;

    private final Context mContext;
    private final List<Api> mApis;
    private final List<ConnectionCallbacks> mCallbacks;
    private final List<OnConnectionFailedListener> mFailedListeners;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private int mState = DISCONNECTED;
    /** Bumped by every connect/disconnect so that a stale pending connect is dropped. */
    private int mGeneration = 0;

    private GoogleApiClient(Builder b) {
        mContext = b.mContext;
        mApis = Collections.unmodifiableList(new ArrayList<Api>(b.mApis));
        mCallbacks = new ArrayList<ConnectionCallbacks>(b.mCallbacks);
        mFailedListeners = new ArrayList<OnConnectionFailedListener>(b.mFailedListeners);
    }

    /** Starts connecting; onConnected follows on the main thread. */
    public void connect() {
        final int generation;
        synchronized (this) {
            if (mState != DISCONNECTED) {
                return;
            }
            mState = CONNECTING;
            generation = ++mGeneration;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean available = apisAvailable();
                synchronized (GoogleApiClient.this) {
                    if (mGeneration != generation || mState != CONNECTING) {
                        return;
                    }
                    mState = available ? CONNECTED : DISCONNECTED;
                }
                if (available) {
                    for (ConnectionCallbacks cb : new ArrayList<ConnectionCallbacks>(mCallbacks)) {
                        cb.onConnected(null);
                    }
                } else {
                    ConnectionResult result = new ConnectionResult(API_UNAVAILABLE);
                    for (OnConnectionFailedListener l
                            : new ArrayList<OnConnectionFailedListener>(mFailedListeners)) {
                        l.onConnectionFailed(result);
                    }
                }
            }
        });
    }

    private boolean apisAvailable() {
        for (Api api : mApis) {
            String service = api.getSystemService();
            if (service != null && mContext.getSystemService(service) == null) {
                return false;
            }
        }
        return true;
    }

    /** Drops the connection; location updates requested through it stop. */
    public synchronized void disconnect() {
        mState = DISCONNECTED;
        mGeneration++;
    }

    public synchronized boolean isConnected() {
        return mState == CONNECTED;
    }

    public synchronized boolean isConnecting() {
        return mState == CONNECTING;
    }

    /** The context the client was built with (used by the services it carries). */
    public Context getContext() {
        return mContext;
    }

    @Override
    public String toString() {
        return "GoogleApiClient{apis=" + mApis + "}";
    }
}
