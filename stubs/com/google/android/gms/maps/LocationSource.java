/*
 * Stand-in for Google Play services' LocationSource, written for this project (Robolectric has no
 * Play services).
 */
package com.google.android.gms.maps;

import android.location.Location;

/** Gives the map's my-location layer its positions while that layer is on. */
public interface LocationSource {

    /** What the map hands the source to receive positions. */
    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }

    void activate(OnLocationChangedListener listener);

    void deactivate();
}
