/*
 * Stand-in for Amazon Mobile Analytics' MobileAnalyticsManager (an analytics service, not
 * served): a session client and an event client that record nothing.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import android.content.Context;

public final class MobileAnalyticsManager {

    private final SessionClient mSessionClient = new SessionClient();
    private final EventClient mEventClient = new EventClient();

    private MobileAnalyticsManager() {
    }

    public static MobileAnalyticsManager getOrCreateInstance(Context context, String appId,
                                                             String identityPoolId)
            throws InitializationException {
        return new MobileAnalyticsManager();
    }

    public SessionClient getSessionClient() {
        return mSessionClient;
    }

    public EventClient getEventClient() {
        return mEventClient;
    }
}
