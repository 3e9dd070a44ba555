/*
 * Fetches route XML over HTTP and turns it into RouteInfo through RouteXmlParser. fetchRoute
 * downloads a whole route by name, while fetchRouteWithFallback downloads the stops of one
 * direction and merges them into a route the caller supplies. Both build the URL from a
 * RouteConfig format string, apply RouteConfig's timeouts, issue a GET and close the stream in
 * finally. Any exception inside the download becomes a null result. The two static maps translate
 * route names to three-letter codes and back.
 */
package routedata;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads route and stop data over HTTP.
 */

public final class RouteLoader {

    /**
     * Filled once in the static block and returned directly by the getters; fullNames holds the
     * same pairs reversed, so each map is the inverse of the other.
     */
    private static final Map<String, String> shortNames = new LinkedHashMap<>();
    private static final Map<String, String> fullNames = new LinkedHashMap<>();

    static {
        shortNames.put("GOLD", "GOL");
        shortNames.put("BLUE", "BLU");
        shortNames.put("GREEN", "GRE");
        fullNames.put("GOL", "GOLD");
        fullNames.put("BLU", "BLUE");
        fullNames.put("GRE", "GREEN");
    }

    private static RouteInfo downloadRouteWithFallback(String name, String direction, RouteInfo fallbackRoute) {
        // The uppercased direction only goes into the URL; the unmodified direction is the key
        // used when the stops are merged below, so the merged entry keeps the caller's spelling.
        String upperDirection = direction.toUpperCase();
        String url = buildRouteUrl(name, upperDirection);
        InputStream is = null;
        try {
            URL urlObj = new URL(url);
            URLConnection rawConnection = urlObj.openConnection();
            HttpURLConnection urlConnection;
            urlConnection = (rawConnection instanceof HttpURLConnection) ? (HttpURLConnection) rawConnection : null;

            // A URL whose connection is not an HttpURLConnection cannot take the timeouts or the
            // GET method, so the fallback route is returned unchanged.
            if (urlConnection == null)
                return fallbackRoute;

            urlConnection.setReadTimeout(RouteConfig.getReadTimeout());
            urlConnection.setConnectTimeout(RouteConfig.getConnectTimeout());
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            is = urlConnection.getInputStream();

            // readStops returns null only for a null stream; otherwise it gives a possibly empty
            // array, and even an empty array replaces that direction's stops.
            StopInfo[] stops = RouteXmlParser.readStops(is);
            if (stops != null) {
                // Kotlin's Map.plus builds a new map with the pair added or replaced, so
                // fallbackRoute itself is not changed; e.g. directions {NORTH, SOUTH} plus (SOUTH,
                // stops) gives a new map whose SOUTH entry holds the downloaded stops.
                Map<String, StopInfo[]> directions = MapsKt.plus(fallbackRoute.getDirections(), new Pair<>(direction, stops));
                return new RouteInfo(directions, name);
            }
            return fallbackRoute;
        } catch (Exception e) {
            // Network, parse and format errors all collapse to null here, including a null
            // fallbackRoute; a null direction has already thrown above.
            return null;
        } finally {
            // Closing in finally runs on every return path, including the early fallback return; a
            // failure while closing is swallowed so it cannot replace the result.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
    }

    private static RouteInfo downloadRoute(String name) {
        InputStream is = null;
        String urlString = buildRouteUrlForName(name);
        try {
            URL u = new URL(urlString);
            URLConnection rawConnection = u.openConnection();
            HttpURLConnection urlConnection;
            urlConnection = (rawConnection instanceof HttpURLConnection) ? (HttpURLConnection) rawConnection : null;
            // Unlike the fallback path, a non-HTTP connection returns null here because there is
            // no route to fall back to.
            if (urlConnection == null)
                return null;
            urlConnection.setReadTimeout(RouteConfig.getReadTimeout());
            urlConnection.setConnectTimeout(RouteConfig.getConnectTimeout());
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            is = urlConnection.getInputStream();

            // Only interested in the xml details.... not the http headers
            return RouteXmlParser.readRoute(is, name);

        } catch (Exception e) {
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
    }

    private static String buildRouteUrl(String name, String direction) {
        String format = RouteConfig.getRouteUrlFormat();
        // Locale.US keeps any number in the URL in US form, such as a dot as decimal separator;
        // the random double is the last argument, so a format that consumes it yields a different
        // URL on each call.
        return String.format(Locale.US, format, name, direction, Math.random());
    }

    private static String buildRouteUrlForName(String name) {
        String format = RouteConfig.getNameUrlFormat();
        // Same as buildRouteUrl but with only the name and the random value as format arguments.
        return String.format(Locale.US, format, name, Math.random());
    }

    public static RouteInfo fetchRoute(String name) {
        return downloadRoute(name);
    }

    public static RouteInfo fetchRouteWithFallback(String name, String direction, RouteInfo fallbackRoute) {
        return downloadRouteWithFallback(name, direction, fallbackRoute);
    }

    public static Map<String, String> getShortNames() {
        return shortNames;
    }

    public static Map<String, String> getFullNames() {
        return fullNames;
    }
}
