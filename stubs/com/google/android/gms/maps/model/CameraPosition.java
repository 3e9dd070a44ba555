/*
 * Stand-in for Google Play services' CameraPosition, written for this project (Robolectric has no
 * Play services).
 */
package com.google.android.gms.maps.model;

/** Where the map camera looks: target point, zoom level, tilt and bearing in degrees. */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    /**
     * Unchecked here; Play services rejects a null target or a tilt outside 0 to 90.
     */
    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }
}
