package routedata;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class RouteRequest {
    private final String name;
    private final String label;
    private final RouteInfo route;

    public RouteRequest(String name, String label, RouteInfo route) {
        this.name = name;
        this.label = label;
        this.route = route;
    }

    /**
     * Bit 2 forces label to null and bit 4 forces route to null; mask 6 keeps only the name.
     */
    public RouteRequest(String name, String label, RouteInfo route, int mask, DefaultConstructorMarker marker) {
        this(name, (mask & 2) != 0 ? null : label, (mask & 4) != 0 ? null : route);
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    public RouteInfo getRoute() {
        return route;
    }
}
