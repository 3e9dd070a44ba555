/*
 * Immutable request handed to StopLookupTask, carrying a route name with an optional direction and
 * RouteInfo; the masked constructor nulls fields by bit, and RouteRadioController uses mask 6 to
 * build a name-only request.
 */
package routedata;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class RouteRequest {
    private final String name;
    private final String direction;
    private final RouteInfo route;

    public RouteRequest(String name, String direction, RouteInfo route) {
        this.name = name;
        this.direction = direction;
        this.route = route;
    }

    /**
     * Bit 2 forces direction to null and bit 4 forces route to null; mask 6 keeps only the name.
     */
    public RouteRequest(String name, String direction, RouteInfo route, int mask, DefaultConstructorMarker marker) {
        this(name, (mask & 2) != 0 ? null : direction, (mask & 4) != 0 ? null : route);
    }

    public String getDirection() {
        return direction;
    }

    public String getName() {
        return name;
    }

    public RouteInfo getRoute() {
        return route;
    }
}
