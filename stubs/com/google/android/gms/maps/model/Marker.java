/*
 * Stand-in for Google Play services' Marker, written for this project (Robolectric has no Play
 * services).
 */
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A marker on a map. It starts from its options' values and keeps later changes. At most one
 * marker of a map shows its info window.
 */
public final class Marker {
    private final List<Marker> mapMarkers;
    private final Runnable onChange;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private float alpha;
    private boolean visible;
    private float anchorU = 0.5f;
    private float anchorV = 1.0f;
    private boolean infoWindowShown;

    /**
     * @param mapMarkers the markers of the map this one is added to (it adds itself)
     * @param onChange run after every change, to redraw the map
     */
    public Marker(MarkerOptions options, List<Marker> mapMarkers, Runnable onChange) {
        this.mapMarkers = mapMarkers;
        this.onChange = onChange;
        // Draggable, rotation and info-window anchor in the options are dropped; a Play services
        // marker keeps them.
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
        alpha = options.alpha;
        visible = options.visible;
        mapMarkers.add(this);
        onChange.run();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /** The marker image, null for the default red marker (stand-in only). */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
        onChange.run();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        onChange.run();
    }

    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        onChange.run();
    }

    /**
     * Shows even when the marker is hidden; Play services shows it only if the marker is visible.
     */
    public void showInfoWindow() {
        for (Marker other : mapMarkers) {
            other.infoWindowShown = false;
        }
        infoWindowShown = true;
        onChange.run();
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        onChange.run();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        infoWindowShown = false;
        mapMarkers.remove(this);
        onChange.run();
    }
}
