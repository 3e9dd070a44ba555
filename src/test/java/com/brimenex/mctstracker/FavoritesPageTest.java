package com.brimenex.mctstracker;

import static com.brimenex.mctstracker.ArrivalsTesting.idle;
import static com.brimenex.mctstracker.ArrivalsTesting.menu;
import static com.brimenex.mctstracker.ArrivalsTesting.open;
import static com.brimenex.mctstracker.ArrivalsTesting.rows;
import static com.brimenex.mctstracker.ArrivalsTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.view.ActionMode;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** Stops favorited on their arrival times, then searched, renamed and deleted on the favorites page. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesPageTest {
    private StubServer server;

    @Before
    public void startServer() {
        server = ArrivalsTesting.startServer();
    }

    @After
    public void stopServer() {
        ArrivalsTesting.stopServer(server);
    }

    private static void favorite(int stop) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        ArrivalTimes arrivals = open(ArrivalTimes.newIntent(context, stop));
        menu(arrivals).performIdentifierAction(R.id.arrivalsFavorite, 0);
    }

    private static List<String> shown(ListView list) {
        return rows(list, R.id.favoriteTitle, R.id.favoriteSubtitle);
    }

    private static boolean renameOffered(ListView list) {
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        return mode.getMenu().findItem(R.id.rename).isVisible();
    }

    private static void act(ListView list, int action) {
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(action, 0);
        idle();
    }

    @Test
    public void favoritesAreSortedSearchedRenamedAndDeleted() throws Exception {
        favorite(4410);
        favorite(2311);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) activity.findViewById(R.id.main_drawer_list)).performItemClick(null, 1, 1);
        idle();
        ListView list = activity.findViewById(android.R.id.list);
        List<String> both = Arrays.asList("12th & State | Stop #2311", "Water & Clybourn | Stop #4410");
        assertEquals(both, shown(list));

        MenuItem search = menu(activity).findItem(R.id.favoritesSearcher);
        assertTrue(search.isVisible());
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("water", false);
        waitFor(() -> shown(list).size() == 1);
        assertEquals("Water & Clybourn | Stop #4410", shown(list).get(0));
        search.collapseActionView();
        waitFor(() -> shown(list).size() == 2);

        // Rename is offered with one row checked only.
        list.setItemChecked(0, true);
        assertTrue(renameOffered(list));
        list.setItemChecked(1, true);
        assertFalse(renameOffered(list));
        list.setItemChecked(1, false);
        assertTrue(renameOffered(list));
        act(list, R.id.rename);
        android.app.AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.name)).setText("Home");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("Home | Stop #2311", "Water & Clybourn | Stop #4410"), shown(list));

        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        act(list, R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Collections.emptyList(), shown(list));
    }
}
