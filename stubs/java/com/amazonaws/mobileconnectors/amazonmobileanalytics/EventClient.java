/*
 * Stand-in for Amazon Mobile Analytics' event client (an analytics service, not served):
 * events are made and dropped, as there is no service to send them to.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

public final class EventClient {

    EventClient() {
    }

    public AnalyticsEvent createEvent(String eventType) {
        return new AnalyticsEvent();
    }

    public void recordEvent(AnalyticsEvent event) {
    }

    public void submitEvents() {
    }
}
