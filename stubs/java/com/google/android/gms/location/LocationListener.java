/*
 * Stand-in for Google Play services' fused-location LocationListener (the real client needs
 * the Google Play services app on the device): receives the locations the platform
 * LocationManager reports.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
