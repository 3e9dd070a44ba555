/*
 * Stand-in for Google Play services' LocationCallback, written for this project (Robolectric has
 * no Play services).
 */
package com.google.android.gms.location;

/** Receives results from the fused location provider. */
public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
