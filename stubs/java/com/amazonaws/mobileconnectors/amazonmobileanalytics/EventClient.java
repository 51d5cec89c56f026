/*
 * Stand-in for Amazon Mobile Analytics' event client (an analytics service, not served):
 * recorded events are kept in memory; submitEvents moves them to the (bounded) list of
 * submitted events, as there is no service to send them to.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.ArrayList;
import java.util.List;

public final class EventClient {

    private static final int MAX_KEPT = 1000;

    private final SessionClient mSessionClient;
    private final List<AnalyticsEvent> mPending = new ArrayList<AnalyticsEvent>();
    private final List<AnalyticsEvent> mSubmitted = new ArrayList<AnalyticsEvent>();

    EventClient(SessionClient sessionClient) {
        mSessionClient = sessionClient;
    }

    /** A new event of the given type in the current session. */
    public AnalyticsEvent createEvent(String eventType) {
        if (eventType == null || eventType.length() == 0) {
            throw new IllegalArgumentException("event type is required");
        }
        return new AnalyticsEvent(eventType, System.currentTimeMillis(),
                mSessionClient.sessionId());
    }

    /** Keeps a copy of the event (later changes to it are not recorded) until submitEvents. */
    public synchronized void recordEvent(AnalyticsEvent event) {
        if (event == null) {
            return;
        }
        if (mPending.size() >= MAX_KEPT) {
            mPending.remove(0);
        }
        mPending.add(event.copy());
    }

    public synchronized void submitEvents() {
        mSubmitted.addAll(mPending);
        mPending.clear();
        while (mSubmitted.size() > MAX_KEPT) {
            mSubmitted.remove(0);
        }
    }
}
