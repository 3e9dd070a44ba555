package com.brimenex.mctstracker;

import static com.brimenex.mctstracker.ArrivalsTesting.menu;
import static com.brimenex.mctstracker.ArrivalsTesting.open;
import static com.brimenex.mctstracker.ArrivalsTesting.rows;
import static com.brimenex.mctstracker.ArrivalsTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import app.recents.RecentsDatabase;
import favorites.FavoritesDatabase;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** The arrival times of one stop, from the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ArrivalTimesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void startServer() {
        server = ArrivalsTesting.startServer();
    }

    @After
    public void stopServer() {
        ArrivalsTesting.stopServer(server);
    }

    /** "route | destination" of each bus the stub predicts for the stop, in lower case, sorted. */
    private List<String> stubArrivals(int stop) throws Exception {
        String xml;
        try (InputStream in = new URL(server.baseUrl() + "/bustime/map/getStopPredictions.jsp?stop=" + stop).openStream()) {
            xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<String> buses = new ArrayList<>();
        Matcher m = Pattern.compile("<rn>(.*?)</rn><fd>(.*?)</fd>").matcher(xml.replace("&amp;", "&"));
        while (m.find()) {
            buses.add((m.group(1) + " | " + m.group(2)).toLowerCase(Locale.US));
        }
        Collections.sort(buses);
        return buses;
    }

    @Test
    public void stopListsTheStubsBusesSavesTheRecentAndTogglesTheFavorite() throws Exception {
        ArrivalTimes activity = open(ArrivalTimes.newIntent(context, 1527));
        assertEquals("Stop #1527", activity.getTitle().toString());

        ListView list = activity.findViewById(R.id.arrivalsList);
        List<String> shown = new ArrayList<>();
        for (String row : rows(list, R.id.arrivalRoute, R.id.arrivalDestination, R.id.arrivalMinutes)) {
            assertTrue(row, row.matches(".* \\| .* \\| \\d+ min"));
            shown.add(row.substring(0, row.lastIndexOf(" | ")).toLowerCase(Locale.US));
        }
        Collections.sort(shown);
        List<String> expected = stubArrivals(1527);
        assertTrue(expected.size() >= 4);
        assertEquals(expected, shown);

        String database = BusTrackerApp.getDatabaseName(context);
        assertEquals(1527, new RecentsDatabase(context, database).getRecents().get(0).getStopId());
        assertEquals("Wisconsin & 4th", new RecentsDatabase(context, database).getRecents().get(0).getName());

        MenuItem favorite = menu(activity).findItem(R.id.arrivalsFavorite);
        assertTrue(favorite.isVisible());
        assertEquals("Add to favorites", favorite.getTitle().toString());
        menu(activity).performIdentifierAction(R.id.arrivalsFavorite, 0);
        assertTrue(new FavoritesDatabase(context, database).exists(1527));
        assertEquals("Wisconsin & 4th : Stop #1527", String.valueOf(new FavoritesDatabase(context, database).getFavorites().get(0)));
        assertEquals("Remove from favorites", menu(activity).findItem(R.id.arrivalsFavorite).getTitle().toString());

        menu(activity).performIdentifierAction(R.id.arrivalsFavorite, 0);
        assertFalse(new FavoritesDatabase(context, database).exists(1527));
        assertEquals("Add to favorites", menu(activity).findItem(R.id.arrivalsFavorite).getTitle().toString());
    }

    @Test
    public void aGivenRouteNarrowsTheListAndARouteNotServingTheStopSaysNoArrivals() throws Exception {
        ArrivalTimes route30 = open(ArrivalTimes.createIntent(context, 1527, "30"));
        List<String> routes = rows(route30.findViewById(R.id.arrivalsList), R.id.arrivalRoute);
        assertFalse(routes.isEmpty());
        assertEquals(Collections.nCopies(routes.size(), "30"), routes);

        ArrivalTimes route12 = open(ArrivalTimes.createIntent(context, 1527, "12"));
        assertEquals(View.VISIBLE, route12.findViewById(R.id.arrivalsEmpty).getVisibility());
        assertEquals(View.GONE, route12.findViewById(R.id.arrivalsList).getVisibility());
        assertTrue(menu(route12).findItem(R.id.arrivalsFavorite).isVisible());
    }

    @Test
    public void failedFetchesShowTheErrorDialogOnOpenRefreshAndReturn() throws Exception {
        ArrivalTimes unknown = open(ArrivalTimes.newIntent(context, 9999));
        AlertDialog unknownStop = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(unknownStop.isShowing());
        assertFalse(menu(unknown).findItem(R.id.arrivalsFavorite).isVisible());
        unknownStop.dismiss();

        ActivityController<ArrivalTimes> controller =
                Robolectric.buildActivity(ArrivalTimes.class, ArrivalTimes.newIntent(context, 2313)).setup();
        ArrivalTimes activity = controller.get();
        waitFor(() -> activity.findViewById(R.id.arrivalsList).getVisibility() == View.VISIBLE);
        server.stop();
        server = null;

        menu(activity).performIdentifierAction(R.id.arrivalsRefresh, 0);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != unknownStop);
        AlertDialog onRefresh = ShadowAlertDialog.getLatestAlertDialog();
        onRefresh.dismiss();

        controller.pause().stop().restart().start().resume();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != onRefresh);
        assertNotSame(onRefresh, ShadowAlertDialog.getLatestAlertDialog());
        // The rows of the last good answer stay.
        assertFalse(rows(activity.findViewById(R.id.arrivalsList), R.id.arrivalRoute).isEmpty());
    }
}
