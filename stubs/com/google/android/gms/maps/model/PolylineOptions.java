/*
 * Stand-in for Google Play services' PolylineOptions, written for this project (Robolectric has
 * no Play services).
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** The values a line is added with: points, colour (ARGB), width in pixels and z-index. */
public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    int color = 0xff000000;
    float width = 10.0f;
    float zIndex = 0.0f;

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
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
}
