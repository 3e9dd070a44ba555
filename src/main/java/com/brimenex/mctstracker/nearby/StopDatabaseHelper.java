package com.brimenex.mctstracker.nearby;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.data.update.DownloadResource;
import model.NearbyStop;
import model.RouteFilter;

/**
 * Reads the installed stop database (files/stop_info.db, copied from the asset stop_info.mp3 and
 * replaced by stop updates). Tables: stops (id, name, lat, lng), routes (route, description) and
 * route_stops (route, stop_id, direction). Each query opens the file afresh, so a replaced file is
 * read at once; queries run on the caller's thread.
 */
public class StopDatabaseHelper {
    /**
     * Stops farther than this many metres are not nearby; at most MAX_NEARBY of the nearest are
     * returned.
     */
    private static final float NEARBY_RADIUS = 800f;
    private static final int MAX_NEARBY = 30;

    private final File file;

    private StopDatabaseHelper(File file) {
        this.file = file;
    }

    /**
     * Returns null when the stop database is not installed.
     */
    public static StopDatabaseHelper openDatabase(Context context) {
        // Only the file's presence is checked here. A file that cannot be read shows up later as
        // null or 0 from the queries.
        File file = new File(context.getFilesDir(), DownloadResource.find("nearby").getTargetName());
        return file.exists() ? new StopDatabaseHelper(file) : null;
    }

    private SQLiteDatabase open() {
        // Opened without localized collators, so the file needs no android_metadata table.
        return SQLiteDatabase.openDatabase(file.getPath(), null,
                SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    /**
     * The stops within NEARBY_RADIUS of the location, nearest first, each with every route that
     * serves it (mapped to true). The filter's route does not narrow the load: the fragment
     * rebuilds its filter from the loaded stops and resets it to all routes. Null when the
     * database cannot be read.
     */
    public List<NearbyStop> findNearbyStops(final Location location, RouteFilter filter) {
        // A box around the location narrows the query; the distance is then measured exactly.
        double dLat = NEARBY_RADIUS / 111000.0;
        // A degree of longitude shrinks with cos(latitude). At 43°, 800 m is about 0.0072° of
        // latitude and 0.0099° of longitude.
        double dLng = dLat / Math.cos(Math.toRadians(location.getLatitude()));
        List<String> args = new ArrayList<>();
        args.add(Double.toString(location.getLatitude() - dLat));
        args.add(Double.toString(location.getLatitude() + dLat));
        args.add(Double.toString(location.getLongitude() - dLng));
        args.add(Double.toString(location.getLongitude() + dLng));
        // The box is wider than the circle; the distance check below drops its corners.
        String sql = "SELECT s.id, s.name, s.lat, s.lng, r.route FROM stops s"
                + " JOIN route_stops r ON r.stop_id = s.id"
                + " WHERE s.lat BETWEEN ? AND ? AND s.lng BETWEEN ? AND ?";

        // One row comes back per route serving a stop. Keying by stop id merges those rows into
        // one stop with all its routes, kept in the order first seen.
        Map<Integer, NearbyStop> found = new LinkedHashMap<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = open();
            // Ordering by route only fixes the order rows arrive in; the stops are sorted by
            // distance later.
            cursor = db.rawQuery(sql + " ORDER BY r.route", args.toArray(new String[0]));
            while (cursor.moveToNext()) {
                NearbyStop stop = found.get(cursor.getInt(0));
                if (stop == null) {
                    Location position = new Location("stop_info");
                    position.setLatitude(cursor.getDouble(2));
                    position.setLongitude(cursor.getDouble(3));
                    stop = new NearbyStop(cursor.getInt(0), cursor.getString(1), position,
                            new HashMap<String, Boolean>());
                    found.put(stop.id, stop);
                }
                stop.routes.put(cursor.getString(4), true);
            }
        } catch (Exception e) {
            // Any failure gives null, never a partial list; finally still closes the cursor and
            // the database.
            return null;
        } finally {
            if (cursor != null) cursor.close();
            if (db != null) db.close();
        }

        List<NearbyStop> stops = new ArrayList<>();
        for (NearbyStop stop : found.values()) {
            // Trims the corners of the box. A stop exactly 800 m away is kept.
            if (location.distanceTo(stop.location) <= NEARBY_RADIUS) {
                stops.add(stop);
            }
        }
        Collections.sort(stops, new Comparator<NearbyStop>() {
            @Override
            public int compare(NearbyStop a, NearbyStop b) {
                return Float.compare(location.distanceTo(a.location), location.distanceTo(b.location));
            }
        });
        // The sublist is copied, so the returned list does not hold the longer list behind it.
        return (stops.size() > MAX_NEARBY) ? new ArrayList<>(stops.subList(0, MAX_NEARBY)) : stops;
    }

    /**
     * Gives each entry the description of its route, e.g. "Teutonia - Hampton" for "12"; entries
     * of unknown routes are left as they are.
     */
    public void fillRouteDescriptions(List<RouteFilterList.RouteEntry> entries) {
        SQLiteDatabase db = null;
        try {
            db = open();
            for (RouteFilterList.RouteEntry entry : entries) {
                // One query per entry, all on the same open database.
                Cursor cursor = db.rawQuery("SELECT description FROM routes WHERE route = ?",
                        new String[]{entry.name});
                // Only the first matching row is used. With no row, the entry keeps the
                // description it had.
                if (cursor.moveToFirst()) {
                    entry.description = cursor.getString(0);
                }
                cursor.close();
            }
        } catch (Exception ignored) {
            // Descriptions are extras; the entries still list the route names.
        } finally {
            if (db != null) db.close();
        }
    }

    /**
     * The id of the stop served by the route nearest to the position, or 0 when the route serves
     * no stop in the database (or it cannot be read).
     */
    public int findNearestStopId(LatLng position, String routeShortName) {
        // Stays 0 when no row is read.
        int nearestId = 0;
        // Any finite distance is below this, so the first row read always becomes the nearest.
        float nearest = Float.MAX_VALUE;
        // distanceBetween writes the distance into element 0; the one array is reused for every
        // row.
        float[] distance = new float[1];
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = open();
            cursor = db.rawQuery("SELECT s.id, s.lat, s.lng FROM stops s"
                    + " JOIN route_stops r ON r.stop_id = s.id WHERE r.route = ?",
                    new String[]{routeShortName.trim()});
            while (cursor.moveToNext()) {
                Location.distanceBetween(position.latitude, position.longitude,
                        cursor.getDouble(1), cursor.getDouble(2), distance);
                // Strictly less, so on a tie the stop read first is kept.
                if (distance[0] < nearest) {
                    nearest = distance[0];
                    nearestId = cursor.getInt(0);
                }
            }
        } catch (Exception e) {
            return 0;
        } finally {
            if (cursor != null) cursor.close();
            if (db != null) db.close();
        }
        return nearestId;
    }
}
