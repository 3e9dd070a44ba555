/*
 * Stand-in for Google Play services' Priority, written for this project (Robolectric has no Play
 * services).
 */
package com.google.android.gms.location;

/** Accuracy wishes of a location request (all served by the GPS provider here). */
public final class Priority {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private Priority() {
    }
}
