/*
 * Stand-in for Google Play services' CameraUpdateFactory, written for this project (Robolectric
 * has no Play services).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Makes camera moves. */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate((current, width, height, density) -> new CameraPosition(
                latLng, clampZoom(zoom), current.tilt, current.bearing));
    }

    /**
     * Centres the box and takes the largest zoom that fits it into the map less padding pixels on
     * each side.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        // This is applied before layout too, using the fallback size. The real two-argument bounds
        // move throws IllegalStateException until layout.
        return new CameraUpdate((current, width, height, density) -> {
            double west = CameraUpdate.x(bounds.southwest.longitude);
            double east = CameraUpdate.x(bounds.northeast.longitude);
            double north = CameraUpdate.y(bounds.northeast.latitude);
            double south = CameraUpdate.y(bounds.southwest.latitude);
            LatLng center = new LatLng(CameraUpdate.latitude((north + south) / 2.0),
                    (bounds.southwest.longitude + bounds.northeast.longitude) / 2.0);
            double room = Math.min(
                    Math.max(1, width - 2 * padding) / ((east - west) * CameraUpdate.worldSize(0, density)),
                    Math.max(1, height - 2 * padding) / ((south - north) * CameraUpdate.worldSize(0, density)));
            float zoom = clampZoom((float) (Math.log(room) / Math.log(2.0)));
            return new CameraPosition(center, zoom, current.tilt, current.bearing);
        });
    }

    private static float clampZoom(float zoom) {
        if (Float.isNaN(zoom)) {
            return CameraUpdate.MAX_ZOOM;
        }
        return Math.max(CameraUpdate.MIN_ZOOM, Math.min(CameraUpdate.MAX_ZOOM, zoom));
    }
}
