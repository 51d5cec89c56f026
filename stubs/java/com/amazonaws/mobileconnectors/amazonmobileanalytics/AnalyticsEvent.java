/*
 * Stand-in for Amazon Mobile Analytics' AnalyticsEvent (an analytics service, not served):
 * an event type, the time it was made, the session it belongs to and string attributes.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.LinkedHashMap;
import java.util.Map;

public final class AnalyticsEvent {

    /** Limits the service puts on attributes. */
    private static final int MAX_ATTRIBUTES = 40;
    private static final int MAX_NAME_LENGTH = 50;
    private static final int MAX_VALUE_LENGTH = 1000;

    private final String mEventType;
    private final long mTimestamp;
    private final String mSessionId;
    private final Map<String, String> mAttributes = new LinkedHashMap<String, String>();

    AnalyticsEvent(String eventType, long timestamp, String sessionId) {
        mEventType = eventType;
        mTimestamp = timestamp;
        mSessionId = sessionId;
    }

    /** Sets an attribute; a null value removes it. Beyond the service's limits it is dropped. */
    public synchronized void addAttribute(String name, String value) {
        if (name == null) {
            return;
        }
        if (value == null) {
            mAttributes.remove(name);
            return;
        }
        if (name.length() > MAX_NAME_LENGTH) {
            name = name.substring(0, MAX_NAME_LENGTH);
        }
        if (value.length() > MAX_VALUE_LENGTH) {
            value = value.substring(0, MAX_VALUE_LENGTH);
        }
        if (mAttributes.size() >= MAX_ATTRIBUTES && !mAttributes.containsKey(name)) {
            return;
        }
        mAttributes.put(name, value);
    }

    public AnalyticsEvent withAttribute(String name, String value) {
        addAttribute(name, value);
        return this;
    }

    synchronized AnalyticsEvent copy() {
        AnalyticsEvent c = new AnalyticsEvent(mEventType, mTimestamp, mSessionId);
        c.mAttributes.putAll(mAttributes);
        return c;
    }

    @Override
    public synchronized String toString() {
        return "AnalyticsEvent{type=" + mEventType + ", timestamp=" + mTimestamp
                + ", session=" + mSessionId + ", attributes=" + mAttributes + "}";
    }
}
