package ads;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

/**
 * Makes the ad requests of the app's banners and interstitials.
 */
public final class AdRequestFactory {
    private AdRequestFactory() {
    }

    public static AdRequest.Builder newBuilder(Context context) {
        return new AdRequest.Builder();
    }
}
