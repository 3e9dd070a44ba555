/*
 * Stand-in for Google Play services' AdListener, written for this project (Robolectric has no Play
 * services).
 */
package com.google.android.gms.ads;

/** Told about an ad view's ad. */
public abstract class AdListener {

    public void onAdLoaded() {
    }
}
