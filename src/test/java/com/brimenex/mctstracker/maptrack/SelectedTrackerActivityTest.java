/*
 * Tests SelectedTrackerActivity, the map screen for one route: polylines, stop markers and bus
 * markers from StubServer, the starting camera, tapping a bus to open its predictions, the
 * analytics event, and how polling reacts when no buses run, when a fetch fails after a rotation
 * and when the server is unreachable. startServer and waitFor are package-visible so
 * SelectedBusActivityTest reuses them. open keeps the controller in a field so stopServer can
 * pause, stop and destroy it; a test that destroys the activity itself nulls the field first.
 */
package com.brimenex.mctstracker.maptrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.brimenex.mctstracker.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;
import tracking.Analytics;

/** The live map of one route: its lines, stops and the stub's buses. */
@RunWith(RobolectricTestRunner.class)
public class SelectedTrackerActivityTest {
    /**
     * Null when a test never starts a stub, which stopServer checks.
     */
    private StubServer server;
    private ActivityController<SelectedTrackerActivity> controller;

    /** Runs the main looper until the condition holds (background tasks post their results). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Idles before each 20 ms sleep, up to 500 rounds, about ten seconds in all.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static StubServer startServer() {
        StubServer server = StubServer.start();
        System.setProperty("mctstracker.server", server.baseUrl());
        return server;
    }

    @After
    public void stopServer() {
        if (controller != null) {
            controller.pause().stop().destroy(); // ends the polling
        }
        System.clearProperty("mctstracker.server");
        if (server != null) {
            server.stop();
        }
    }

    private SelectedTrackerActivity open(String route) {
        // The route reaches the screen as a string extra, such as "12" or "GOLD".
        Intent intent = new Intent().putExtra("com.brimenex.mctstracker.SELECTED_EXTRA", route);
        controller = Robolectric.buildActivity(SelectedTrackerActivity.class, intent).setup();
        return controller.get();
    }

    private static GoogleMap mapOf(SelectedTrackerActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.track_map)).getMapAsync(m -> map[0] = m);
        // Idling delivers getMapAsync's callback.
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private static List<Marker> buses(GoogleMap map) {
        List<Marker> buses = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            // Bus markers are told apart by a snippet starting "Bus #"; stop snippets start "Stop
            // #".
            if (marker.getSnippet().startsWith("Bus #")) {
                buses.add(marker);
            }
        }
        return buses;
    }

    @Test
    public void routeShowsLinesStopsAndBusesAndABusOpensItsPredictions() throws Exception {
        server = startServer();
        SelectedTrackerActivity activity = open("12");
        GoogleMap map = mapOf(activity);
        // The stub is expected to place 4 buses on this route.
        waitFor(() -> buses(map).size() == 4);

        assertEquals("Route 12", activity.getSupportActionBar().getTitle().toString());
        // The map opens on the bundled routes' area at the layout's zoom, not on 0,0.
        assertEquals(10.6f, map.getCameraPosition().zoom, 0.001f);
        assertEquals(43.0575, map.getCameraPosition().target.latitude, 0.0001);
        assertEquals(-87.937, map.getCameraPosition().target.longitude, 0.0001);
        // Two polylines, the first drawn in 0xFF3366CC.
        assertEquals(2, map.getPolylines().size());
        assertEquals(0xFF3366CC, map.getPolylines().get(0).getColor());
        Marker stop = map.getMarkers().get(0);
        assertEquals("12th & Wells", stop.getTitle());
        assertEquals("Stop #2310, Northbound", stop.getSnippet());
        // 16 stop markers once the 4 bus markers are subtracted.
        assertEquals(16, map.getMarkers().size() - 4);
        Marker bus = buses(map).get(0);
        assertTrue(bus.getTitle(), bus.getTitle().startsWith("12 - "));

        // A marker click then an info-window click, the two taps a user makes.
        map.performMarkerClick(bus);
        map.performInfoWindowClick(bus);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectedBusActivity.class.getName(), started.getComponent().getClassName());
        // Keeps only the digits after "Bus #": a snippet starting "Bus #5100 " gives 5100.
        int busNumber = Integer.parseInt(bus.getSnippet().replaceAll("Bus #(\\d+) .*", "$1"));
        assertEquals(busNumber, started.getIntExtra("com.mctstracker.BUS_NUMBER", 0));
    }

    @Test
    public void goldLineFindsItsBusesUnderTheServerName() throws Exception {
        server = startServer();
        SelectedTrackerActivity activity = open("GOLD");
        GoogleMap map = mapOf(activity);
        waitFor(() -> buses(map).size() == 4);

        // The title shows "GOLD Line" while bus titles start with "GOLD - ".
        assertEquals("GOLD Line", activity.getSupportActionBar().getTitle().toString());
        for (Marker bus : buses(map)) {
            assertTrue(bus.getTitle(), bus.getTitle().startsWith("GOLD - "));
        }
    }

    @Test
    public void withLocationGrantedTheScreenReportsThePermission() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        server = startServer();
        SelectedTrackerActivity activity = open("12");
        // Cleared after opening, so the first GA entry read below comes from the Home click.
        ShadowLog.clear();
        shadowOf(activity).clickMenuItem(android.R.id.home);

        String event = ShadowLog.getLogsForTag(Analytics.TAG).get(0).msg;
        // location_permission=1 follows from the grant made before opening.
        assertTrue(event, event.startsWith("event map_tracking_instance") && event.contains("location_permission=1"));
    }

    @Test
    public void noBusesRunningClearsTheBusesWithoutAnError() throws Exception {
        server = startServer();
        SelectedTrackerActivity activity = open("12");
        GoogleMap map = mapOf(activity);
        waitFor(() -> buses(map).size() == 4);

        server.setBusesRunning(false);
        controller.pause().resume(); // a resume polls at once
        // Once the stub reports no buses, every bus marker must go and no dialog may appear.
        waitFor(() -> buses(map).isEmpty());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aFetchFailingAfterRotationShowsNoDialogAndEndsThePolling() throws Exception {
        // Threads alive before the screen opens, so threads it starts can be told apart later.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // A raw loopback socket with a backlog of 1 lets the test hold the bus request open.
        try (ServerSocket busServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("mctstracker.server", "http://127.0.0.1:" + busServer.getLocalPort());
            // accept gives up after 10 s rather than hanging the test.
            busServer.setSoTimeout(10000);
            open("12");
            try (Socket fetch = busServer.accept()) { // the bus fetch is in flight
                controller.pause().stop().destroy(); // as on rotation: not finishing
                // Nulled so stopServer does not destroy it a second time.
                controller = null;
                // The 500 reply with an empty body answers the fetch only after the activity is
                // destroyed.
                fetch.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 0\r\n\r\n".getBytes());
            }
        }
        // AsyncTask runs its tasks one at a time, so this one ends after the fetch has posted back.
        CountDownLatch fetched = new CountDownLatch(1);
        AsyncTask.execute(fetched::countDown);
        assertTrue(fetched.await(10, TimeUnit.SECONDS));
        // Runs what the failed fetch posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        // No scheduled-executor thread started by the screen outlives it.
        waitFor(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(thread -> !before.contains(thread.getKey())
                && Arrays.toString(thread.getValue()).contains("ScheduledThreadPoolExecutor")));
    }

    @Test
    public void unreachableServerShowsOneErrorAndStopsPolling() throws Exception {
        // Started and stopped at once so its URL has nothing listening.
        StubServer gone = StubServer.start();
        System.setProperty("mctstracker.server", gone.baseUrl());
        gone.stop();
        SelectedTrackerActivity activity = open("GOLD");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // Extra time in which any further poll would show a second dialog.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("Problem fetching bus locations",
                shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        // scheduledTask is private, so reflection reads it; null means the polling was stopped.
        java.lang.reflect.Field polling = SelectedTrackerActivity.class.getDeclaredField("scheduledTask");
        polling.setAccessible(true);
        assertNull(polling.get(activity));
    }
}
