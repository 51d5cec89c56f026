/*
 * Stand-in for Amazon Mobile Analytics' InitializationException (an analytics service, not
 * served): what a MobileAnalyticsManager that cannot be set up throws.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

public class InitializationException extends Exception {
}
