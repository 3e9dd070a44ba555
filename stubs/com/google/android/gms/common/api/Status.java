/*
 * Stand-in for Google Play services' Status, written for this project (Robolectric has no Play
 * services).
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.IntentSender;

/** The status code of an API call; code 0 is success. */
public final class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccess() {
        return statusCode == 0;
    }

    /** There is never a resolution to start here, so this does nothing. */
    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
    }
}
