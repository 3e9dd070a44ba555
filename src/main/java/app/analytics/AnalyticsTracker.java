/*
 * Reports filter, list-toggle and data-set-reload counts for the "nearby" event as string
 * parameters. eventParams captures all three counters as text and then zeroes them, so each read
 * covers only what happened since the previous read. trackArrivalTimes sends the event through the
 * shared Analytics instance with a supplier built on eventParams. The counters are therefore read
 * and reset when that supplier is invoked, not when trackArrivalTimes is called.
 */
package app.analytics;

import events.TrackedEvent;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;

import tracking.Analytics;
import tracking.AnalyticsKeys;

public final class AnalyticsTracker extends TrackedEvent {
    public static final Companion Companion = new Companion(null);
    private int dataSetReloads;
    private int listToggles;
    private int timesFiltered;

    @Override // events.TrackedEvent
    public String eventName() {
        return "nearby";
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultMarker) {
            this();
        }
    }

    @Override // events.TrackedEvent
    public Map<String, String> eventParams() {
        String listTogglesText = String.valueOf(this.listToggles);
        String dataSetReloadsText = String.valueOf(this.dataSetReloads);
        String timesFilteredText = String.valueOf(this.timesFiltered);
        // The reset runs after the text is captured. For example, three recordFilter calls report
        // "3" once and "0" on the next read.
        this.listToggles = 0;
        this.dataSetReloads = 0;
        this.timesFiltered = 0;
        return MapsKt.mapOf(TuplesKt.to("list_toggles", listTogglesText), TuplesKt.to("data_set_reloads", dataSetReloadsText), TuplesKt.to("times_filtered", timesFilteredText));
    }

    public final void recordFilter() {
        this.timesFiltered++;
    }

    public final void trackArrivalTimes(final int stopId) {
        Analytics.getInstance().trackEvent(eventName(), new Function0<Map<String, ? extends String>>() {
            @Override // kotlin.jvm.functions.Function0
            public final Map<String, String> invoke() {
                // Each MapsKt.plus returns a new map with the pair added, replacing any entry with
                // the same key. The event key maps to "arrival_times" and the count key to the
                // stop id.
                return MapsKt.plus(MapsKt.plus(AnalyticsTracker.this.eventParams(), TuplesKt.to(AnalyticsKeys.eventKey(), "arrival_times")), TuplesKt.to(AnalyticsKeys.countKey(), String.valueOf(stopId)));
            }
        });
    }
}
