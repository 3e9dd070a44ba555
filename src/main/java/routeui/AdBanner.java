/*
 * Loads a banner into the layout's routePickerAdView when ads are enabled, and reveals it only
 * after an ad arrives. A missing parent, disabled ads, a missing view or a view that is not an
 * AdView ends the call quietly.
 */
package routeui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import ads.AdRequestFactory;
import com.brimenex.mctstracker.BusTrackerApp;
import com.brimenex.mctstracker.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

public class AdBanner {
    public static void loadBannerAd(final View parentView, Activity activity) {
        if(parentView == null) return;

        if(!BusTrackerApp.adsEnabled())
            return;

        final AdView adView;
        try {
            adView = (AdView) parentView.findViewById(R.id.routePickerAdView);
            if(adView == null)
                return;

        } catch (Exception e)
        {
            return;
        }

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                // someone already made the ad visibile, we can ignore any further events
                if(adView.getVisibility() == View.VISIBLE)
                    return;

                ViewGroup.LayoutParams params =
                        adView.getLayoutParams();
                if(params == null)
                    return;

                // Setting the height to WRAP_CONTENT before making it visible lets the banner take
                // the loaded ad's size; once visible, later load events leave it alone.
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                adView.setLayoutParams(params);
                adView.setVisibility(View.VISIBLE);
            }
        });

        adView.loadAd(AdRequestFactory.newBuilder(activity).build());
    }
}
