/*
 * Stand-in for Google Play services' ConnectionResult, written for this project (Robolectric has
 * no Play services).
 */
package com.google.android.gms.common;

/** Result codes of Google Play services. */
public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
