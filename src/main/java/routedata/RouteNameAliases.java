package routedata;

/**
 * Maps a short route name from the bus server back to the bundled data's name, e.g. "GOL" to
 * "GOLD".
 */
public final class RouteNameAliases {
    public static final RouteNameAliases INSTANCE = new RouteNameAliases();

    private RouteNameAliases() {
    }

    /** The full name for the route, or null when it has none. */
    public final String getAlias(String route) {
        // The reverse of RouteAliases. Reads RouteLoader's map on every call and gives null for a
        // route missing from it.
        return RouteLoader.getFullNames().get(route);
    }
}
