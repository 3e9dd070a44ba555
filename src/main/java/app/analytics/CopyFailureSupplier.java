/*
 * Builds, on demand, a single-entry map keyed "stack" for an update copy failure error.
 */
package app.analytics;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class CopyFailureSupplier extends Lambda<Map<String, ? extends String>> implements Function0<Map<String, ? extends String>> {
    final String stack;

    public final Map<String, String> invoke() {
        return MapsKt.mapOf(TuplesKt.to("stack", stack));
    }

    /**
     * UpdateLogger passes the exception's toString text here.
     */
    CopyFailureSupplier(String stack) {
        super(0);
        this.stack = stack;
    }
}
