package routeui;

import routedata.RouteInfo;
import routedata.RouteCatalog;

import java.util.HashMap;
import java.util.Map;

/**
 * Route data cached for the route picker controllers.
 */

public class RouteStore {
    /**
     * Shared across controllers; a key mapped to null still counts as present in containsKey
     * checks.
     */
    public static final Map<String, RouteInfo> routeInstances = new HashMap<>();
    public static RouteCatalog currentRoutes = null;
}
