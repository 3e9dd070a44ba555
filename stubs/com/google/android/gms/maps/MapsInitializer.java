/*
 * Stand-in for Google Play services' MapsInitializer, written for this project (Robolectric has no
 * Play services).
 */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

/** Nothing needs setting up here; answers that all is well. */
public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
