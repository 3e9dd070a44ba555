/*
 * Checks ArrivalTimes for single stops against the stub server and provides the static helpers
 * that ArrivalPagesTest imports. The helpers run in a fixed pattern: the stub is started and its
 * URL published before any activity is built, main-looper idling is combined with sleeps to
 * collect answers that arrive from background downloads, and an activity counts as loaded once its
 * progress view is gone. Tests compare the shown rows with the stub's own XML predictions, fetched
 * directly over HTTP. They read the recents and favorites databases the activity wrote, and they
 * simulate failed fetches by stopping the stub partway through a test.
 */
package com.brimenex.mctstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.recents.RecentsDatabase;
import app.recents.Stop;
import favorites.FavoritesDatabase;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** The arrival times of one stop, from the stub server; its statics serve ArrivalPagesTest too. */
@RunWith(RobolectricTestRunner.class)
public class ArrivalTimesTest {
    /**
     * Initialised per test instance, so it is the application Robolectric created for this test.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;

    /** The stub server, offering no data update (so no update dialog comes up on the main screen). */
    static StubServer startStub() {
        StubServer server = StubServer.start();
        server.setUpdateVersion(43);
        System.setProperty("mctstracker.server", server.baseUrl());
        return server;
    }

    static void stopStub(StubServer server) {
        // The property is cleared first. A null server is allowed because the failure test stops
        // the stub itself and nulls the field.
        System.clearProperty("mctstracker.server");
        if (server != null) {
            server.stop();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (downloads post their answers to it). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1500 rounds of idle() plus a 20 ms sleep, about 30 seconds. The condition is
        // checked once more afterwards, so a timeout fails with "timed out" instead of passing
        // silently.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Starts ArrivalTimes with the intent and waits for its first answer. */
    static ArrivalTimes open(Intent intent) throws InterruptedException {
        ArrivalTimes activity = Robolectric.buildActivity(ArrivalTimes.class, intent).setup().get();
        // A hidden progress view marks the first answer as handled, whether it produced rows, the
        // empty label or an error dialog, as with the unknown stop 9999.
        waitFor(() -> activity.findViewById(R.id.arrivalsProgress).getVisibility() == View.GONE);
        return activity;
    }

    /** The options menu as the action bar holds it. */
    static Menu menu(AppCompatActivity activity) {
        // Idles first so that pending menu changes are applied before the AppCompat toolbar's menu
        // is read.
        idle();
        return ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    /** Each row's texts, joined by " | ". */
    static List<String> rows(ListView list, int... ids) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView builds a fresh row for every position, so rows that
            // are off screen are read too. Each id must name a TextView in the row, or the cast
            // fails.
            View row = list.getAdapter().getView(i, null, list);
            List<String> texts = new ArrayList<>();
            for (int id : ids) {
                texts.add(((TextView) row.findViewById(id)).getText().toString());
            }
            rows.add(String.join(" | ", texts));
        }
        return rows;
    }

    @Before
    public void startServer() {
        server = startStub();
    }

    @After
    public void stopServer() {
        stopStub(server);
    }

    /** "route | destination" of each bus the stub predicts for the stop, in lower case, sorted. */
    private List<String> stubArrivals(int stop) throws Exception {
        String xml;
        try (InputStream in = new URL(server.baseUrl() + "/bustime/map/getStopPredictions.jsp?stop=" + stop).openStream()) {
            // Only &amp; is unescaped, which is enough for names such as "12th & State"; other
            // entities stay as they are.
            xml = new String(in.readAllBytes(), "UTF-8").replace("&amp;", "&");
        }
        List<String> buses = new ArrayList<>();
        // The non-greedy groups pair each route with the destination that directly follows it. A
        // tag placed between the two would not match.
        for (Matcher m = Pattern.compile("<rn>(.*?)</rn><fd>(.*?)</fd>").matcher(xml); m.find(); ) {
            // Both sides are lower-cased and sorted, so the comparison ignores case and display
            // order.
            buses.add((m.group(1) + " | " + m.group(2)).toLowerCase());
        }
        Collections.sort(buses);
        return buses;
    }

    private String favoriteTitle(ArrivalTimes activity) {
        return menu(activity).findItem(R.id.arrivalsFavorite).getTitle().toString();
    }

    @Test
    public void stopListsTheStubsBusesSavesTheRecentAndTogglesTheFavorite() throws Exception {
        ArrivalTimes activity = open(ArrivalTimes.newIntent(context, 1527));
        assertEquals("Stop #1527", activity.getTitle().toString());
        List<String> shown = new ArrayList<>();
        for (String row : rows(activity.findViewById(R.id.arrivalsList),
                R.id.arrivalRoute, R.id.arrivalDestination, R.id.arrivalMinutes)) {
            // Each row must read "route | destination | N min". The minutes are cut at the last
            // separator before comparing, leaving only the route and destination that come from
            // the stub.
            assertTrue(row, row.matches(".* \\| .* \\| \\d+ min"));
            shown.add(row.substring(0, row.lastIndexOf(" | ")).toLowerCase());
        }
        Collections.sort(shown);
        assertEquals(stubArrivals(1527), shown);

        // New helper instances read the same database file the activity wrote to.
        String database = BusTrackerApp.getDatabaseName(context);
        Stop recent = new RecentsDatabase(context, database).getRecents().get(0);
        assertEquals("Wisconsin & 4th | 1527", recent.getName() + " | " + recent.getStopId());

        FavoritesDatabase favorites = new FavoritesDatabase(context, database);
        assertEquals("Add to favorites", favoriteTitle(activity));
        menu(activity).performIdentifierAction(R.id.arrivalsFavorite, 0);
        // A favorite prints as "name : Stop #id" inside the list's brackets.
        assertEquals("[Wisconsin & 4th : Stop #1527]", favorites.getFavorites().toString());
        assertEquals("Remove from favorites", favoriteTitle(activity));
        menu(activity).performIdentifierAction(R.id.arrivalsFavorite, 0);
        assertFalse(favorites.exists(1527));
        assertEquals("Add to favorites", favoriteTitle(activity));
    }

    @Test
    public void aGivenRouteNarrowsTheListAndARouteNotServingTheStopSaysNoArrivals() throws Exception {
        // createIntent with a route limits the rows to route "30". The isEmpty check keeps an
        // empty list from passing, since nCopies of size 0 would equal it.
        List<String> routes = rows(open(ArrivalTimes.createIntent(context, 1527, "30"))
                .findViewById(R.id.arrivalsList), R.id.arrivalRoute);
        assertFalse(routes.isEmpty());
        assertEquals(Collections.nCopies(routes.size(), "30"), routes);

        // Route 12 does not serve stop 1527 in the stub, so the empty label shows and the list is
        // hidden.
        ArrivalTimes route12 = open(ArrivalTimes.createIntent(context, 1527, "12"));
        assertEquals(View.VISIBLE, route12.findViewById(R.id.arrivalsEmpty).getVisibility());
        assertEquals(View.GONE, route12.findViewById(R.id.arrivalsList).getVisibility());
    }

    @Test
    public void failedFetchesShowTheErrorDialogOnOpenRefreshAndReturn() throws Exception {
        // The stub has no stop 9999, so opening it shows an error dialog and hides the favorite
        // action.
        ArrivalTimes unknown = open(ArrivalTimes.newIntent(context, 9999));
        AlertDialog unknownStop = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(unknownStop.isShowing());
        assertFalse(menu(unknown).findItem(R.id.arrivalsFavorite).isVisible());
        unknownStop.dismiss();

        ActivityController<ArrivalTimes> controller =
                Robolectric.buildActivity(ArrivalTimes.class, ArrivalTimes.newIntent(context, 2313)).setup();
        ListView list = controller.get().findViewById(R.id.arrivalsList);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        // The stub is stopped so that later fetches fail, and the field is nulled so that @After
        // does not stop it twice.
        server.stop();
        server = null;

        menu(controller.get()).performIdentifierAction(R.id.arrivalsRefresh, 0);
        // A dialog different from the earlier one shows that the refresh raised a new error.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != unknownStop);
        AlertDialog onRefresh = ShadowAlertDialog.getLatestAlertDialog();
        onRefresh.dismiss();

        // Cycling back to resumed fetches again, and that fetch fails too, so a third dialog
        // appears. The list's rows are checked afterwards.
        controller.pause().stop().restart().start().resume();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != onRefresh);
        // The rows of the last good answer stay.
        assertFalse(rows(list, R.id.arrivalRoute).isEmpty());
    }
}
