/*
 * Names a SimpleEvent "map_tracking_instance" whose parameters report whether location permission
 * was set. trackBusPredictions sends under that same event name but with StopPredictionsSupplier's
 * parameters, an event key and a stop number, instead of the permission flag.
 */
package app.analytics;

import events.SimpleEvent;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import tracking.Analytics;

public final class StopStore extends SimpleEvent {
    public static final Companion Companion = new Companion(null);
    /**
     * Starts false, so eventParams reports "0" until setLocationPermitted(true) is called.
     */
    private boolean locationPermitted;

    @Override
    // events.SimpleEvent
    public String eventName() {
        return "map_tracking_instance";
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultMarker) {
            this();
        }
    }

    @Override
    // events.SimpleEvent
    public Map<String, String> eventParams() {
        // Encodes the flag as "1" or "0".
        return MapsKt.mapOf(TuplesKt.to("location_permission", this.locationPermitted ? "1" : "0"));
    }

    public final void setLocationPermitted(boolean locationPermitted) {
        this.locationPermitted = locationPermitted;
    }

    public final void trackBusPredictions(final int stopNumber) {
        Analytics.getInstance().trackEvent(eventName(), new StopPredictionsSupplier(stopNumber));
    }
}
