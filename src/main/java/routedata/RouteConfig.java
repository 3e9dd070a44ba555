package routedata;

import net.ServerUrl;

/**
 * Timeouts and URL formats for the route downloads of RouteLoader.
 */
public final class RouteConfig {
    /**
     * Both values are in milliseconds. A connect is given up sooner than a read.
     */
    private static final int READ_TIMEOUT = 10000;
    private static final int CONNECT_TIMEOUT = 5000;

    /** Read timeout in milliseconds. */
    public static int getReadTimeout() {
        return READ_TIMEOUT;
    }

    /** Connect timeout in milliseconds. */
    public static int getConnectTimeout() {
        return CONNECT_TIMEOUT;
    }

    /** A route's directions with their stops; filled with the route name. */
    public static String getNameUrlFormat() {
        // Resolved on every call, so a change to the server property applies to the next URL. The
        // %s placeholders pass through unchanged for String.format.
        return ServerUrl.resolve("http://realtime.ridemcts.com/bustime/map/getRouteDirectionsStops.jsp?route=%s");
    }

    /** One direction's stops; filled with the route name and the direction. */
    public static String getRouteUrlFormat() {
        return ServerUrl.resolve("http://realtime.ridemcts.com/bustime/map/getRouteStops.jsp?route=%s&direction=%s");
    }
}
