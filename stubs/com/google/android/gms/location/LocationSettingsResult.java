/*
 * Stand-in for Google Play services' LocationSettingsResult, written for this project
 * (Robolectric has no Play services).
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Status;

/** The outcome of a location settings check. */
public final class LocationSettingsResult {
    private final Status status;

    LocationSettingsResult(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
