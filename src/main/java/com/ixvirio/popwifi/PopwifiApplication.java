package com.ixvirio.popwifi;

import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.flurry.android.FlurryAgent;

/**
 * Extension of the default Android application that sets up the Flurry agent for the app.
 */
public class PopwifiApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();

        // Uncaught exceptions are not captured. Returning within 5000 ms of leaving continues the
        // same session.
        new FlurryAgent.Builder()
            .withLogEnabled(true)
            .withLogLevel(Log.INFO)
            .withContinueSessionMillis(5000)
            .withCaptureUncaughtExceptions(false)
            .withPulseEnabled(true)
            .build(this, "YOUR_FLURRY_API_KEY");
    }
}
