/*
 * Stand-in for the Google Maps add-on's GeoPoint (the Maps add-on is not served): a point in
 * microdegrees of latitude and longitude.
 */
package com.google.android.maps;

public final class GeoPoint {

    public GeoPoint(int latitudeE6, int longitudeE6) {
    }
}
