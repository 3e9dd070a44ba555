package routedata;

import java.util.Map;

/**
 * One route: each direction name (e.g. "NORTH") mapped to that direction's stops.
 */
public final class RouteInfo {
    /**
     * The map and its arrays are kept as passed, not copied.
     */
    private final Map<String, StopInfo[]> directions;
    private final String name;

    public RouteInfo(Map<String, StopInfo[]> directions, String name) {
        this.directions = directions;
        this.name = name;
    }

    public Map<String, StopInfo[]> getDirections() {
        return directions;
    }
}
