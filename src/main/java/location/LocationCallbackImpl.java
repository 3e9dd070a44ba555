package location;

import android.location.Location;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationResult;

/**
 * Passes the fused location provider's fixes on to a LocationListener: the newest fix of each
 * LocationResult, or each fix given to it directly when it is itself registered as a listener.
 */
public class LocationCallbackImpl extends LocationCallback implements LocationListener {

    private final LocationListener listener;

    public LocationCallbackImpl(LocationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onLocationResult(LocationResult result) {
        // Only the newest fix of the result is passed on. Older fixes delivered in the same batch
        // are dropped.
        listener.onLocationChanged(result.getLastLocation());
    }

    @Override
    public void onLocationChanged(Location location) {
        listener.onLocationChanged(location);
    }
}
