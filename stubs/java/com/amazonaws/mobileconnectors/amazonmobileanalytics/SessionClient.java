/*
 * Stand-in for Amazon Mobile Analytics' session client (an analytics service, not served):
 * a session starts with the manager, pauses and resumes; a resume after a long pause starts
 * a new session.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import android.os.SystemClock;

import java.util.UUID;

public final class SessionClient {

    /** A pause longer than this ends the session. */
    private static final long SESSION_RESTART_DELAY_MS = 5000L;

    private String mSessionId;
    private boolean mPaused = false;
    private long mPausedAt = 0;

    SessionClient() {
        startNewSession();
    }

    public synchronized void pauseSession() {
        if (!mPaused) {
            mPaused = true;
            mPausedAt = SystemClock.elapsedRealtime();
        }
    }

    public synchronized void resumeSession() {
        if (!mPaused) {
            return;
        }
        mPaused = false;
        if (SystemClock.elapsedRealtime() - mPausedAt > SESSION_RESTART_DELAY_MS) {
            startNewSession();
        }
    }

    synchronized String sessionId() {
        return mSessionId;
    }

    private void startNewSession() {
        mSessionId = UUID.randomUUID().toString();
    }
}
