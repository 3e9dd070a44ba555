/*
 * Stand-in for Google Play services' Api, written for this project (Robolectric has no Play
 * services).
 */
package com.google.android.gms.common.api;

/** Names an API a GoogleApiClient is built with. */
public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
