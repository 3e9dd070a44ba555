/*
 * Stand-in for Google Play services' AdRequest, written for this project (Robolectric has no Play
 * services).
 */
package com.google.android.gms.ads;

/** A request for an ad. */
public class AdRequest {

    protected AdRequest(Builder builder) {
    }

    /** Builds a request. */
    public static class Builder {

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
