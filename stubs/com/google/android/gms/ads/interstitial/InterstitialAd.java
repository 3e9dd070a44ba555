/*
 * Stand-in for Google Play services' InterstitialAd, written for this project (Robolectric has no
 * Play services).
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

/** A full-screen ad. Here it is a plain dialog saying "Ad" that the user closes. */
public class InterstitialAd {
    private InterstitialAd() {
    }

    /** Reports a loaded ad to the callback in a later main-thread message. */
    public static void load(Context context, String adUnitId, AdRequest request,
            final InterstitialAdLoadCallback callback) {
        // Always loads here; a real load can fail instead.
        new Handler(Looper.getMainLooper()).post(
                () -> callback.onAdLoaded(new InterstitialAd()));
    }

    public void show(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Ad")
                .setMessage("Ad")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
