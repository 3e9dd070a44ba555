/*
 * Runs ItinerarySelectionActivity against StubServer: plan() starts it with RouteParams in the
 * intent extra, the activity asks the server named by the mctstracker.server system property for a
 * trip plan, and its list turns visible once results arrive. The first test recreates the
 * activity, checks the restored rows, clicks one and builds DirectionsActivity from the started
 * intent to check its legs and map. The second points the property at a port with nothing
 * listening and expects the connection dialog. The property must be set before plan() and is
 * cleared in stop() so it does not carry into other tests.
 */
package com.brimenex.mctstracker.directions;

import static com.brimenex.mctstracker.directions2.AddressInputFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brimenex.mctstracker.R;
import com.brimenex.mctstracker.directions.models.OTPResults;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import directionsloader.RouteParams;

import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** The itinerary list from the stub's trip plan, and the chosen itinerary's legs and map. */
@RunWith(RobolectricTestRunner.class)
public class ItinerarySelectionActivityTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own stub, stopped in
     * stop().
     */
    private final StubServer server = StubServer.start();

    @After
    public void stop() {
        System.clearProperty("mctstracker.server");
        server.stop();
    }

    /** From Wisconsin & 35th to City Hall, leaving now. */
    private static ActivityController<ItinerarySelectionActivity> plan() {
        RouteParams params = new RouteParams();
        // The current time, so the plan is for leaving now.
        params.date = new Date();
        params.startLocation = new LatLng(43.0386, -87.9585);
        params.endLocation = new LatLng(43.0415, -87.9097);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItinerarySelectionActivity.class)
                .putExtra("com.brimenex.mctstracker.directions.routeHelper", params);
        return Robolectric.buildActivity(ItinerarySelectionActivity.class, intent).setup();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsItinerariesKeepsThemAndShowsTheChosenOne() throws Exception {
        System.setProperty("mctstracker.server", server.baseUrl());
        ActivityController<ItinerarySelectionActivity> controller = plan();
        // Visibility is the sign the plan has loaded; waitFor fails after about five seconds.
        waitFor(() -> controller.get().getListView().getVisibility() == View.VISIBLE);
        int count = controller.get().getListView().getAdapter().getCount();
        // More than one itinerary, so the count check after recreation below means something.
        assertTrue(count > 1);

        controller.recreate(); // a rotation: the list comes back from the saved state
        ItinerarySelectionActivity activity = controller.get();
        assertFalse(activity.isFinishing());
        ListView list = activity.getListView();
        assertEquals(View.VISIBLE, list.getVisibility());
        // The same count after recreation shows the list was restored rather than left empty.
        assertEquals(count, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(text(row, R.id.beginAndEndTimeText).contains(" - "));
        assertTrue(text(row, R.id.durationText).matches("\\d+ min"));
        assertTrue(text(row, R.id.walkingText).matches("\\d+ min walking"));
        // "transfers?" accepts both "1 transfer" and plural counts.
        assertTrue(text(row, R.id.transfersText).matches("\\d+ transfers?"));
        assertTrue(text(row, R.id.departureStopText).contains(" from Wisconsin & "));

        list.performItemClick(null, 0, 0);
        // Row 0's click is expected to start DirectionsActivity, with the chosen itinerary as a
        // parcelable extra.
        Intent chosen = shadowOf(activity).getNextStartedActivity();
        OTPResults.Itinerary itinerary = chosen.getParcelableExtra(DirectionsActivity.EXTRA_ITINERARY);
        DirectionsActivity directions = Robolectric.buildActivity(DirectionsActivity.class, chosen).setup().get();
        ListView legs = directions.findViewById(R.id.directionsLegList);
        assertEquals(itinerary.legs.size(), legs.getAdapter().getCount());
        int bus = 0;
        while (itinerary.legs.get(bus).bus == null) bus++;
        View busRow = legs.getAdapter().getView(bus, null, legs);
        OTPResults.BusStop stop = itinerary.legs.get(bus).bus;
        assertTrue(text(busRow, R.id.legTitle).startsWith(stop.shortName + " from " + stop.stopName + " #" + stop.stopId));
        // Distance in miles or meters, minutes, then a start - end range in parentheses.
        assertTrue(text(busRow, R.id.legDistance).matches("[\\d.]+(mi|m), \\d+ min \\(.+ - .+\\)"));
        assertTrue(text(busRow, R.id.legBusLabel).contains("#" + stop.stopId + ", scheduled "));

        GoogleMap[] map = new GoogleMap[1];
        ((MapView) directions.findViewById(R.id.directionsMap)).getMapAsync(m -> map[0] = m);
        // Idling the main looper lets getMapAsync deliver its callback.
        shadowOf(Looper.getMainLooper()).idle();
        // Two polylines per leg; the one at 2 × bus + 1 carries the bus leg's assigned color.
        assertEquals(2 * itinerary.legs.size(), map[0].getPolylines().size());
        assertEquals(itinerary.cols[bus], map[0].getPolylines().get(2 * bus + 1).getColor());
        assertEquals(stop.getBusName(), map[0].getMarkers().get(0).getTitle());
    }

    @Test
    public void failedPlanShowsTheConnectionDialog() throws Exception {
        // Port 1 on loopback, where nothing is expected to listen, so the plan request fails.
        System.setProperty("mctstracker.server", "http://127.0.0.1:1");
        ActivityController<ItinerarySelectionActivity> controller = plan();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Connection error", shadowOf(dialog).getTitle().toString());
        // OK on the connection dialog is expected to finish the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }
}
