/*
 * Stand-in for Google Play services' FusedLocationProviderApi, written for this project
 * (Robolectric has no Play services).
 */
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * The older fused location interface, through a GoogleApiClient. Backed like
 * FusedLocationProviderClient by the GPS provider; the client's disconnect ends its updates.
 */
public class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        return FusedLocationProviderClient.locationManager(client.getContext())
                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    /** Updates arrive on the calling thread's looper (the main one if it has none). */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            final LocationListener listener) {
        client.removeRegistration(listener);
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        LocationCallback callback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                listener.onLocationChanged(result.getLastLocation());
            }
        };
        final android.location.LocationListener adapter = FusedLocationProviderClient.startUpdates(
                client.getContext(), request, callback, looper);
        client.addRegistration(listener, () ->
                FusedLocationProviderClient.locationManager(client.getContext()).removeUpdates(adapter));
    }
}
