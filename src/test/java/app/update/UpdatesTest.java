/*
 * Exercises the data update flow against a StubServer. Bundled maps and stops data are installed,
 * the server's manifest is checked, and each updater with a newer version is shown as an
 * UpdateAdapter row whose download button starts or cancels the download and shows its progress.
 * Server switches set the offered version, a wrong hash, a broken zip or a slow download. The
 * tests check the button's progress, the updater's version and the files in the maps directory.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.robolectric.RuntimeEnvironment;

import com.brimenex.mctstracker.R;
import com.brimenex.mctstracker.maptrack.MapRepository;
import com.dd.CircularProgressButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.data.update.DownloadResource;
import app.data.update.UpdateCallback;
import app.data.update.UpdateChecker;
import app.picker.RoutePickerFragment;
import app.ui.update.UpdateAdapter;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    private StubServer server;
    private Context context;
    private Activity activity;

    @Before
    public void setUp() {
        server = StubServer.start();
        System.setProperty("mctstracker.server", server.baseUrl());
        context = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        System.clearProperty("mctstracker.server");
        server.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times, 50 ms apart, about ten seconds in all, idling the main looper
        // each round so callbacks posted from background work run; on timeout it returns without
        // failing and leaves the next assertion to catch it.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Installs the bundled data and checks the manifest, as DownloadManager does at start. */
    private List<DataUpdater> checkForUpdates() throws InterruptedException {
        UpdateChecker checker = new UpdateChecker(context);
        List<DataUpdater> updaters = new ArrayList<>();
        updaters.add(new MapsUpdater(context, DownloadResource.find("maps")));
        updaters.add(new StopsUpdater(context, DownloadResource.find("nearby")));
        boolean[] done = {false};
        for (DataUpdater updater : updaters) {
            // Each updater is installed from the bundle before it is attached to the checker, so
            // the check sees the bundled version, 43 in these tests.
            updater.ensureCopied();
            updater.setManifest(checker);
        }
        checker.checkForUpdates(new UpdateCallback() {
            @Override
            public void onResult(boolean error) {
                done[0] = true;
            }
        });
        // done is an array so the anonymous callback can set it; waiting ends once onResult runs,
        // whatever its error flag.
        waitFor(() -> done[0]);
        List<DataUpdater> ready = new ArrayList<>();
        for (DataUpdater updater : updaters) {
            // Only updaters whose installed version is below the offered one are kept; with the
            // stub's defaults both are listed, maps first and then stops, following the list
            // above.
            if (updater.hasUpdate()) ready.add(updater);
        }
        return ready;
    }

    /** The row UpdateAdapter shows for one updater, on screen. */
    private View row(List<DataUpdater> ready, int position) {
        ViewGroup screen = activity.findViewById(android.R.id.content);
        View row = new UpdateAdapter(activity, ready).getView(position, null, screen);
        screen.addView(row);
        return row;
    }

    /** The routes the Route Picker page lists when it is opened. */
    private static List<String> pickerRoutes() throws InterruptedException {
        // A fresh activity and picker on each call, so the routes reflect the map data installed
        // at that moment.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RoutePickerFragment picker = RoutePickerFragment.newInstance();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, picker).commitNow();
        Spinner routes = picker.getView().findViewById(R.id.routes);
        waitFor(() -> routes.getCount() > 1);
        List<String> names = new ArrayList<>();
        // Starts at 1 to skip the prompt entry at position 0.
        for (int i = 1; i < routes.getCount(); i++) {
            names.add((String) routes.getItemAtPosition(i));
        }
        return names;
    }

    private static CircularProgressButton download(View row) {
        CircularProgressButton button = row.findViewById(R.id.download_button);
        button.performClick();
        return button;
    }

    private File maps() {
        return new File(context.getFilesDir(), "maps");
    }

    @Test
    public void newerDataIsListedDownloadedAndInstalled() throws Exception {
        List<DataUpdater> ready = checkForUpdates();
        assertEquals(2, ready.size());
        View mapsRow = row(ready, 0);
        assertEquals("Maps", ((TextView) mapsRow.findViewById(R.id.updateName)).getText().toString());
        assertEquals("version 44 (you have version 43)",
                ((TextView) mapsRow.findViewById(R.id.updateVersions)).getText().toString());
        assertEquals("Stops", ((TextView) row(ready, 1).findViewById(R.id.updateName)).getText().toString());
        // Before the download the maps directory lacks 21.mp3 and the picker lacks route 21;
        // afterwards both must appear, showing the new files are installed and read by
        // MapRepository.
        assertFalse(Arrays.asList(maps().list()).contains("21.mp3"));
        assertFalse(pickerRoutes().contains("21 - North Avenue"));

        CircularProgressButton button = download(mapsRow);
        // Progress above 0 right after the click shows the download started at once; 100 marks
        // success, after which the version is 44 and no update is left.
        assertTrue(button.getProgress() > 0);
        waitFor(() -> !ready.get(0).isUpdating());
        assertEquals(100, button.getProgress());
        assertTrue(Arrays.asList(maps().list()).contains("21.mp3"));
        assertTrue(MapRepository.getRouteNames(context).contains("21"));
        assertTrue(pickerRoutes().contains("21 - North Avenue"));
        assertEquals(44, ready.get(0).getVersion());
        assertFalse(ready.get(0).hasUpdate());

        CircularProgressButton stops = download(row(ready, 1));
        ready.get(1).startDownload();
        waitFor(() -> !ready.get(1).isUpdating());
        assertEquals(100, stops.getProgress());
        assertEquals(44, ready.get(1).getVersion());
    }

    @Test
    public void noUpdateWhenTheServerOffersTheInstalledVersion() throws Exception {
        // With the server offering 43, the installed version, no updater may be listed.
        server.setUpdateVersion(43);
        assertTrue(checkForUpdates().isEmpty());
    }

    @Test
    public void hashMismatchAndBrokenZipEndInErrorAndKeepTheOldFiles() throws Exception {
        server.setBadHash(true);
        List<DataUpdater> ready = checkForUpdates();
        CircularProgressButton button = download(row(ready, 0));
        // A progress of -1 is the error state; the broken zip case then also checks that the maps
        // directory keeps its file count, still lacks 21.mp3, and the version stays 43.
        waitFor(() -> button.getProgress() == -1);
        assertEquals(-1, button.getProgress());

        server.setBadHash(false);
        server.setBrokenZip(true);
        ready = checkForUpdates();
        // Counted before the download, so a partial unzip or a removed old file would change the
        // count.
        int bundled = maps().list().length;
        CircularProgressButton again = download(row(ready, 0));
        waitFor(() -> again.getProgress() == -1);
        assertEquals(-1, again.getProgress());
        assertEquals(bundled, maps().list().length);
        assertFalse(Arrays.asList(maps().list()).contains("21.mp3"));
        assertEquals(43, ready.get(0).getVersion());
    }

    @Test
    public void tappingDuringADownloadCancelsIt() throws Exception {
        server.setDownloadDelay(1500);
        List<DataUpdater> ready = checkForUpdates();
        CircularProgressButton button = download(row(ready, 0));
        assertTrue(ready.get(0).isUpdating());
        // A second click while updating cancels: the updater stops at once and the button returns
        // to 0. The 2 s sleep outlasts the 1.5 s server delay, so any late completion would have
        // had time to raise the version above 43.
        button.performClick();
        assertFalse(ready.get(0).isUpdating());
        assertEquals(0, button.getProgress());
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(43, ready.get(0).getVersion());
    }
}
