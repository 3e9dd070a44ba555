/*
 * Stand-in for Google Play services' CameraUpdate, written for this project (Robolectric has no
 * Play services).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A camera move, worked out from the camera and the map's size when it is applied. Also holds the
 * plain Mercator projection the stand-in map uses (x and y from 0 to 1 across the world).
 */
public final class CameraUpdate {

    interface Move {
        CameraPosition apply(CameraPosition current, int width, int height, float density);
    }

    static final float MIN_ZOOM = 2.0f;
    static final float MAX_ZOOM = 21.0f;

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }

    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0, Math.min(85.0, latitude))));
        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y))));
    }

    /** Pixels across the whole world at a zoom level (256 dp at zoom 0). */
    static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2.0, zoom);
    }
}
