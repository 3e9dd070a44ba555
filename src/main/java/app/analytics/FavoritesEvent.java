/*
 * Counts renames for the "favorites" event. Both eventParams and trackStopOpened capture the count
 * as text and zero it, so a rename is reported by whichever of the two runs first. trackStopOpened
 * passes the captured text and the stop number to RenameSupplier.
 */
package app.analytics;

import events.TrackedEvent;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import tracking.Analytics;

public final class FavoritesEvent extends TrackedEvent {
    public static final Companion Companion = new Companion(null);
    private int renames;

    @Override
    // events.TrackedEvent
    public String eventName() {
        return "favorites";
    }

    @Override
    // events.TrackedEvent
    public Map<String, String> eventParams() {
        String renamesText = String.valueOf(this.renames);
        this.renames = 0;
        return MapsKt.mapOf(TuplesKt.to("renames", renamesText));
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultMarker) {
            this();
        }
    }

    public final void trackStopOpened(final int stopNumber) {
        // The count is captured at call time rather than inside the supplier. A rename recorded
        // after this call is left for the next report.
        String renamesText = String.valueOf(this.renames);
        this.renames = 0;
        Analytics.getInstance().trackEvent(eventName(), new RenameSupplier(stopNumber, renamesText));
    }

    public final void recordRename() {
        this.renames++;
    }
}
