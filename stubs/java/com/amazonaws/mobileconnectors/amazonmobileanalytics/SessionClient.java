/*
 * Stand-in for Amazon Mobile Analytics' session client (an analytics service, not served):
 * pausing and resuming the session do nothing.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

public final class SessionClient {

    SessionClient() {
    }

    public void pauseSession() {
    }

    public void resumeSession() {
    }
}
