/*
 * Builds, on demand, a bus predictions map: the event key mapped to "bus_predictions" and the stop
 * number under stopNumberKey.
 */
package app.analytics;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import tracking.AnalyticsKeys;

final class StopPredictionsSupplier extends Lambda<Map<String, ? extends String>> implements Function0<Map<String, ? extends String>> {
    final int stopNumber;

    public final Map<String, String> invoke() {
        return MapsKt.mapOf(TuplesKt.to(AnalyticsKeys.eventKey(), "bus_predictions"), TuplesKt.to(AnalyticsKeys.stopNumberKey(), String.valueOf(stopNumber)));
    }

    /**
     * StopStore.trackBusPredictions supplies the stop number, which is turned into text only when
     * invoke runs.
     */
    StopPredictionsSupplier(int stopNumber) {
        super(0);
        this.stopNumber = stopNumber;
    }
}
