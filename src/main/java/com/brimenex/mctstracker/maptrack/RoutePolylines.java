package com.brimenex.mctstracker.maptrack;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import bus.map.RouteData;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds Google Maps polylines from parsed route data.
 */
class RoutePolylines {

    /**
     * Builds the polylines for both directions of a route.
     *
     * @param data Parsed route data.
     */
    static List<PolylineOptions> buildPolylines(RouteData data) {

        final ArrayList<PolylineOptions> lines = new ArrayList<>();

        // North paths come first, then south. A null direction or path list would throw here.
        lines.addAll(buildDirectionPolylines(true, data));
        lines.addAll(buildDirectionPolylines(false, data));

        return lines;
    }

    /**
     * Builds the polylines for one direction of a route.
     *
     * @param southWestern Which of the two directions to build.
     * @param data    Parsed route data.
     */
    private static List<PolylineOptions> buildDirectionPolylines(boolean southWestern, RouteData data) {

        final ArrayList<PolylineOptions> lines = new ArrayList<>();

        // One polyline per path in the chosen direction, all in the route's colour at 8 px wide. A
        // direction with no paths adds no lines.
        for (List<LatLng> path : data.getDirection(southWestern).segments) {

            PolylineOptions po = new PolylineOptions();
            po.color(data.color);

            for (LatLng point : path) {
                po.add(point);
            }

            po.width(8f);

            lines.add(po);
        }

        return lines;
    }
}
