package bus.map;

import net.ServerUrl;

public final class ApiConfig {
    private static final int apiVersion = 2;
    /**
     * Connect and read timeout of each request, in milliseconds.
     */
    private static final int requestTimeout = 15000;
    /**
     * Arguments in order: the route as a string, then the key as a double printed with 16 decimal
     * places.
     */
    private static final String busesUrlFormat =
            "http://realtime.ridemcts.com/bustime/map/getBusesForRoute.jsp?route=%s&nsd=true&key=%.16f";

    // The URL used to return each bus's position; takes a route and a key.
    public static final String getBusesUrlFormat() {
        return ServerUrl.resolve(busesUrlFormat);
    }

    // The timeout in milliseconds that HttpFetcher.fetch takes for each request.
    public static final int getRequestTimeout() {
        return requestTimeout;
    }

    public static final int getApiVersion() {
        return apiVersion;
    }
}
