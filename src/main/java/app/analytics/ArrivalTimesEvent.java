/*
 * Counts reloads of one stop's "arrival_times" event and reports them as string parameters along
 * with the stop number. buildParams captures and zeroes both counters, and adds an event key only
 * when it is given one. trackRoute sends the event through the shared Analytics instance with a
 * supplier that calls buildParams with "map_tracking_instance" and adds the route. The counters
 * are therefore reset when that supplier runs.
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

public final class ArrivalTimesEvent extends TrackedEvent {
    public static final Companion Companion = new Companion(null);
    private int manualReloads;
    private int reloads;
    private final int stopNumber;

    public ArrivalTimesEvent(int stopNumber) {
        this.stopNumber = stopNumber;
    }

    private final Map<String, String> buildParams(String event) {
        String manualReloadsText = String.valueOf(this.manualReloads);
        String reloadsText = String.valueOf(this.reloads);
        this.manualReloads = 0;
        this.reloads = 0;
        // The map is mutable so that trackRoute's supplier can put the route key into it
        // afterwards.
        Map<String, String> params = MapsKt.mutableMapOf(TuplesKt.to("reloads", reloadsText), TuplesKt.to("manual_reloads", manualReloadsText), TuplesKt.to(AnalyticsKeys.countKey(), String.valueOf(this.stopNumber)));
        // A null event leaves the event key out of the map entirely.
        if (event != null) {
            params.put(AnalyticsKeys.eventKey(), event);
        }
        return params;
    }

    @Override // events.TrackedEvent
    public String eventName() {
        return "arrival_times";
    }

    /**
     * A manual reload counts in both totals. Two manual reloads and one recordReload report
     * reloads "3" and manual_reloads "2".
     */
    public final void recordManualReload() {
        recordReload();
        this.manualReloads++;
    }

    public final void recordReload() {
        this.reloads++;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultMarker) {
            this();
        }
    }

    public final void trackRoute(final String route) {
        Analytics.getInstance().trackEvent(eventName(), new Function0<Map<String, ? extends String>>() {
            @Override // kotlin.jvm.functions.Function0
            public final Map<String, String> invoke() {
                Map<String, String> buildParams = ArrivalTimesEvent.this.buildParams("map_tracking_instance");
                buildParams.put(AnalyticsKeys.routeKey(), route);
                return buildParams;
            }
        });
    }
}
