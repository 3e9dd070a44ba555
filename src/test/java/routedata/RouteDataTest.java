/*
 * Runs the real route tasks against a `StubServer` started for each test. The `mctstracker.server`
 * property points their requests at it. Each task is executed asynchronously. Its callback stores
 * the result in an `AtomicReference`, and `RoutePickerFragmentTest.waitFor` polls until that is
 * set. Results are wrapped in arrays, so a null result still counts as having arrived.
 */
package routedata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.picker.RoutePickerFragmentTest;

import java.lang.ref.WeakReference;
import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RouteDataTest {
    private StubServer server;

    @Before
    public void setUp() {
        server = StubServer.start();
        // The failure test below swaps this address for a dead port, which shows the tasks read it
        // for their requests.
        System.setProperty("mctstracker.server", server.baseUrl());
    }

    @After
    public void tearDown() {
        // Clearing the property keeps this test's server address from leaking into later tests in
        // the same JVM.
        System.clearProperty("mctstracker.server");
        server.stop();
    }

    @Test
    public void catalogLoadsBundledRoutesAndNullWithoutContext() {
        Context context = RuntimeEnvironment.getApplication();
        RouteCatalog catalog = loadCatalog(new WeakReference<>(context))[0];
        // The route map is keyed by display name, and its value is the route id before the first "
        // - ".
        assertEquals("12 - Teutonia - Hampton", catalog.getRouteNames().get(0));
        assertEquals(4, catalog.getRouteNames().size());
        assertEquals("GOLD", catalog.getRouteMap().get("GOLD - Gold Line"));
        assertEquals("12", catalog.getRouteMap().get("12 - Teutonia - Hampton"));

        // A weak reference to null, as after a context is collected, makes the task deliver a null
        // catalog instead of failing.
        RouteCatalog[] none = loadCatalog(new WeakReference<>(null));
        assertNull(none[0]);
    }

    @Test
    public void stopMatchesOnlyWhenItsNameHoldsEveryKeyword() {
        StopInfo stop = new StopInfo("Teutonia & Burleigh", 2316);
        // Matching ignores case and accepts substrings: "teut" and "BUR" both occur in the name.
        // An empty keyword list matches any stop, and one absent keyword ("keefe") fails the whole
        // match.
        assertTrue(stop.matchesAll(List.of("teut", "BUR")));
        assertTrue(stop.matchesAll(List.of()));
        assertFalse(stop.matchesAll(List.of("teut", "keefe")));
    }

    @Test
    public void lookupMergesFetchedDirectionIntoFallbackRoute() {
        StopInfo[] south = {new StopInfo("Somewhere", 1)};
        Map<String, StopInfo[]> directions = new LinkedHashMap<>();
        directions.put("SOUTH", south);
        directions.put("NORTH", new StopInfo[0]);
        // The fallback route has one SOUTH stop and an empty NORTH, and the request asks for
        // NORTH.
        Object[] result = lookup(new RouteRequest("12", "NORTH", new RouteInfo(directions, "12")));
        assertEquals("12", result[0]);
        Map<String, StopInfo[]> merged = ((RouteInfo) result[1]).getDirections();
        // SOUTH is the very same array, so only the requested direction is replaced by the fetched
        // one.
        assertSame(south, merged.get("SOUTH"));
        assertEquals(8, merged.get("NORTH").length);
        assertEquals("12th & Wells", merged.get("NORTH")[0].getName());
        assertEquals(2310, merged.get("NORTH")[0].getNumber());

        // the whole route, without a direction
        RouteInfo gold = (RouteInfo) lookup(new RouteRequest("GOLD", null, null))[1];
        assertEquals(2, gold.getDirections().size());
    }

    @Test
    public void failedLookupReportsNoNameAndNoRoute() throws Exception {
        // Port 0 takes a free port, and closing the socket leaves nothing listening there, so the
        // lookup's connection fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("mctstracker.server", "http://127.0.0.1:" + closed.getLocalPort());
        }
        Map<String, StopInfo[]> directions = new LinkedHashMap<>();
        // Even with a fallback route, a failed fetch yields a null name and a null route rather
        // than the fallback.
        assertArrayEquals(new Object[]{null, null},
                lookup(new RouteRequest("12", "NORTH", new RouteInfo(directions, "12"))));
        assertArrayEquals(new Object[]{null, null}, lookup(new RouteRequest("12", null, null)));
    }

    private static RouteCatalog[] loadCatalog(WeakReference<Context> context) {
        AtomicReference<RouteCatalog[]> got = new AtomicReference<>();
        // The one-element array lets a null catalog be told apart from no result yet, since
        // `waitFor` checks the reference for null.
        new RouteCatalogTask(routes -> got.set(new RouteCatalog[]{routes}), context).execute();
        RoutePickerFragmentTest.waitFor(() -> got.get() != null);
        return got.get();
    }

    private static Object[] lookup(RouteRequest request) {
        AtomicReference<Object[]> got = new AtomicReference<>();
        new StopLookupTask(new StopLookupCallback() {
            @Override
            protected void onLookupResult(String name, RouteInfo route) {
                // The name and route are stored as a pair in one array, so a failed lookup with
                // both null still ends the wait.
                got.set(new Object[]{name, route});
            }
        }).execute(request);
        RoutePickerFragmentTest.waitFor(() -> got.get() != null);
        return got.get();
    }
}
