/*
 * Stand-in for Google Play services' InterstitialAdLoadCallback, written for this project
 * (Robolectric has no Play services).
 */
package com.google.android.gms.ads.interstitial;

/** Told when an interstitial ad has loaded. */
public abstract class InterstitialAdLoadCallback {

    public void onAdLoaded(InterstitialAd interstitialAd) {
    }
}
