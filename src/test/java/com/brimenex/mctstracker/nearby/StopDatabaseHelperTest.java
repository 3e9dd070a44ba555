/*
 * Installs the bundled nearby-stops asset as the app would before each test, then checks
 * StopDatabaseHelper's queries against it. The queries covered are nearby stops sorted by distance
 * with their routes, the nearest stop of a route, and route descriptions. The last test deletes
 * the database file and expects opening it to give null.
 */
package com.brimenex.mctstracker.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import app.data.update.DownloadResource;
import app.update.AssetCopier;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import model.NearbyStop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stop database's queries on the bundled stop_info.mp3, installed as the app installs it. */
@RunWith(RobolectricTestRunner.class)
public class StopDatabaseHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private StopDatabaseHelper database;
    private Location here;

    @Before
    public void installDatabase() {
        DownloadResource nearby = DownloadResource.find("nearby");
        // The forced install must report success before the helper opens the copied file.
        assertTrue(new AssetCopier(context, nearby.getAssetName(), nearby.getTargetName()).installForced(true));
        database = StopDatabaseHelper.openDatabase(context);
        // Just north of Wisconsin Ave at 12th St: westbound stop 1525 (routes 30 and GOLD).
        here = new Location("test");
        here.setLatitude(43.0390);
        here.setLongitude(-87.9276);
    }

    @Test
    public void nearbyStopsComeNearestFirstWithTheirRoutes() {
        List<NearbyStop> stops = database.findNearbyStops(here, () -> null);

        assertEquals(1525, stops.get(0).id);
        // Each route of a stop is a key in its routes map with a true value.
        assertEquals(2, stops.get(0).routes.size());
        assertTrue(stops.get(0).routes.get("30") && stops.get(0).routes.get("GOLD"));
        // Distances must never decrease down the list and must stay within 800 m of the position.
        float last = 0;
        for (NearbyStop stop : stops) {
            float distance = here.distanceTo(stop.location);
            assertTrue(distance >= last && distance <= 800);
            last = distance;
        }
        assertTrue(ids(stops).containsAll(Arrays.asList(1545, 2310, 2330, 1526)));
        // 35th St is 2.5 km west
        assertTrue(!ids(stops).contains(1521));
    }

    @Test
    public void nearestStopOfARouteAndDescriptions() {
        LatLng position = new LatLng(43.0390, -87.9276);
        assertEquals(2310, database.findNearestStopId(position, "12"));
        // The name GOLD with a trailing space still finds stop 1525.
        assertEquals(1525, database.findNearestStopId(position, "GOLD "));
        // An unknown route gives 0.
        assertEquals(0, database.findNearestStopId(position, "99"));

        List<RouteFilterList.RouteEntry> entries = Arrays.asList(
                new RouteFilterList.RouteEntry("12"), new RouteFilterList.RouteEntry("99"));
        // Descriptions are filled in place on the given entries; an unknown route keeps a null
        // description.
        database.fillRouteDescriptions(entries);
        assertEquals("Teutonia - Hampton", entries.get(0).description);
        assertNull(entries.get(1).description);

        assertTrue(new File(context.getFilesDir(), "stop_info.db").delete());
        // With stop_info.db deleted, openDatabase returns null.
        assertNull(StopDatabaseHelper.openDatabase(context));
    }

    private static List<Integer> ids(List<NearbyStop> stops) {
        Integer[] ids = new Integer[stops.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = stops.get(i).id;
        }
        return Arrays.asList(ids);
    }
}
