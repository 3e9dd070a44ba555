package com.brimenex.mctstracker.maptrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.brimenex.mctstracker.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** The live map of one route: its lines, stops and the stub's buses. */
@RunWith(RobolectricTestRunner.class)
public class SelectedTrackerActivityTest {
    private StubServer server;
    private ActivityController<SelectedTrackerActivity> controller;

    /** Runs the main looper until the condition holds (background tasks post their results). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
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
        Intent intent = new Intent().putExtra("com.brimenex.mctstracker.SELECTED_EXTRA", route);
        controller = Robolectric.buildActivity(SelectedTrackerActivity.class, intent).setup();
        return controller.get();
    }

    private static GoogleMap mapOf(SelectedTrackerActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.track_map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private static List<Marker> buses(GoogleMap map) {
        List<Marker> buses = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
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
        waitFor(() -> buses(map).size() == 4);

        assertEquals("Route 12", activity.getSupportActionBar().getTitle().toString());
        // The map opens on the bundled routes' area at the layout's zoom, not on 0,0.
        assertEquals(10.6f, map.getCameraPosition().zoom, 0.001f);
        assertEquals(43.0575, map.getCameraPosition().target.latitude, 0.0001);
        assertEquals(-87.937, map.getCameraPosition().target.longitude, 0.0001);
        assertEquals(2, map.getPolylines().size());
        assertEquals(0xFF3366CC, map.getPolylines().get(0).getColor());
        Marker stop = map.getMarkers().get(0);
        assertEquals("12th & Wells", stop.getTitle());
        assertEquals("Stop #2310, Northbound", stop.getSnippet());
        assertEquals(16, map.getMarkers().size() - 4);
        Marker bus = buses(map).get(0);
        assertTrue(bus.getTitle(), bus.getTitle().startsWith("12 - "));

        map.performMarkerClick(bus);
        map.performInfoWindowClick(bus);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectedBusActivity.class.getName(), started.getComponent().getClassName());
        int busNumber = Integer.parseInt(bus.getSnippet().replaceAll("Bus #(\\d+) .*", "$1"));
        assertEquals(busNumber, started.getIntExtra("com.mctstracker.BUS_NUMBER", 0));
    }

    @Test
    public void goldLineFindsItsBusesUnderTheServerName() throws Exception {
        server = startServer();
        SelectedTrackerActivity activity = open("GOLD");
        GoogleMap map = mapOf(activity);
        waitFor(() -> buses(map).size() == 4);

        assertEquals("GOLD Line", activity.getSupportActionBar().getTitle().toString());
        for (Marker bus : buses(map)) {
            assertTrue(bus.getTitle(), bus.getTitle().startsWith("GOLD - "));
        }
    }

    @Test
    public void unreachableServerShowsOneErrorAndStopsPolling() throws Exception {
        StubServer gone = StubServer.start();
        System.setProperty("mctstracker.server", gone.baseUrl());
        gone.stop();
        SelectedTrackerActivity activity = open("GOLD");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("Problem fetching bus locations",
                shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        java.lang.reflect.Field polling = SelectedTrackerActivity.class.getDeclaredField("scheduledTask");
        polling.setAccessible(true);
        assertNull(polling.get(activity));
    }
}
