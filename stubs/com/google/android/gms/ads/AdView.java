/*
 * Stand-in for Google Play services' AdView, written for this project (Robolectric has no Play
 * services).
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A banner ad view. Serves no ads: loadAd shows a plain "Ad" placeholder and reports onAdLoaded
 * to the listener in a later main-thread message.
 */
public class AdView extends TextView {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.DKGRAY);
        setBackgroundColor(Color.LTGRAY);
        handler.post(() -> {
            if (adListener != null) {
                adListener.onAdLoaded();
            }
        });
    }

    /**
     * Does nothing here; the real view pauses its ad refresh.
     */
    public void pause() {
    }

    public void resume() {
    }

    /** No more events after this. */
    public void destroy() {
        adListener = null;
    }
}
