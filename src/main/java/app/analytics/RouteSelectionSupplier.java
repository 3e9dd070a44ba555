/*
 * Builds, on demand, the parameters of a route selection: the event key mapped to
 * "map_tracking_instance" and the route key mapped to the route.
 */
package app.analytics;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import tracking.AnalyticsKeys;

final class RouteSelectionSupplier extends Lambda<Map<String, ? extends String>> implements Function0<Map<String, ? extends String>> {
    final String route;

    /**
     * The route is passed through as given, with no null replacement.
     */
    public final Map<String, String> invoke() {
        return MapsKt.mapOf(TuplesKt.to(AnalyticsKeys.eventKey(), "map_tracking_instance"), TuplesKt.to(AnalyticsKeys.routeKey(), route));
    }

    RouteSelectionSupplier(String route) {
        super(0);
        this.route = route;
    }
}
