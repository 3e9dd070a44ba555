/*
 * Stand-in for Google Play services' BitmapDescriptorFactory, written for this project
 * (Robolectric has no Play services).
 */
package com.google.android.gms.maps.model;

/** Makes marker images. */
public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0.0f;
    public static final float HUE_GREEN = 120.0f;
    public static final float HUE_AZURE = 210.0f;

    private BitmapDescriptorFactory() {
    }

    /**
     * Works without MapsInitializer here; in Play services this throws until the maps library is
     * initialised.
     */
    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue, 0);
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(-1f, resourceId);
    }
}
