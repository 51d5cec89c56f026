/*
 * Stand-in for the Google Maps add-on's OverlayItem (the Maps add-on is not served): a point
 * with a title and a snippet.
 */
package com.google.android.maps;

public final class OverlayItem {

    private final GeoPoint mPoint;
    private final String mTitle;
    private final String mSnippet;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        mPoint = point;
        mTitle = title;
        mSnippet = snippet;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof OverlayItem)) {
            return false;
        }
        OverlayItem i = (OverlayItem) o;
        return eq(mPoint, i.mPoint) && eq(mTitle, i.mTitle) && eq(mSnippet, i.mSnippet);
    }

    @Override
    public int hashCode() {
        int h = mPoint != null ? mPoint.hashCode() : 0;
        h = 31 * h + (mTitle != null ? mTitle.hashCode() : 0);
        return 31 * h + (mSnippet != null ? mSnippet.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "OverlayItem{" + mPoint + ", " + mTitle + ", " + mSnippet + "}";
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
