/*
 * Stand-in for Google Play services' LocationListener, written for this project (Robolectric has
 * no Play services).
 */
package com.google.android.gms.location;

import android.location.Location;

/** Receives positions from the fused location provider. */
public interface LocationListener {
    void onLocationChanged(Location location);
}
