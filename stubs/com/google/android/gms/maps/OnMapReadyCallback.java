/*
 * Stand-in for Google Play services' OnMapReadyCallback, written for this project (Robolectric has
 * no Play services).
 */
package com.google.android.gms.maps;

/** Receives the map of a MapView once it can be used. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
