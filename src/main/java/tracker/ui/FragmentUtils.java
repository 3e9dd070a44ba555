package tracker.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.MapsInitializer;

/**
 * Contains utility methods for working with Android components of the UI layer from Fragments
 */
public class FragmentUtils {
    /**
     * Holds the result of the most recent initPlayServices call and is overwritten on each call.
     */
    private static boolean playServicesReady;
    /**
     * The density is read once per process. After that the context argument is ignored.
     */
    private static boolean densityKnown;
    private static float density;

    /**
     * Returns true if the given fragment is in an active state (added, and its host activity is not
     * finishing).
     */
    public static boolean isFragmentActive(Fragment fragment) {
        // getActivity() is checked for null before isFinishing() is called on it.
        return fragment.isAdded()
                && fragment.getActivity() != null
                && !fragment.getActivity().isFinishing();
    }

    /**
     * Checks Google Play services.  Shows an error dialog or finishes the activity if unavailable,
     * and optionally initializes maps if available.
     *
     * @return true if Google Play services are available
     */
    public static boolean initPlayServices(Activity activity, boolean alsoInitializeMaps) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();

        // first, let's make sure all the right versions are installed for the device

        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(resultCode)) {
                Dialog dialog =
                        googleApiAvailability.getErrorDialog(activity, resultCode, 9000);
                dialog.show();
            } else {
                // An error the user cannot resolve closes the activity, and the caller still gets
                // false.
                activity.finish();
            }

            playServicesReady = false;
        } else { // google play services are available
            if (alsoInitializeMaps) {
                try {
                    // A failure to initialize maps is swallowed, and the method still reports
                    // services as ready.
                    MapsInitializer.initialize(activity);
                } catch (Exception e) {
                }
            }

            playServicesReady = true;
        }

        return playServicesReady;
    }

    /**
     * Get display density for scaling calculations
     *
     * @return the display density
     */
    public static float getDisplayDensity(Context context) {
        if (densityKnown) {
            return density;
        }

        densityKnown = true;
        density = context.getResources().getDisplayMetrics().density;

        return density;
    }

    /**
     * location must be non-null. A null currentBestLocation always yields true.
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // Times are in milliseconds, so 2 * 60 * 1000 = 120000 ms. A delta of 150000 wins
        // outright, and -150000 loses outright.
        boolean isSignificantlyNewer = timeDelta > 2 * 60 * 1000;
        boolean isSignificantlyOlder = timeDelta < -2 * 60 * 1000;
        boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location, use the new location
        if (isSignificantlyNewer) {
            return true;
            // If the new location is more than two minutes older, it is rejected
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;

        // Determine if a new location is better
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && location.distanceTo(currentBestLocation) > 30) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true if the user's phone can access the network.
     */
    public static boolean isNetworkAvailable(Context context) {
        // Any exception while querying connectivity leaves the result false.
        boolean isConnected = false;

        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo thisNetwork =
                    connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;

            isConnected = thisNetwork != null && thisNetwork.isConnected();
        } catch (Exception e) {
        }

        return isConnected;
    }

    public static boolean isIntentResolvable(Activity activity, Intent intent) {
        PackageManager packageManager = activity.getPackageManager();
        // True when at least one installed activity can handle the intent.
        return intent.resolveActivity(packageManager) != null;
    }

    /**
     * Checks Google Play services and initializes Google Maps.
     */
    public static boolean initMapsAndPlayServices(Activity activity) {
        return initPlayServices(activity, true);
    }
}
