/*
 * Tests MainActivity start-up and navigation. They cover the bundled data files installed under
 * the files directory, the drawer's titles and the fragment each entry shows, and the analytics
 * lines logged under Analytics.TAG, with durations measured against an advanced system clock. They
 * also cover the Directions page's location-permission flow and the update dialog fed by the stub
 * server. Only the update test starts a server, and @After clears the property and stops the
 * server when one exists.
 */
package com.brimenex.mctstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.picker.RoutePickerFragment;
import app.recents.RecentsFragment;

import com.brimenex.mctstracker.directions2.AddressInputFragment;
import com.brimenex.mctstracker.maptrack.MapSelectionFragment;
import com.brimenex.mctstracker.nearby.NearbyMapFragment;
import com.dd.CircularProgressButton;

import favorites.FavoritesFragment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import stubserver.StubServer;
import tracker.ui.StopPickerFragment;
import tracking.Analytics;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * PAGES and PAGE_CLASSES are index-aligned: drawer position i must show PAGE_CLASSES.get(i)
     * under the title PAGES.get(i).
     */
    private static final List<String> PAGES = Arrays.asList("Stop Number", "Favorites", "Recents",
            "Route Picker", "Nearby Stops", "Bus Tracking", "Directions");
    private static final List<Class<?>> PAGE_CLASSES = Arrays.asList(StopPickerFragment.class,
            FavoritesFragment.class, RecentsFragment.class, RoutePickerFragment.class,
            NearbyMapFragment.class, MapSelectionFragment.class, AddressInputFragment.class);

    private StubServer server;

    @After
    public void stopServer() {
        System.clearProperty("mctstracker.server");
        if (server != null) {
            server.stop();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void openPage(MainActivity activity, int position) {
        ListView drawer = activity.findViewById(R.id.main_drawer_list);
        // The drawer position is passed as both position and id, then the looper is idled so the
        // fragment change is applied.
        drawer.performItemClick(null, position, position);
        idle();
    }

    private static Fragment shownPage(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /** The duration the event's last report gives, or -1 when it was not reported. */
    private static long reportedDuration(String event) {
        // Every log line is scanned and the last match wins, so a later report of the same event
        // replaces an earlier one. lookingAt anchors at the start of the line but allows text
        // after the number; a line "event stop_number {duration=5004" gives 5004.
        long duration = -1;
        for (String line : analyticsLog()) {
            Matcher m = Pattern.compile("event " + event + " \\{duration=(\\d+)").matcher(line);
            if (m.lookingAt()) {
                duration = Long.parseLong(m.group(1));
            }
        }
        return duration;
    }

    private static List<String> analyticsLog() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Analytics.TAG)) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void startInstallsTheBundledDataAndTheDrawerOpensEveryPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        File files = activity.getFilesDir();
        // getDatabaseName is used as a path of its own, while the other files are resolved under
        // getFilesDir.
        assertTrue(new File(BusTrackerApp.getDatabaseName(activity)).isFile());
        assertTrue(new File(files, "recents.db").isFile());
        assertTrue(new File(files, "stop_info.db").isFile());
        assertTrue(new File(files, "maps/map_routes.mp3").isFile());
        assertTrue(new File(files, "maps/cols.mp3").isFile());

        ListAdapter entries = ((ListView) activity.findViewById(R.id.main_drawer_list)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            titles.add(entries.getItem(i).toString());
        }
        assertEquals(PAGES, titles);
        assertTrue(shownPage(activity) instanceof StopPickerFragment);
        assertTrue(analyticsLog().contains("screen MainActivity"));

        // Leaving a page stops the timer its viewDidAppear started; its event gives the time shown
        // (the start-up itself takes a few milliseconds of the clock).
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        openPage(activity, 1);
        assertEquals(5000, reportedDuration("stop_number"), 500);
        assertEquals(-1, reportedDuration("favorites"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        openPage(activity, 2);
        assertEquals(2000, reportedDuration("favorites"), 500);

        // Every position from 0 to 6 is opened in turn, and each must show its fragment class and
        // set the activity title.
        for (int i = 0; i < PAGES.size(); i++) {
            openPage(activity, i);
            assertEquals(PAGE_CLASSES.get(i), shownPage(activity).getClass());
            assertEquals(PAGES.get(i), activity.getTitle().toString());
        }
        // returnHome must bring back the Stop Number page after the last page, Directions.
        activity.returnHome();
        assertTrue(shownPage(activity) instanceof StopPickerFragment);
    }

    @Test
    public void directionsPageStartsLocationUpdatesOnceThePermissionIsGranted() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LocationManager locationManager =
                (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        openPage(activity, PAGES.indexOf("Directions"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // The permission has only been requested, so no GPS listener exists yet.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric does not answer the request by itself, so the permission is granted in the
        // shadow and the result callback is called by hand with the request's own code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void updatesWithANewerVersionAreListedInADialog() throws InterruptedException {
        // Unlike ArrivalTimesTest.startStub, no update version is set here, and the dialog below
        // is expected to list Maps and Stops.
        server = StubServer.start();
        System.setProperty("mctstracker.server", server.baseUrl());
        Robolectric.buildActivity(MainActivity.class).setup();

        // The manifest is fetched off the UI thread; its answer comes back through the main looper.
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ListView rows = dialog.getListView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            names.add(((TextView) rows.getAdapter().getView(i, null, rows)
                    .findViewById(R.id.updateName)).getText().toString());
        }
        assertEquals(Arrays.asList("Maps", "Stops"), names);

        // Download on each row on screen ends in its complete state.
        for (int i = 0; i < 2; i++) {
            // getChildAt indexes the rows on screen, so both rows must be laid out. The looper is
            // idled after each click.
            rows.getChildAt(i).findViewById(R.id.download_button).performClick();
            idle();
        }
        // Polls for up to about 10 seconds until both buttons report progress 100, which is
        // checked afterwards.
        for (int i = 0; i < 200 && !(progress(rows, 0) == 100 && progress(rows, 1) == 100); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(100, progress(rows, 0));
        assertEquals(100, progress(rows, 1));
    }

    private static int progress(ListView rows, int position) {
        // The download button is the CircularProgressButton library view, whose progress is read
        // directly.
        return ((CircularProgressButton) rows.getChildAt(position).findViewById(R.id.download_button)).getProgress();
    }
}
