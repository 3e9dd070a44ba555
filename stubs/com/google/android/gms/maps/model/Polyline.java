/*
 * Stand-in for Google Play services' Polyline, written for this project (Robolectric has no Play
 * services).
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line on a map, with its options' values. */
public final class Polyline {
    private final List<LatLng> points;
    private final int color;
    private final float width;
    private final float zIndex;

    public Polyline(PolylineOptions options) {
        points = new ArrayList<>(options.points);
        color = options.color;
        width = options.width;
        zIndex = options.zIndex;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public float getZIndex() {
        return zIndex;
    }
}
