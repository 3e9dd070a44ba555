/*
 * Stand-in for Google Play services' UiSettings, written for this project (Robolectric has no Play
 * services).
 */
package com.google.android.gms.maps;

/** The map's user-interface switches. */
public final class UiSettings {
    private boolean mapToolbarEnabled = true;

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
