package events;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;

import tracking.Analytics;
import tracking.AnalyticsKeys;

/**
 * A timed screen event whose screen opens arrival times for a stop.
 */
public abstract class SimpleEvent extends TrackedEvent {
    /**
     * Reports that arrival times were opened for the given stop, under this event's name with its
     * eventParams().
     */
    public final void trackStopSelected(final int stopNumber) {
        // The stop number is sent as text under the count key.
        Analytics.getInstance().trackEvent(eventName(), new Function0<Map<String, ? extends String>>() {
            @Override // kotlin.jvm.functions.Function0
            public final Map<String, String> invoke() {
                // A pair added later replaces an equal key, so the event and count keys override
                // any in eventParams.
                return MapsKt.plus(MapsKt.plus(SimpleEvent.this.eventParams(), TuplesKt.to(AnalyticsKeys.eventKey(), "arrival_times")), TuplesKt.to(AnalyticsKeys.countKey(), String.valueOf(stopNumber)));
            }
        });
    }
}
