/*
 * Stand-in for the Google Maps add-on's OverlayItem (the Maps add-on is not served): a point
 * with a title and a snippet.
 */
package com.google.android.maps;

public final class OverlayItem {

    public OverlayItem(GeoPoint point, String title, String snippet) {
    }
}
