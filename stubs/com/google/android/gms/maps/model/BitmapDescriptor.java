/*
 * Stand-in for Google Play services' BitmapDescriptor, written for this project (Robolectric has
 * no Play services).
 */
package com.google.android.gms.maps.model;

/** A marker image: a coloured default marker (a hue) or a drawable resource. */
public final class BitmapDescriptor {
    private final float hue;
    private final int resourceId;

    BitmapDescriptor(float hue, int resourceId) {
        this.hue = hue;
        this.resourceId = resourceId;
    }

    /** The default marker's hue (0-360), or -1 for an image from a resource (stand-in only). */
    public float getHue() {
        return hue;
    }

    /** The drawable resource id, or 0 for a default marker (stand-in only). */
    public int getResourceId() {
        return resourceId;
    }
}
