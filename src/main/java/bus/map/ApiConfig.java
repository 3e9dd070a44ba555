package bus.map;

public final class ApiConfig {
    private static final int apiVersion = 2;
    /**
     * Arguments in order: the route as a string, then the key as a double printed with 16 decimal
     * places.
     */
    private static final String busesUrlFormat =
            "http://realtime.ridemcts.com/bustime/map/getBusesForRoute.jsp?route=%s&nsd=true&key=%.16f";

    // The URL used to return each bus's position; takes a route and a key.
    public static final String getBusesUrlFormat() {
        return busesUrlFormat;
    }

    public static final int getApiVersion() {
        return apiVersion;
    }
}
