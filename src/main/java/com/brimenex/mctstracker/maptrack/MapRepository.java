/*
 * Process-wide singleton that lazily reads two files from the app's maps directory, the route list
 * and the route colours, and caches them. Route names are derived from the route list, and a
 * search index is built from it on request. Any first access to rows, names or colours calls
 * loadAll, which reads both files together. resetCaches drops every cache and reloads. A failed
 * route read leaves empty collections. A failed colour read leaves whatever colours were parsed
 * before the error.
 */
package com.brimenex.mctstracker.maptrack;

import android.content.Context;
import android.graphics.Color;

import bus.map.RouteParser;
import routedata.RouteCatalog;
import tracker.ui.StringUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapRepository {

    private static MapRepository instance;
    /**
     * Rows from map_routes; callers read line1 as the route number and line2 as its title.
     */
    private List<Map<String, String>> mapRows;
    private static final Set<String> supportedIds = new HashSet<String>();

    /**
     * line1 values in file order, with duplicates removed by the LinkedHashSet.
     */
    private Set<String> routeNames;
    private Map<String, RouteColor> colorByRoute;
    /**
     * Not filled by loadAll; built on the first getSearchIndex call after creation or reset.
     */
    private RouteCatalog searchIndex;

    private Set<String> cachedRouteNames(Context context) {
        if (routeNames == null) {
            loadAll(context);
        }
        return routeNames;
    }

    /**
     * colorByRoute is null only before the first load or after a reset; a route missing from the
     * colours file returns null.
     */
    private RouteColor cachedRouteColor(Context context, String route) {
        if (colorByRoute == null) {
            loadAll(context);
        }
        return colorByRoute.get(route);
    }

    /**
     * Each row becomes the label "line1 - line2", mapped back to its line1, e.g. {line1=12,
     * line2=Downtown} gives "12 - Downtown" → "12". A label that repeats appears twice in the list
     * but only once in the map.
     */
    private RouteCatalog buildSearchIndex(Context context) {
        if (null == searchIndex) {
            List<Map<String, String>> mapRows = cachedMapRows(context);

            List<String> labels = new ArrayList<String>(mapRows.size());
            Map<String, String> valuesByLabel = new HashMap<String, String>(mapRows.size());
            String label;
            String value;
            for (Map<String, String> row : mapRows) {
                label = row.get("line1") + " - " + row.get("line2");
                value = row.get("line1");
                valuesByLabel.put(label, value);
                labels.add(label);
            }
            this.searchIndex = new RouteCatalog(labels, valuesByLabel);
        }
        return this.searchIndex;
    }

    static {
        // Fixed set checked by isSupportedRoute, independent of the routes read from files.
        supportedIds.add("12");
        supportedIds.add("20");
        supportedIds.add("51");
        supportedIds.add("52");
        supportedIds.add("68");
        supportedIds.add("80");
    }

    public static class RouteColor {
        public int red;
        public int green;
        public int blue;
        public int level;

        /**
         * Splits a packed 0xRRGGBB int, e.g. 0x3366CC gives red 51, green 102, blue 204; bits
         * above the low 24 are ignored.
         */
        public RouteColor(int color, int level) {
            this.level = level;
            this.red = (0xff0000 & color) >> 16;
            this.green = (0x00ff00 & color) >> 8;
            this.blue = (0x0000ff & color);
        }

        /**
         * Above 180 counts as high; the adapter then draws black text on the colour, and white
         * text otherwise.
         */
        public boolean isHighLevel() {
            return level > 180;
        }

        public int toColorInt() {
            return Color.rgb(this.red, this.green, this.blue);
        }

        @Override
        public String toString() {
            return "(" + this.red + ", " + this.green + ", " + this.blue + ") : " + this.level;
        }
    }

    public static List<Map<String, String>> getMapRows(Context context) {
        return getInstance().cachedMapRows(context);
    }

    public static RouteColor getRouteColor(Context context, String route) {
        return getInstance().cachedRouteColor(context, route);
    }

    public static RouteCatalog getSearchIndex(Context context) {
        return getInstance().buildSearchIndex(context);
    }

    public static Set<String> getRouteNames(Context context) {
        return getInstance().cachedRouteNames(context);
    }

    public static void resetCaches(Context context) {
        getInstance().clearAndReload(context);
    }

    private List<Map<String, String>> cachedMapRows(Context context) {
        if (mapRows == null) {
            loadAll(context);
        }
        return mapRows;
    }

    /**
     * Nulls every cache so loadAll refills rows, names and colours, and the search index is
     * rebuilt on its next request.
     */
    private void clearAndReload(Context context) {
        mapRows = null;
        routeNames = null;
        colorByRoute = null;
        searchIndex = null;
        loadAll(context);
    }

    private void loadRoutes(Context context) {
        InputStream is = null;
        try {

            // Read as text from <files dir>/maps/map_routes.mp3 and handed to
            // RouteParser.parseRouteLines.
            String path = context.getFilesDir() + "/" + "maps" + "/" + "map_routes.mp3";
            is = new FileInputStream(path);
            String jsonString = StringUtils.readText(is);
            mapRows = RouteParser.parseRouteLines(jsonString);
            // Turns a null parse into an exception so the catch block installs empty collections.
            if (mapRows == null) {
                throw new NullPointerException();
            }
            routeNames = new LinkedHashSet<String>(mapRows.size());
            for (Map<String, String> row : mapRows) {
                String route = row.get("line1");
                routeNames.add(route);
            }
        } catch (Exception je) {
            je.printStackTrace();
            // After any failure both rows and names are empty, never null.
            mapRows = new ArrayList<Map<String, String>>();
            routeNames = new LinkedHashSet<String>();
        } finally {
            if (is != null) try {
                is.close();
            } catch (Exception e) {
            }
        }

    }

    private void loadColors(final Context context) {
        // Created before reading, so an error partway leaves the entries parsed so far.
        colorByRoute = new HashMap<String, RouteColor>();
        InputStream istr = null;
        try {
            String path = context.getFilesDir() + "/" + "maps" + "/" + "cols.mp3";
            istr = new FileInputStream(path);
            String jsonString = StringUtils.readText(istr);
            JSONObject colors = new JSONObject(jsonString);
            JSONArray names = colors.names();
            RouteColor routeColor;
            int colorInt;
            int level;
            String name;
            // Expects JSON of the form {route: {"c": colour int, "l": level int}}; a non-integer
            // value throws a ClassCastException that ends the loop, and an empty object makes
            // names() null, which leaves the map empty.
            for (int i = 0; i < names.length(); ++i) {
                name = (String) names.get(i);
                JSONObject col = (JSONObject) colors.get(name);
                colorInt = (Integer) col.get("c");
                level = (Integer) col.get("l");
                routeColor = new RouteColor(colorInt, level);
                colorByRoute.put(name, routeColor);

            }

        } catch (Exception ie) {
            ie.printStackTrace();
        } finally {
            if (istr != null) try {
                istr.close();
            } catch (Exception e) {
            }
        }
    }

    private void loadAll(Context context) {
        loadRoutes(context);
        loadColors(context);
    }

    public static boolean containsRoute(String route, Context context) {
        Set<String> routeNames = getRouteNames(context);
        return (routeNames != null) && routeNames.contains(route);
    }

    public static boolean isSupportedRoute(String route) {
        return MapRepository.supportedIds.contains(route);
    }

    /**
     * Creates the instance on first call; the caches inside it stay empty until first use.
     */
    public static MapRepository getInstance() {
        if (MapRepository.instance == null) {
            MapRepository.instance = new MapRepository();
        }
        return MapRepository.instance;
    }
}
