/*
 * Checks the parsing rules behind the tracking screens and the route list page under Robolectric,
 * so Android views, logs and broadcasts work. The first tests feed small XML strings straight into
 * RouteParser and XmlRouteParseTask and check the parsed routes, buses, route-list rows and
 * predictions. The last two add MapSelectionFragment to a bare AppCompatActivity and inspect its
 * ListView. The reload test overwrites the installed routes file, then writes the saved bytes back
 * and resets the caches in a finally block, so later tests read the bundled file again.
 */
package com.brimenex.mctstracker.maptrack;

import static com.brimenex.mctstracker.maptrack.SelectedTrackerActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import bus.map.BusMarkerData;
import bus.map.RouteData;
import bus.map.RouteParser;
import bus.map.StopData;

import com.brimenex.mctstracker.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import tracking.Analytics;

/** The parsing rules of the tracking screens, and the route list the tracking page shows. */
@RunWith(RobolectricTestRunner.class)
public class TrackingRulesTest {

    @Test
    public void routeFileGivesColourBothDirectionsAndUniqueStops() {
        // Two directions (pa) with two points (pt) each. Stop 10 appears twice, as S10 on the
        // first direction and as 10 on the second, with different names. Because the assertions
        // expect S10 to give stop number 10, the test can tell which copy of the duplicate is
        // kept.
        String xml = "<route><c>#3366CC</c><pas><pa><dd>NORTH</dd>"
                + "<pt><lat>43.1</lat><lon>-87.9</lon><bs><id>S10</id><st>12TH &amp; WELLS</st></bs></pt>"
                + "<pt><lat>43.2</lat><lon>-87.9</lon></pt></pa><pa><dd>SOUTH</dd>"
                + "<pt><lat>43.2</lat><lon>-87.8</lon><bs><id>10</id><st>OTHER</st></bs></pt>"
                + "<pt><lat>43.1</lat><lon>-87.8</lon><bs><id>11</id><st>STATE</st></bs></pt></pa></pas></route>";
        RouteData route = RouteParser.parseRoute(
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "UTF-8");

        // The six-digit colour #3366CC gets a full alpha byte added, giving 0xFF3366CC.
        assertEquals(0xFF3366CC, route.color);
        // The flag picks one of the two directions; in each, the two points form one segment of
        // size two.
        assertEquals(2, route.getDirection(false).segments.get(0).size());
        assertEquals(2, route.getDirection(true).segments.get(0).size());
        // Stop 10 comes twice: the first (north) one is kept.
        assertEquals(2, route.stops.size());
        StopData first = route.stops.get(0);
        // The upper-case, entity-escaped name comes back recased with the entity decoded. The
        // description joins the stop number with the direction word, so NORTH becomes Northbound.
        assertEquals(10, first.getStopNumber());
        assertEquals("12th & Wells", first.getName());
        assertEquals("Stop #10, Northbound", first.getDescription());
        assertEquals("Stop #11, Southbound", route.stops.get(1).getDescription());
        // Two directions with one segment each give two polylines.
        assertEquals(2, RoutePolylines.buildPolylines(route).size());

        // The same file indented gives the same directions, points and stops.
        RouteData indented = RouteParser.parseRoute(new ByteArrayInputStream(
                xml.replace("><", ">\n  <").getBytes(StandardCharsets.UTF_8)), "UTF-8");
        // Whitespace between tags must add no text and no empty items: the indented parse has to
        // match on every compared part.
        assertEquals(route.toString(), indented.toString());
        assertEquals(route.getDirection(false).segments, indented.getDirection(false).segments);
        assertEquals(route.getDirection(true).segments, indented.getDirection(true).segments);
        assertEquals(route.stops.toString(), indented.stops.toString());
    }

    @Test
    public void busesTakeTheBundledRouteNameAndABadBusDiscardsAll() {
        // The route code GOL is shown under the bundled name GOLD, and the direction code dn=E is
        // what the snippet's Eastbound is expected to come from.
        String bus = "<bus><id>5130</id><rt>GOL</rt><dd>EAST</dd><dn>E</dn><lat>43.04</lat>"
                + "<lon>-87.91</lon><fs>DOWNTOWN</fs></bus>";
        List<BusMarkerData> buses = RouteParser.parseBuses("<buses>\n  " + bus + "\n</buses>", null);

        assertEquals(1, buses.size());
        assertEquals(5130, buses.get(0).busNumber);
        assertEquals("GOLD - DOWNTOWN", buses.get(0).marker.getTitle());
        assertEquals("Bus #5130 Eastbound", buses.get(0).marker.getSnippet());
        // With dn removed from its only bus, parseBuses returns null rather than an empty or
        // partial list.
        assertNull(RouteParser.parseBuses("<buses>" + bus.replace("<dn>E</dn>", "") + "</buses>", null));
    }

    @Test
    public void routeListRowsPairTheTexts() {
        // Each r element becomes one row map, with n under key line1 and t under key line2, the
        // shape of a two-line list row.
        List<Map<String, String>> rows = RouteParser.parseRouteLines(
                "<routes><r><n>12</n><t>Teutonia</t></r><r><n>GOLD</n><t>Gold Line</t></r></routes>");

        assertEquals(Map.of("line1", "12", "line2", "Teutonia"), rows.get(0));
        assertEquals(Map.of("line1", "GOLD", "line2", "Gold Line"), rows.get(1));
    }

    @Test
    public void predictionsPairEachStopWithItsTimeAndAParseErrorIsReported() {
        // The callback does nothing. doInBackground is called directly on the test thread, so no
        // background task is started.
        XmlRouteParseTask task = new XmlRouteParseTask(track -> { }, new app.analytics.BusPredictionsEvent(1));
        // Three pre entries: the first two have both pt and st, and the third has no st and is
        // left out, so two entries come back.
        List<TrackEntry> entries = task.doInBackground("<bus><pre><pt>12TH &amp; STATE</pt>"
                + "<st>20261214 17:05</st></pre><pre><pt>VLIET</pt><st>soon</st></pre><pre><pt>LAST</pt></pre></bus>");

        assertEquals(2, entries.size());
        assertEquals("12TH & STATE", entries.get(0).label);
        // The time part 17:05 of the st value is shown as 5:05 PM. A value that does not parse as
        // a timestamp, such as soon, is kept as given.
        assertEquals("5:05 PM", entries.get(0).timestamp);
        assertEquals("soon", entries.get(1).timestamp);

        // Clearing the log first makes the parse error the first entry under the analytics tag.
        ShadowLog.clear();
        // The mismatched closing tag makes the parse fail: the task returns null and logs a
        // bus_parser_exception event.
        assertNull(task.doInBackground("<bus><pt>X</st></bus>"));
        assertTrue(ShadowLog.getLogsForTag(Analytics.TAG).get(0).msg.startsWith("error bus_parser_exception"));
    }

    /**
     * NATIVE graphics make Paint.measureText return real glyph widths, so the fit check below
     * compares real sizes.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void goldBadgeShowsItsFourCharactersWhole() {
        // A bare AppCompatActivity hosts the fragment, so only MapSelectionFragment's own rows are
        // measured.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MapSelectionFragment fragment = new MapSelectionFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ListView list = fragment.getListView();
        // Widths are given in dp and converted with the display density.
        float density = host.getResources().getDisplayMetrics().density;

        // Position 0 holds route 12 and position 3 the four-character route.
        for (int position : new int[] {0, 3}) {
            View row = list.getAdapter().getView(position, null, list);
            // Each row is measured at exactly 360 dp wide with unbounded height, then laid out, so
            // the badge gets a real width.
            row.measure(View.MeasureSpec.makeMeasureSpec(Math.round(360 * density), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
            TextView badge = row.findViewById(R.id.route);
            // room is the width left for text inside the badge after padding. The drawn text must
            // fit in it, or the label is cut.
            float room = badge.getWidth() - badge.getTotalPaddingLeft() - badge.getTotalPaddingRight();
            assertTrue(badge.getText() + " cut", badge.getPaint().measureText(badge.getText().toString()) <= room);
            if (position == 0) {
                assertEquals(Math.round(64 * density), badge.getWidth()); // "12" keeps the plain badge
            }
        }
    }

    @Test
    public void trackingPageListsRoutesWithColouredBadgesAndReloadsAfterAMapsUpdate() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MapSelectionFragment fragment = new MapSelectionFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ListView list = fragment.getListView();

        // The bundled routes file gives four rows.
        assertEquals(4, list.getAdapter().getCount());
        TextView badge = list.getAdapter().getView(0, null, list).findViewById(R.id.route);
        assertEquals("12", badge.getText().toString());
        // The badge background takes the route colour. The text is white on route 12's badge and
        // black on the row 3 badge.
        assertEquals(0xFF3366CC, ((GradientDrawable) badge.getBackground()).getColor().getDefaultColor());
        assertEquals(Color.WHITE, badge.getCurrentTextColor());
        TextView gold = list.getAdapter().getView(3, null, list).findViewById(R.id.route);
        assertEquals(Color.BLACK, gold.getCurrentTextColor());

        // A reload while the repository still holds the very list shown keeps its rows.
        context.sendBroadcast(new Intent(MapSelectionFragment.ACTION_RELOAD_MAPS).setPackage(context.getPackageName()));
        // Idling the main looper runs the receiver, which queues the reload's background work.
        shadowOf(Looper.getMainLooper()).idle();
        // AsyncTask.execute runs tasks one at a time, so this marker task runs only after the
        // reload's background part is done. The following idle then delivers that result.
        CountDownLatch unchanged = new CountDownLatch(1);
        AsyncTask.execute(unchanged::countDown);
        assertTrue(unchanged.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        // The repository still holds the same list, so the row count stays four.
        assertEquals(4, list.getAdapter().getCount());

        // This installed routes file is read into bundled here and written back in finally.
        File routes = new File(context.getFilesDir(), "maps/map_routes.mp3");
        byte[] bundled = Files.readAllBytes(routes.toPath());
        // One route only, so a completed reload shows exactly one row.
        Files.writeString(routes.toPath(), "<routes><r><n>12</n><t>Teutonia - Hampton</t></r></routes>");
        try {
            // Dropping the cached routes makes the reload read the rewritten file instead of the
            // cached list.
            MapRepository.resetCaches(context);
            // AsyncTask.execute runs its tasks one at a time: the first holds the background thread
            // until the receiver has queued the reload, the last ends once the reload has run.
            CountDownLatch received = new CountDownLatch(1);
            CountDownLatch reloaded = new CountDownLatch(1);
            AsyncTask.execute(() -> {
                try {
                    // Holds the single background thread until received is counted down.
                    received.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            });
            context.sendBroadcast(new Intent(MapSelectionFragment.ACTION_RELOAD_MAPS)
                    .setPackage(context.getPackageName()));
            // The broadcast is delivered, and its reload is queued behind the blocking task.
            shadowOf(Looper.getMainLooper()).idle();
            // Queued after the reload, so reloaded counts down only once the reload's background
            // work has finished.
            AsyncTask.execute(reloaded::countDown);
            // Releases the blocking task, letting the queue run the reload and then the marker.
            received.countDown();
            assertTrue(reloaded.await(10, TimeUnit.SECONDS));
            // The file was read off the UI thread; the shown list changes only on the UI thread.
            assertEquals(4, list.getAdapter().getCount());
            // The count drops to one only after the result has been delivered on the UI thread.
            waitFor(() -> list.getAdapter().getCount() == 1);
        } finally {
            // Restoring the saved bytes and resetting the caches again leaves the bundled routes
            // for the other tests.
            Files.write(routes.toPath(), bundled);
            MapRepository.resetCaches(context);
        }
    }
}
