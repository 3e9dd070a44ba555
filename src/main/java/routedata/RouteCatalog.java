package routedata;

import java.util.List;
import java.util.Map;

/**
 * The routes the picker offers: labels such as "12 - Downtown" in list order, and the map from
 * each label back to its route id ("12").
 */
public final class RouteCatalog {
    /**
     * Both collections are kept as passed, not copied. Changes made by their owner show through
     * here.
     */
    private final List<String> routeNames;
    private final Map<String, String> routeMap;

    public RouteCatalog(List<String> routeNames, Map<String, String> routeMap) {
        this.routeNames = routeNames;
        this.routeMap = routeMap;
    }

    public List<String> getRouteNames() {
        return routeNames;
    }

    public Map<String, String> getRouteMap() {
        return routeMap;
    }
}
