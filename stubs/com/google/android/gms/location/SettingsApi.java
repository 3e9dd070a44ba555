/*
 * Stand-in for Google Play services' SettingsApi, written for this project (Robolectric has no
 * Play services).
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/** Checks the device's location settings; here they always satisfy the request. */
public class SettingsApi {

    SettingsApi() {
    }

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
            LocationSettingsRequest request) {
        return new PendingResult<>(
                new LocationSettingsResult(new Status(LocationSettingsStatusCodes.SUCCESS)));
    }
}
