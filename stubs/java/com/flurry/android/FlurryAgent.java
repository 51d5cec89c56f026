/*
 * Stand-in for Flurry's analytics agent (an analytics service; the served SDK lacks init,
 * setLocationCriteria and setLogEnabled that the code calls): nothing is sent anywhere;
 * init, sessions and events are written to the platform log.
 */
package com.flurry.android;

import android.content.Context;
import android.location.Criteria;
import android.util.Log;

import java.util.Map;

/**
 * Writes init, session start and end, and each event to the platform log under one tag, unlike the
 * Flurry SDK, which sends them to its servers.
 */
public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    /** Configuration chain ending in {@link #build(Context, String)}; only the key is used. */
    public static final class Builder {

        /**
         * The builder ignores these options, unlike Flurry's builder, which applies them; build
         * only calls init.
         */
        public Builder withLogEnabled(boolean enabled) {
            return this;
        }

        public Builder withLogLevel(int level) {
            return this;
        }

        public Builder withContinueSessionMillis(long millis) {
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean capture) {
            return this;
        }

        public Builder withPulseEnabled(boolean enabled) {
            return this;
        }

        public void build(Context context, String apiKey) {
            init(context, apiKey);
        }
    }

    public static void init(Context context, String apiKey) {
        Log.i(TAG, "init with key " + apiKey);
    }

    public static void setLogEnabled(boolean enabled) {
    }

    public static void setLocationCriteria(Criteria criteria) {
    }

    public static void onStartSession(Context context) {
        Log.i(TAG, "session started");
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "session ended");
    }

    public static void logEvent(String eventName) {
        logEvent(eventName, null, false);
    }

    public static void logEvent(String eventName, boolean timed) {
        logEvent(eventName, null, timed);
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {
        logEvent(eventName, parameters, false);
    }

    public static void logEvent(String eventName, Map<String, String> parameters,
                                boolean timed) {
        Log.d(TAG, "event " + eventName + (timed ? " (timed)" : "")
                + (parameters != null ? " " + parameters : ""));
    }

    public static void endTimedEvent(String eventName) {
        endTimedEvent(eventName, null);
    }

    public static void endTimedEvent(String eventName, Map<String, String> parameters) {
        Log.d(TAG, "event " + eventName + " ended" + (parameters != null ? " " + parameters : ""));
    }
}
