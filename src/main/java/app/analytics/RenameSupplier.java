package app.analytics;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import tracking.AnalyticsKeys;

/**
 * Holds values captured by trackStopOpened. The event key is always the literal "arrival_times".
 */
final class RenameSupplier extends Lambda<Map<String, ? extends String>> implements Function0<Map<String, ? extends String>> {
    final int count;
    final String renamesText;

    public final Map<String, String> invoke() {
        // count is the number passed to trackStopOpened, and renames is the already-captured text.
        return MapsKt.mapOf(TuplesKt.to(AnalyticsKeys.eventKey(), "arrival_times"), TuplesKt.to(AnalyticsKeys.countKey(), String.valueOf(count)), TuplesKt.to("renames", renamesText));
    }

    RenameSupplier(int count, String renamesText) {
        super(0);
        this.count = count;
        this.renamesText = renamesText;
    }
}
