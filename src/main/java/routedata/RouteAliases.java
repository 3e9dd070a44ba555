package routedata;

/**
 * Maps a route name of the bundled data to the short name the bus server uses, e.g. "GOLD" to
 * "GOL".
 */
public final class RouteAliases {
    public static final RouteAliases INSTANCE = new RouteAliases();

    private RouteAliases() {
    }

    /** The short name for the route, or null when it has none. */
    public final String alternateRoute(String route) {
        // Reads RouteLoader's map on every call. A route missing from it gives null.
        return RouteLoader.getShortNames().get(route);
    }
}
