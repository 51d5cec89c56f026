/*
 * Stand-in for Amazon Mobile Analytics' InitializationException (an analytics service, not
 * served): thrown when a MobileAnalyticsManager cannot be set up.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

public class InitializationException extends Exception {

    private static final long serialVersionUID = 1L;

    public InitializationException(String message) {
        super(message);
    }
}
