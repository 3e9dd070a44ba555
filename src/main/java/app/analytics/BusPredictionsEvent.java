/*
 * Tracks the "bus_predictions" event for one stop: two refresh counters read through eventParams,
 * the stop number sent by track, and parse failures logged as errors. eventParams captures both
 * counters as text and then zeroes them. track's supplier sends only the stop number, so the
 * refresh counters are not among that event's parameters. reportParseError hands its text to
 * BusParserErrorSupplier for the shared Analytics error log.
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

public final class BusPredictionsEvent extends TrackedEvent {
    public static final Companion Companion = new Companion(null);
    private int automaticRefreshes;
    private int manualRefreshes;
    private final int stopNumber;

    public BusPredictionsEvent(int stopNumber) {
        this.stopNumber = stopNumber;
    }

    @Override // events.TrackedEvent
    public String eventName() {
        return "bus_predictions";
    }

    @Override // events.TrackedEvent
    public Map<String, String> eventParams() {
        String manualRefreshesText = String.valueOf(this.manualRefreshes);
        String automaticRefreshesText = String.valueOf(this.automaticRefreshes);
        this.manualRefreshes = 0;
        this.automaticRefreshes = 0;
        return MapsKt.mapOf(TuplesKt.to("manual_refreshes", manualRefreshesText), TuplesKt.to("automatic_refreshes", automaticRefreshesText));
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultMarker) {
            this();
        }
    }

    public final void reportParseError(Exception exc, String xml) {
        String exceptionText;
        // The assignment inside the condition calls toString only on a non-null exception. Either
        // a null exception or a null toString result falls back to "null".
        if (exc == null || (exceptionText = exc.toString()) == null) {
            exceptionText = "null";
        }
        String xmlText = xml == null ? "null" : xml;
        Analytics.getInstance().logError("bus_parser_exception", new BusParserErrorSupplier(exceptionText, xmlText));
    }

    @Override // events.TrackedEvent
    public void track() {
        Analytics.getInstance().trackEvent(eventName(), new Function0<Map<String, ? extends String>>() {
            @Override // kotlin.jvm.functions.Function0
            public final Map<String, String> invoke() {
                // The stop number is sent under stopNumberKey; no counter is read or reset here.
                return MapsKt.mapOf(TuplesKt.to(AnalyticsKeys.stopNumberKey(), String.valueOf(BusPredictionsEvent.this.stopNumber)));
            }
        });
    }
}
