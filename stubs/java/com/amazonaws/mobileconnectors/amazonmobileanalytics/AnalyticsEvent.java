/*
 * Stand-in for Amazon Mobile Analytics' AnalyticsEvent (an analytics service, not served):
 * attributes are accepted and dropped.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

public final class AnalyticsEvent {

    AnalyticsEvent() {
    }

    public void addAttribute(String name, String value) {
    }

    public AnalyticsEvent withAttribute(String name, String value) {
        return this;
    }
}
