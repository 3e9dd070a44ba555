/*
 * Tests the main screen's Stop Number, Favorites and Recents pages against a fresh stub server per
 * test, reusing ArrivalTimesTest's helpers for idling, waiting, opening ArrivalTimes and reading
 * list rows. State is built first with visit, which opens ArrivalTimes for given stops and can tap
 * the favorite action. Only then does mainOnPage build MainActivity and pick a drawer entry. The
 * favorites tests drive the list's multi-choice action mode, read through a private ListView
 * field, and confirm its dialogs. One test keeps the activity controller so that favorites can be
 * added while the activity is stopped.
 */
package com.brimenex.mctstracker;

import static com.brimenex.mctstracker.ArrivalTimesTest.idle;
import static com.brimenex.mctstracker.ArrivalTimesTest.menu;
import static com.brimenex.mctstracker.ArrivalTimesTest.open;
import static com.brimenex.mctstracker.ArrivalTimesTest.rows;
import static com.brimenex.mctstracker.ArrivalTimesTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** The stop number, recents and favorites pages of the main screen, each opening arrival times. */
@RunWith(RobolectricTestRunner.class)
public class ArrivalPagesTest {
    private StubServer server;

    @Before
    public void startServer() {
        // Shared with ArrivalTimesTest, so both classes set up and clear the stub and its system
        // property the same way.
        server = ArrivalTimesTest.startStub();
    }

    @After
    public void stopServer() {
        ArrivalTimesTest.stopStub(server);
    }

    /** Opens each stop's arrival times, tapping the favorite action there when asked to. */
    private static void visit(boolean favorite, int... stops) throws InterruptedException {
        // Stops are opened in the order given, and open waits for each stop's first answer before
        // the next one starts. The favorite action toggles, so visiting a stop that is already a
        // favorite with favorite set would remove it again.
        for (int stop : stops) {
            ArrivalTimes arrivals = open(ArrivalTimes.newIntent(RuntimeEnvironment.getApplication(), stop));
            if (favorite) {
                menu(arrivals).performIdentifierAction(R.id.arrivalsFavorite, 0);
            }
        }
    }

    /**
     * The drawer position is passed as both position and id. 0 is Stop Number, 1 Favorites and 2
     * Recents, in the drawer order MainActivityTest checks.
     */
    private static MainActivity mainOnPage(int page) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) activity.findViewById(R.id.main_drawer_list)).performItemClick(null, page, page);
        idle();
        return activity;
    }

    /**
     * For input that should be rejected: it submits with the Done action, requires that no
     * activity was started, and returns the title of the newest alert dialog.
     */
    private static String submitStop(MainActivity activity, String text) {
        EditText field = activity.findViewById(R.id.stop_number_text);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void doneOnAStopNumberOpensItsArrivals() throws Exception {
        MainActivity activity = mainOnPage(0);
        EditText field = activity.findViewById(R.id.stop_number_text);
        field.setText("2312");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // getNextStartedActivity pops the intent from the shadow's queue, so a later call returns
        // the next one or null. oneEnterPressSubmitsOnce relies on this.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArrivalTimes.class.getName(), next.getComponent().getClassName());

        ArrivalTimes arrivals = open(next);
        assertEquals("Stop #2312", arrivals.getTitle().toString());
        List<String> routes = rows(arrivals.findViewById(R.id.arrivalsList), R.id.arrivalRoute);
        assertFalse(routes.isEmpty());
        // allMatch is true on an empty list, so the isEmpty check above is what makes this
        // assertion mean anything.
        assertTrue(routes.stream().allMatch("12"::equals));
    }

    @Test
    public void oneEnterPressSubmitsOnce() {
        MainActivity activity = mainOnPage(0);
        EditText field = activity.findViewById(R.id.stop_number_text);
        field.setText("2312");
        field.requestFocus();
        // Both the down and the up event of one Enter press are sent. The test then expects
        // exactly one started ArrivalTimes, so submitting on both events would fail the second
        // assertion.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();

        assertEquals(ArrivalTimes.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void anEmptyStopNumberOrTextShowsItsDialogAndOpensNothing() {
        MainActivity activity = mainOnPage(0);
        // An empty field gets the no-stop-info headline, while "12a" is not a number and gets "Bad
        // stop number". The first dialog is dismissed before the second submit.
        assertEquals(activity.getString(R.string.noStopInfoHeadline), submitStop(activity, ""));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertEquals("Bad stop number", submitStop(activity, "12a"));
    }

    @Test
    public void recentsListOpenedStopsNewestFirstAndOpenThem() throws Exception {
        // 4411 is opened before 2316, so a newest-first list puts 2316 at position 0.
        visit(false, 4411, 2316);
        MainActivity activity = mainOnPage(2);
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(Arrays.asList("Teutonia & Burleigh | Stop #2316", "Water & Wisconsin | Stop #4411"),
                rows(list, R.id.favoriteTitle, R.id.favoriteSubtitle));

        // Position 1 is the older stop, 4411, which the opened arrival times must show.
        list.performItemClick(null, 1, 0);
        assertEquals("Stop #4411", open(shadowOf(activity).getNextStartedActivity()).getTitle().toString());
    }

    private static List<String> favorites(ListView list) {
        return rows(list, R.id.favoriteTitle, R.id.favoriteSubtitle);
    }

    private static ActionMode actionMode(ListView list) {
        // ListView's public API does not expose its multi-choice action mode, so it is read from
        // this private field. It is only used after at least one row has been checked.
        return ReflectionHelpers.getField(list, "mChoiceActionMode");
    }

    /** Delete from the action mode, confirmed in its dialog. */
    private static void deleteChecked(ListView list) {
        // The delete action asks for confirmation in an AppCompat AlertDialog whose positive
        // button confirms it. The looper is idled after the action and after the click so that
        // each is handled before the caller reads the list.
        actionMode(list).getMenu().performIdentifierAction(R.id.delete, 0);
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static boolean renameOffered(ListView list) {
        // The favorites test expects rename to be visible with one row checked and hidden with
        // two.
        return actionMode(list).getMenu().findItem(R.id.rename).isVisible();
    }

    @Test
    public void favoritesAreSortedSearchedRenamedAndDeleted() throws Exception {
        // Although 4410 is visited before 2311, "12th & State" is listed first, so the order
        // follows the names rather than the order in which the favorites were added.
        visit(true, 4410, 2311);
        MainActivity activity = mainOnPage(1);
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(Arrays.asList("12th & State | Stop #2311", "Water & Clybourn | Stop #4410"), favorites(list));

        MenuItem search = menu(activity).findItem(R.id.favoritesSearcher);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("water", false);
        waitFor(() -> favorites(list).equals(Arrays.asList("Water & Clybourn | Stop #4410")));
        search.collapseActionView();
        waitFor(() -> favorites(list).size() == 2);

        list.setItemChecked(0, true);
        assertTrue(renameOffered(list));
        list.setItemChecked(1, true);
        assertFalse(renameOffered(list));
        list.setItemChecked(1, false);
        assertTrue(renameOffered(list));
        // Rename acts on row 0 as the only checked row. "Home" still sorts before "Water &
        // Clybourn", so the order is unchanged and only the title differs.
        actionMode(list).getMenu().performIdentifierAction(R.id.rename, 0);
        idle();
        android.app.AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.name)).setText("Home");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("Home | Stop #2311", "Water & Clybourn | Stop #4410"), favorites(list));

        // Both rows are checked and deleted in one confirmed action, which leaves the list empty.
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        deleteChecked(list);
        assertTrue(favorites(list).isEmpty());
    }

    @Test
    public void favoritesAddedWhileAwayShowAndADeleteDuringASearchKeepsTheOthers() throws Exception {
        // The controller is kept, unlike in mainOnPage, so the activity can be paused, stopped and
        // restarted around the visits.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        ((ListView) activity.findViewById(R.id.main_drawer_list)).performItemClick(null, 1, 1);
        idle();
        ListView list = activity.findViewById(android.R.id.list);
        View empty = activity.findViewById(R.id.nothingHereLabel);
        assertEquals(View.VISIBLE, empty.getVisibility());

        // The user leaves the empty page, adds favorites on arrival times and comes back.
        main.pause().stop();
        // Three stops are made favorites from ArrivalTimes while MainActivity is stopped. After
        // restart and resume the page must show all three and hide its empty label without being
        // reopened.
        visit(true, 4410, 2311, 4411);
        main.restart().resume();
        assertEquals(3, list.getCount());
        assertEquals(View.GONE, empty.getVisibility());

        MenuItem search = menu(activity).findItem(R.id.favoritesSearcher);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("water", false);
        // "water" matches 4410 and 4411. Row 0 of the filtered list is Water & Clybourn (4410),
        // which is deleted, so after collapsing, 2311 and 4411 must both remain.
        waitFor(() -> favorites(list).size() == 2);
        list.setItemChecked(0, true);
        deleteChecked(list);
        // The favorite the search hid is still there once the search is closed.
        search.collapseActionView();
        waitFor(() -> favorites(list).equals(
                Arrays.asList("12th & State | Stop #2311", "Water & Wisconsin | Stop #4411")));
    }
}
