/*
 * Stand-in for Google Play services' FusedLocationProviderClient, written for this project
 * (Robolectric has no Play services).
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The fused location provider, backed by the platform LocationManager's GPS provider: the last
 * position is its last known location, and updates are its updates. A run or test feeds positions
 * the Android way (e.g. Robolectric's ShadowLocationManager on the application context's
 * LocationManager).
 */
public class FusedLocationProviderClient {
    private final Context context;
    private final Map<LocationCallback, android.location.LocationListener> registrations =
            new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext();
    }

    static LocationManager locationManager(Context context) {
        return (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Registers with the GPS provider; each position reaches the callback as a one-location
     * result on the looper's thread. Returns the platform listener, to unregister with.
     */
    static android.location.LocationListener startUpdates(Context context,
            LocationRequest request, final LocationCallback callback, Looper looper) {
        android.location.LocationListener adapter = location ->
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        // Only the GPS provider is asked, and only the interval is passed on. The real client
        // fuses all providers and honours the priority.
        locationManager(context).requestLocationUpdates(LocationManager.GPS_PROVIDER,
                request.getIntervalMillis(), 0f, adapter, looper);
        return adapter;
    }

    /** The GPS provider's last known position (null if none), delivered to listeners. */
    public Task<Location> getLastLocation() {
        return Task.completed(locationManager(context)
                .getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback,
            Looper looper) {
        removeLocationUpdates(callback);
        registrations.put(callback, startUpdates(context, request, callback, looper));
        return Task.completed(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        android.location.LocationListener adapter = registrations.remove(callback);
        if (adapter != null) {
            locationManager(context).removeUpdates(adapter);
        }
        return Task.completed(null);
    }
}
