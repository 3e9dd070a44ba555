/*
 * Drives RoutePickerFragment end to end against a local StubServer, which the mctstracker.server
 * property makes every resolved server URL go to. setUp shows the fragment in a bare activity and
 * waits for the route list. One test walks from route to direction, search and stop, ending at the
 * arrivals intent; the other points the property at a closed port. waitFor keeps the main looper
 * running so results posted from background tasks reach the views.
 */
package app.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.brimenex.mctstracker.ArrivalTimes;
import com.brimenex.mctstracker.R;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import routeui.StopListAdapter;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RoutePickerFragmentTest {
    private StubServer server;
    private AppCompatActivity activity;
    private View view;

    @Before
    public void setUp() {
        server = StubServer.start();
        // Set before the fragment is added, so its requests already resolve to the stub; tearDown
        // clears it so it cannot leak into other tests.
        System.setProperty("mctstracker.server", server.baseUrl());
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RoutePickerFragment fragment = RoutePickerFragment.newInstance();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        view = fragment.getView();
        // The spinner's first entry is the "Select Route" prompt, so a count above one means the
        // route list has arrived.
        waitFor(() -> spinner().getCount() > 1);
    }

    @After
    public void tearDown() {
        System.clearProperty("mctstracker.server");
        server.stop();
    }

    @Test
    public void picksRouteDirectionAndStopThenOpensArrivals() {
        List<String> routes = new ArrayList<>();
        for (int i = 0; i < spinner().getCount(); i++) routes.add((String) spinner().getItemAtPosition(i));
        assertEquals(List.of("Select Route", "12 - Teutonia - Hampton", "15 - Holton - Kinnickinnic",
                "30 - Sherman - Wisconsin", "GOLD - Gold Line"), routes);

        // Position 1 is route 12; picking it loads its directions, which fill the two radio
        // buttons once the directions group is made visible.
        spinner().setSelection(1);
        RadioButton north = view.findViewById(R.id.directionA);
        RadioButton south = view.findViewById(R.id.directionB);
        waitFor(() -> view.findViewById(R.id.directions).getVisibility() == View.VISIBLE);
        assertEquals("Northbound", north.getText().toString());
        assertEquals("Southbound", south.getText().toString());

        north.performClick();
        ListView list = view.findViewById(R.id.stopList);
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getCount() > 0);
        List<String> names = stopNames(list);
        List<String> sorted = new ArrayList<>(names);
        // Sorting with a null comparator uses natural String order, so the equality check proves
        // the list shows the stops alphabetically.
        sorted.sort(null);
        assertEquals(8, names.size());
        assertEquals(sorted, names);
        assertTrue(names.contains("Teutonia & Keefe"));

        // switching direction and back returns to the scroll position left
        list.setSelection(3);
        waitFor(() -> list.getFirstVisiblePosition() > 0);
        int left = list.getFirstVisiblePosition();
        south.performClick();
        // The first stop's number tells which direction is shown: southbound stops here start at
        // 2330 or above, northbound ones below. A newly shown direction starts at the top, and
        // going back north must restore left.
        waitFor(() -> firstStop(list) >= 2330 && list.getFirstVisiblePosition() == 0);
        north.performClick();
        waitFor(() -> firstStop(list) < 2330 && list.getFirstVisiblePosition() == left);

        // the search field's listener: every typed word must be in the name, in any case
        RoutePickerFragment fragment = (RoutePickerFragment) activity.getSupportFragmentManager().getFragments().get(0);
        // Calling the listener directly skips the search view; of the eight northbound stops, only
        // one contains both words.
        fragment.onQueryTextChange("TEUT bur");
        waitFor(() -> list.getCount() == 1);
        assertEquals(List.of("Teutonia & Burleigh"), stopNames(list));

        // The stop number is read before the click so the expected intent can be built with
        // ArrivalTimes.newIntent and compared by component and by each extra, not by Intent
        // equality.
        int stop = ((StopListAdapter) list.getAdapter()).getStopAt(0).getNumber();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        Intent expected = ArrivalTimes.newIntent(activity, stop);
        assertNotNull(started);
        assertEquals(expected.getComponent(), started.getComponent());
        for (String key : expected.getExtras().keySet()) {
            assertEquals(expected.getExtras().get(key), started.getExtras().get(key));
        }
    }

    @Test
    public void unreachableServerShowsRouteNotFound() throws Exception {
        // Binding port 0 takes a free port, and closing the socket when the try ends leaves
        // nothing listening there, so every request to it is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("mctstracker.server", "http://127.0.0.1:" + closed.getLocalPort());
        }
        // Position 2 is route 15; its failed direction download must bring up the route-not-found
        // dialog and leave the directions group hidden.
        spinner().setSelection(2);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.rp2_route_404_title), shadowOf(dialog).getTitle().toString());
        assertEquals(View.GONE, view.findViewById(R.id.directions).getVisibility());
    }

    private Spinner spinner() {
        return view.findViewById(R.id.routes);
    }

    private static int firstStop(ListView list) {
        return list.getCount() == 0 ? 0 : ((StopListAdapter) list.getAdapter()).getStopAt(0).getNumber();
    }

    private static List<String> stopNames(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((StopListAdapter) list.getAdapter()).getStopAt(i).getName());
        }
        return names;
    }

    /** Lets the background tasks and the main looper run until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // Fails after 15 seconds. Each round runs 50 ms of main-looper time so posted results and
        // delayed messages are handled, then sleeps 10 ms so background threads can progress.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
