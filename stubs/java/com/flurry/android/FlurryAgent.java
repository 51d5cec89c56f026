/*
 * Stand-in for Flurry's analytics agent (an analytics service; the served SDK lacks init,
 * setLocationCriteria and setLogEnabled that the code calls): nothing is sent anywhere.
 * Sessions and events are recorded in memory (session count, names of logged events, open
 * timed events) and, when logging is on, written to the platform log.
 */
package com.flurry.android;

import android.content.Context;
import android.location.Criteria;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";
    private static final long DEFAULT_CONTINUE_SESSION_MS = 10000L;
    private static final int MAX_RECORDED_EVENTS = 1000;

    private static String sApiKey = null;
    private static boolean sLogEnabled = false;
    private static int sLogLevel = Log.WARN;
    private static long sContinueSessionMillis = DEFAULT_CONTINUE_SESSION_MS;
    private static Criteria sLocationCriteria = null;

    /** Contexts that started a session and have not ended it. */
    private static int sOpenSessionContexts = 0;
    /** Sessions begun since start-up (a restart within the continue window is the same one). */
    private static int sSessionCount = 0;
    private static long sLastSessionEnd = -1;

    private static final List<String> sEvents = new ArrayList<String>();
    /** Timed events still running: name to start time (elapsed ms). */
    private static final Map<String, Long> sTimedEvents = new HashMap<String, Long>();

    private FlurryAgent() {
    }

    /** Configuration chain ending in {@link #build(Context, String)}. */
    public static final class Builder {
        private boolean mLogEnabled = false;
        private int mLogLevel = Log.WARN;
        private long mContinueSessionMillis = DEFAULT_CONTINUE_SESSION_MS;

        public Builder() {
        }

        public Builder withLogEnabled(boolean enabled) {
            mLogEnabled = enabled;
            return this;
        }

        public Builder withLogLevel(int level) {
            mLogLevel = level;
            return this;
        }

        public Builder withContinueSessionMillis(long millis) {
            mContinueSessionMillis = millis;
            return this;
        }

        /** Crash capture is not offered: there is no service to report to. */
        public Builder withCaptureUncaughtExceptions(boolean capture) {
            return this;
        }

        /** Pulse (server-side forwarding) is not offered: there is no server. */
        public Builder withPulseEnabled(boolean enabled) {
            return this;
        }

        public void build(Context context, String apiKey) {
            synchronized (FlurryAgent.class) {
                sLogEnabled = mLogEnabled;
                sLogLevel = mLogLevel;
                sContinueSessionMillis = mContinueSessionMillis;
            }
            init(context, apiKey);
        }
    }

    /** Starts the agent for the app with the given key; events before this are dropped. */
    public static synchronized void init(Context context, String apiKey) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        if (apiKey == null || apiKey.trim().length() == 0) {
            throw new IllegalArgumentException("API key not specified");
        }
        sApiKey = apiKey.trim();
        log(Log.INFO, "init with key " + sApiKey);
    }

    public static synchronized void setLogEnabled(boolean enabled) {
        sLogEnabled = enabled;
    }

    /** Criteria for the locations attached to sessions (none is attached here). */
    public static synchronized void setLocationCriteria(Criteria criteria) {
        sLocationCriteria = criteria;
    }

    public static synchronized void onStartSession(Context context) {
        if (!initialized("onStartSession")) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (sOpenSessionContexts == 0) {
            if (sSessionCount == 0 || sLastSessionEnd < 0
                    || now - sLastSessionEnd > sContinueSessionMillis) {
                sSessionCount++;
                sTimedEvents.clear();
                log(Log.INFO, "session " + sSessionCount + " started");
            } else {
                log(Log.INFO, "session " + sSessionCount + " continued");
            }
        }
        sOpenSessionContexts++;
    }

    public static synchronized void onEndSession(Context context) {
        if (!initialized("onEndSession") || sOpenSessionContexts == 0) {
            return;
        }
        sOpenSessionContexts--;
        if (sOpenSessionContexts == 0) {
            sLastSessionEnd = SystemClock.elapsedRealtime();
            log(Log.INFO, "session " + sSessionCount + " paused");
        }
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

    public static synchronized void logEvent(String eventName, Map<String, String> parameters,
                                             boolean timed) {
        if (eventName == null || !initialized("logEvent " + eventName)) {
            return;
        }
        record(eventName);
        if (timed) {
            sTimedEvents.put(eventName, SystemClock.elapsedRealtime());
        }
        log(Log.DEBUG, "event " + eventName + (timed ? " (timed)" : "")
                + (parameters != null && !parameters.isEmpty() ? " " + parameters : ""));
    }

    public static void endTimedEvent(String eventName) {
        endTimedEvent(eventName, null);
    }

    /** Ends a timed event; the parameters given here are added to it. */
    public static synchronized void endTimedEvent(String eventName,
                                                  Map<String, String> parameters) {
        if (eventName == null || !initialized("endTimedEvent " + eventName)) {
            return;
        }
        Long start = sTimedEvents.remove(eventName);
        if (start == null) {
            log(Log.DEBUG, "endTimedEvent " + eventName + ": no such timed event running");
            return;
        }
        long duration = SystemClock.elapsedRealtime() - start;
        log(Log.DEBUG, "event " + eventName + " ended after " + duration + " ms"
                + (parameters != null && !parameters.isEmpty() ? " " + parameters : ""));
    }

    private static void record(String eventName) {
        if (sEvents.size() >= MAX_RECORDED_EVENTS) {
            sEvents.remove(0);
        }
        sEvents.add(eventName);
    }

    private static boolean initialized(String what) {
        if (sApiKey == null) {
            log(Log.WARN, what + " ignored: FlurryAgent.init has not been called");
            return false;
        }
        return true;
    }

    private static void log(int level, String message) {
        if (sLogEnabled && level >= sLogLevel) {
            Log.println(level, TAG, message);
        }
    }
}
