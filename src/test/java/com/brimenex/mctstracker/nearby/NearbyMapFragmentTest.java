/*
 * Drives the nearby-stops page of MainActivity through Robolectric. The tests open it from the
 * drawer, grant or refuse location permission and feed simulated GPS fixes. They then check the
 * stop list, the map markers, the action bar subtitle and the intents that open arrival times. The
 * helpers share one flow: openNearbyPage clicks drawer row PAGE_NEARBY, feedPosition simulates a
 * fix and waits while the fragment's loading flag is set, and filter runs the real filter screen
 * and hands its result back to MainActivity. The last test exercises NearbyFilterAppCompatActivity
 * alone, with a hand-built intent.
 */
package com.brimenex.mctstracker.nearby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import app.data.update.DownloadResource;

import com.brimenex.mctstracker.ArrivalTimes;
import com.brimenex.mctstracker.MainActivity;
import com.brimenex.mctstracker.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import model.NearbyStop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;


import tracker.ui.StopPickerFragment;

@RunWith(RobolectricTestRunner.class)
public class NearbyMapFragmentTest {
    /**
     * Drawer index of the nearby page, passed as both position and id in the click.
     */
    private static final int PAGE_NEARBY = 4;

    /**
     * Runs the work queued on the main looper. Under Robolectric's paused looper, posted work
     * waits until then.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity openNearbyPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = activity.findViewById(R.id.main_drawer_list);
        // The row click swaps the nearby fragment into main_content, and idle lets that
        // transaction and the page's start-up run.
        drawer.performItemClick(null, PAGE_NEARBY, PAGE_NEARBY);
        idle();
        return activity;
    }

    private static NearbyMapFragment page(MainActivity activity) {
        // Returns whatever fragment sits in main_content, cast unchecked, so the nearby page must
        // already be open.
        return (NearbyMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /** Feeds a position just north of Wisconsin Ave at 12th St and waits for the stop load. */
    private static void feedPosition(NearbyMapFragment page) throws InterruptedException {
        feedPosition(page, -87.9276);
    }

    /** Feeds a position on Wisconsin Ave at the given longitude and waits for the stop load. */
    private static void feedPosition(NearbyMapFragment page, double longitude) throws InterruptedException {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(43.0390);
        here.setLongitude(longitude);
        // Wall time and elapsed-realtime are both set to now, so the fix reads as current.
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // The simulated fix goes to the location manager's listeners; idle runs what they post on
        // the main thread.
        shadowOf(manager).simulateLocation(here);
        idle();
        // Polls at most 500 times at 10 ms, about five seconds, while loading is set. The load
        // finishes away from the test thread, and each idle delivers any posted result.
        for (int i = 0; i < 500 && page.loading; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private static GoogleMap mapOf(NearbyMapFragment page) {
        // A one-slot array lets the callback store the map; getMapAsync's callback runs during
        // idle.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) page.getView().findViewById(R.id.map)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    private static List<NearbyStop> shownStops(NearbyMapFragment page) {
        List<NearbyStop> stops = new ArrayList<>();
        // Reads the adapter rows in order, so the list order is kept for the assertions.
        for (int i = 0; i < page.getListAdapter().getCount(); i++) {
            stops.add((NearbyStop) page.getListAdapter().getItem(i));
        }
        return stops;
    }

    /** Picks the filter rows as the user would and hands the filter screen's result back. */
    private static void filter(MainActivity activity, int... rows) {
        ShadowActivity shadow = shadowOf(activity);
        // The filter menu item starts the filter screen for a result; the captured intent carries
        // the route names and the current selection.
        shadow.clickMenuItem(R.id.filter);
        Intent started = shadow.getNextStartedActivityForResult().intent;
        // The filter screen is built from that intent, so it starts from the page's current
        // selection.
        Activity filterScreen = Robolectric.buildActivity(NearbyFilterAppCompatActivity.class, started).setup().get();
        ListView list = filterScreen.findViewById(R.id.nearbyFilterList);
        // Each click toggles that row, in the order given.
        for (int row : rows) {
            list.performItemClick(null, row, row);
        }
        filterScreen.findViewById(R.id.nearbyFilterDone).performClick();
        // The screen's result code and intent are passed back as the result of the started intent;
        // idle then lets the page apply the new filter.
        shadow.receiveResult(started, shadowOf(filterScreen).getResultCode(), shadowOf(filterScreen).getResultIntent());
        idle();
    }

    @Test
    public void showsNearbyStopsFiltersByRouteAndOpensArrivals() throws Exception {
        // Permission is granted before the page opens, so it can start listening for location at
        // once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = openNearbyPage();
        NearbyMapFragment page = page(activity);
        feedPosition(page);

        List<NearbyStop> stops = shownStops(page);
        // The nearest stop comes first.
        assertEquals(1525, stops.get(0).id);
        assertEquals("Wisconsin & 12th", stops.get(0).getTitle());
        assertTrue(stops.size() > 5);
        GoogleMap map = mapOf(page);
        // One marker per listed stop, in list order; the hue loop below relies on marker i
        // matching row i.
        assertEquals(stops.size(), map.getMarkers().size());
        assertEquals("Wisconsin & 12th", map.getMarkers().get(0).getTitle());
        assertEquals("Nearby stops", activity.getSupportActionBar().getSubtitle());

        // Map/list toggle
        shadowOf(activity).clickMenuItem(R.id.mapLister);
        // The toggle shows the list and hides the map view.
        assertEquals(View.VISIBLE, page.getListView().getVisibility());
        assertEquals(View.GONE, page.getView().findViewById(R.id.map).getVisibility());

        // Rows: 0 All routes, 1 "12", 2 "30", 3 "GOLD"
        filter(activity, 1);
        // A single picked route goes into the subtitle.
        assertEquals("Route 12 nearby", activity.getSupportActionBar().getSubtitle());
        // With route 12 picked, 2310 and 2330 lead the list, and every shown stop serves 12.
        assertEquals(Arrays.asList(2310, 2330), ids(shownStops(page)).subList(0, 2));
        for (NearbyStop stop : shownStops(page)) {
            assertTrue(stop.routes.containsKey("12"));
        }

        // Two routes: the stops of 12 have no entry for 30, the last one picked
        filter(activity, 2);
        List<NearbyStop> both = shownStops(page);
        assertEquals("Route 30 nearby", activity.getSupportActionBar().getSubtitle());
        assertEquals(both.size(), map.getMarkers().size());
        for (int i = 0; i < both.size(); i++) {
            // Markers of stops serving 30 are expected at hue 210, the rest at hue 0.
            float hue = both.get(i).routes.containsKey("30") ? 210 : 0;
            assertEquals(hue, map.getMarkers().get(i).getIcon().getHue(), 0f);
        }
        // The first row serves 12 and the last serves 30, so stops of both picked routes are
        // listed.
        assertTrue(both.get(0).routes.containsKey("12") && both.get(both.size() - 1).routes.containsKey("30"));

        ListView list = page.getListView();
        // A row click starts ArrivalTimes with the extras that ArrivalTimes.newIntent builds for
        // that row's stop id; the Bundles are compared through toString.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent arrivals = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArrivalTimes.class.getName(), arrivals.getComponent().getClassName());
        assertEquals(ArrivalTimes.newIntent(activity, both.get(0).id).getExtras().toString(),
                arrivals.getExtras().toString());

        Marker last = map.getMarkers().get(both.size() - 1);
        // Clicking the marker and then its info window opens arrivals for the last row's stop.
        map.performMarkerClick(last);
        map.performInfoWindowClick(last);
        arrivals = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArrivalTimes.newIntent(activity, both.get(both.size() - 1).id).getExtras().toString(),
                arrivals.getExtras().toString());

        // 30 and GOLD share their Wisconsin Ave stops: each is listed, and marked, once.
        filter(activity, 1, 3);
        List<Integer> shared = ids(shownStops(page));
        // A LinkedHashSet keeps first occurrences in order, so equality holds only if no stop id
        // repeats.
        assertEquals(new ArrayList<>(new LinkedHashSet<>(shared)), shared);
        assertTrue(shared.contains(1525));
        assertEquals(shared.size(), map.getMarkers().size());

        // Another page leaves no subtitle behind.
        ListView drawer = activity.findViewById(R.id.main_drawer_list);
        // Row 0 is another page; switching to it must clear the subtitle.
        drawer.performItemClick(null, 0, 0);
        idle();
        assertNull(activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void aLoadAfterAMoveWithARouteFilterListsEveryNearbyStop() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = openNearbyPage();
        NearbyMapFragment page = page(activity);
        feedPosition(page);
        filter(activity, 3); // GOLD

        ShadowSystemClock.advanceBy(Duration.ofSeconds(20)); // past the 15 s update interval
        feedPosition(page, -87.9222); // 8th St, 440 m east: 12th St's route 12 is still nearby

        // The load after the move drops the route filter: the subtitle is back to Nearby stops,
        // and stop 2310 of route 12 is listed again.
        assertEquals("Nearby stops", activity.getSupportActionBar().getSubtitle());
        assertTrue(ids(shownStops(page)).containsAll(Arrays.asList(1526, 2310)));
        // The filter screen is now offered every route near the new position, not only the earlier
        // pick.
        shadowOf(activity).clickMenuItem(R.id.filter);
        List<RouteFilterList.RouteEntry> offered = shadowOf(activity).getNextStartedActivityForResult().intent
                .getParcelableArrayListExtra(NearbyFilterAppCompatActivity.NAMES_EXTRA);
        List<String> names = new ArrayList<>();
        for (RouteFilterList.RouteEntry entry : offered) {
            names.add(entry.name);
        }
        // Names come in the order 12, 30, GOLD, matching filter rows 1 to 3.
        assertEquals(Arrays.asList("12", "30", "GOLD"), names);
    }

    @Test
    public void aFailedLoadLeftWithBackLetsTheNextMoveLoadStops() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = openNearbyPage();
        NearbyMapFragment page = page(activity);
        // The installed stop database is moved aside, so the first load cannot read it.
        File db = new File(activity.getFilesDir(), DownloadResource.find("nearby").getTargetName());
        File aside = new File(db.getPath() + ".aside");
        assertTrue(db.renameTo(aside));
        feedPosition(page); // the database cannot be read
        // Cancelling the error dialog stands in for leaving it with Back.
        ShadowDialog.getLatestDialog().cancel();
        // The database is put back before the next fix.
        assertTrue(aside.renameTo(db));

        // Time moves past the update interval, so the next fix counts as a new move.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        feedPosition(page, -87.9222);
        // The next fix still loads stops after the failed load.
        assertTrue(ids(shownStops(page)).contains(1526));
    }

    @Test
    public void refusingThePermissionReturnsToTheFirstPage() {
        // No permission was granted, so opening the page requests fine location.
        MainActivity activity = openNearbyPage();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);

        // A denial makes MainActivity show StopPickerFragment in main_content again.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content)
                instanceof StopPickerFragment);
    }

    @Test
    public void filterScreenListsRoutesSeededFromTheExtraAndReturnsTheNewSelection() {
        // Route 12 gets a description and GOLD gets none.
        RouteFilterList.RouteEntry twelve = new RouteFilterList.RouteEntry("12");
        twelve.description = "Teutonia - Hampton";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NearbyFilterAppCompatActivity.class)
                .putParcelableArrayListExtra(NearbyFilterAppCompatActivity.NAMES_EXTRA,
                        new ArrayList<>(Arrays.asList(twelve, new RouteFilterList.RouteEntry("GOLD"))))
                .putExtra(NearbyFilterAppCompatActivity.SELECTED_EXTRA, new boolean[] {false, true, false});
        NearbyFilterAppCompatActivity screen =
                Robolectric.buildActivity(NearbyFilterAppCompatActivity.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.nearbyFilterList);

        // Three rows: All routes plus the two names.
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("12", ((TextView) row.findViewById(R.id.routeFilterName)).getText().toString());
        assertEquals("Teutonia - Hampton", ((TextView) row.findViewById(R.id.routeFilterDescription)).getText().toString());
        assertTrue(((CheckBox) row.findViewById(R.id.routeFilterCheck)).isChecked());
        View all = list.getAdapter().getView(0, null, list);
        assertEquals("All routes", ((TextView) all.findViewById(R.id.routeFilterName)).getText().toString());

        // Picking GOLD adds it; unpicking both routes falls back to all routes; all clears the routes.
        list.performItemClick(null, 2, 2);
        // GOLD is picked alongside 12, with All routes still off.
        assertArrayEquals(new boolean[] {false, true, true}, result(screen));
        list.performItemClick(null, 1, 1);
        list.performItemClick(null, 2, 2);
        // With both routes unpicked, none is left, so All routes turns back on.
        assertArrayEquals(new boolean[] {true, false, false}, result(screen));
        list.performItemClick(null, 1, 1);
        // Picking All routes after 12 clears 12.
        list.performItemClick(null, 0, 0);
        assertArrayEquals(new boolean[] {true, false, false}, result(screen));
        // The result is read after each click without pressing Done, so the screen keeps its
        // result intent and RESULT_OK up to date on every change.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    private static boolean[] result(Activity screen) {
        return shadowOf(screen).getResultIntent().getBooleanArrayExtra(NearbyFilterAppCompatActivity.SELECTED_EXTRA);
    }

    private static List<Integer> ids(List<NearbyStop> stops) {
        List<Integer> ids = new ArrayList<>();
        for (NearbyStop stop : stops) {
            ids.add(stop.id);
        }
        return ids;
    }
}
