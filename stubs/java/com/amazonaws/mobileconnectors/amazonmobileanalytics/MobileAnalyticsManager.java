/*
 * Stand-in for Amazon Mobile Analytics' MobileAnalyticsManager (an analytics service, not
 * served): one manager per app id, holding a session client and an event client that
 * record in memory.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class MobileAnalyticsManager {

    private static final Map<String, MobileAnalyticsManager> sInstances =
            new HashMap<String, MobileAnalyticsManager>();

    private final SessionClient mSessionClient;
    private final EventClient mEventClient;

    private MobileAnalyticsManager() {
        mSessionClient = new SessionClient();
        mEventClient = new EventClient(mSessionClient);
    }

    /**
     * The manager for {@code appId}, made on first use.
     *
     * @throws InitializationException if the context, app id or identity pool id is missing
     */
    public static MobileAnalyticsManager getOrCreateInstance(Context context, String appId,
                                                             String identityPoolId)
            throws InitializationException {
        if (context == null) {
            throw new InitializationException("context is null");
        }
        if (appId == null || appId.length() == 0) {
            throw new InitializationException("app id is missing");
        }
        if (identityPoolId == null || identityPoolId.length() == 0) {
            throw new InitializationException("identity pool id is missing");
        }
        synchronized (sInstances) {
            MobileAnalyticsManager m = sInstances.get(appId);
            if (m == null) {
                m = new MobileAnalyticsManager();
                sInstances.put(appId, m);
            }
            return m;
        }
    }

    public SessionClient getSessionClient() {
        return mSessionClient;
    }

    public EventClient getEventClient() {
        return mEventClient;
    }
}
