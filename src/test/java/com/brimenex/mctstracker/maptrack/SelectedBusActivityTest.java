/*
 * Opens SelectedBusActivity for one bus number against the stub started by
 * SelectedTrackerActivityTest.startServer, which also sets the server property, and reuses that
 * class's waitFor. The first test checks the prediction list's time format and last stop, then the
 * refresh toast; the second asks for a bus number the test treats as unknown and expects a
 * download error dialog whose OK button finishes the activity.
 */
package com.brimenex.mctstracker.maptrack;

import static com.brimenex.mctstracker.maptrack.SelectedTrackerActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brimenex.mctstracker.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** One bus's predictions: the stops still ahead and when it reaches them. */
@RunWith(RobolectricTestRunner.class)
public class SelectedBusActivityTest {
    /**
     * Started anew for each test; stopServer clears the property and stops it.
     */
    private final StubServer server = SelectedTrackerActivityTest.startServer();

    @After
    public void stopServer() {
        System.clearProperty("mctstracker.server");
        server.stop();
    }

    private static SelectedBusActivity open(int bus) {
        // A plain activity that is built but not set up, used only as the context createIntent
        // takes.
        Activity from = Robolectric.buildActivity(Activity.class).get();
        return Robolectric.buildActivity(SelectedBusActivity.class, SelectedBusActivity.createIntent(from, bus))
                .setup().get();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheStopsAheadWithTheirTimesAndRefreshes() throws Exception {
        // 5100 is the stub's first bus of route 12, running north.
        SelectedBusActivity activity = open(5100);
        ListView list = activity.findViewById(R.id.selectedBusList);
        waitFor(() -> list.getVisibility() == View.VISIBLE);

        assertEquals("Bus #5100", activity.getSupportActionBar().getTitle().toString());
        int rows = list.getAdapter().getCount();
        assertTrue(rows > 0);
        for (int i = 0; i < rows; i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Each row title must be a clock time such as 8:05 PM; the failing text is the
            // assertion message.
            assertTrue(text(row, R.id.favoriteTitle), text(row, R.id.favoriteTitle).matches("\\d{1,2}:\\d\\d [AP]M"));
        }
        View last = list.getAdapter().getView(rows - 1, null, list);
        // The last row is the final stop still ahead.
        assertEquals("TEUTONIA & KEEFE", text(last, R.id.favoriteSubtitle));

        // The refresh menu item is expected to reload and confirm with the reloadedData toast.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.reloadedData), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownBusShowsTheDownloadErrorAndOkCloses() throws Exception {
        // Bus number 1, which this test treats as unknown to the stub.
        SelectedBusActivity activity = open(1);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Download error", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the dismissal so the finish is seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
