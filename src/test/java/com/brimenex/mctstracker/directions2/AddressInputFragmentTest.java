/*
 * Exercises the directions page inside MainActivity, reached through drawer item 6, with
 * StubServer answering place searches and Robolectric's LocationManager shadow feeding a position.
 * It also defines waitFor, which the other directions tests import statically: it alternates short
 * sleeps with main-looper idles so work posted back from background threads gets handled.
 * openDirections must run first in each UI test, as it sets the server property, grants location
 * permission, forces touch mode and switches to the page; type and openTimeDialog then act as a
 * user would. The last test uses the repo and storage alone, with no server calls.
 */
package com.brimenex.mctstracker.directions2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.datetime.TimePickerDialog;
import com.brimenex.mctstracker.MainActivity;
import com.brimenex.mctstracker.R;
import com.brimenex.mctstracker.directions.ItinerarySelectionActivity;
import directionsloader.RouteParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** The directions page in MainActivity, with the stub's place search and a fed position. */
@RunWith(RobolectricTestRunner.class)
public class AddressInputFragmentTest {
    /**
     * Drawer position of the directions page, passed as both position and id to performItemClick.
     */
    private static final int PAGE_DIRECTIONS = 6;
    private final StubServer server = StubServer.start();

    @After
    public void stop() {
        System.clearProperty("mctstracker.server");
        server.stop();
    }

    /**
     * Up to 500 rounds of a 10 ms sleep plus a main-looper idle, about five seconds, then one more
     * check so a timeout fails the test instead of letting it continue.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // The sleep gives background threads time; the idle runs what they posted to the main
            // thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String row(ListView list, int position) {
        // A fresh row built through the adapter, so it shows the adapter's current data.
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(R.id.text1)).getText().toString();
    }

    /** Types into a field as a user would: focus, text, then the search after the debounce pause. */
    private static void type(EditText field, ListView list, String text) throws InterruptedException {
        field.requestFocus();
        field.setText(text);
        // 1200 ms outlasts the debounce so the search has begun; row 0 reads "Searching..." until
        // it answers, so waiting for that text to change waits for the results.
        Thread.sleep(1200);
        waitFor(() -> !"Searching...".equals(row(list, 0)));
    }

    /** MainActivity on its directions page, in touch mode as after a user's first tap. */
    private ActivityController<MainActivity> openDirections() throws InterruptedException {
        server.setUpdateVersion(43);
        System.setProperty("mctstracker.server", server.baseUrl());
        // Granted before the activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // ensureTouchMode is not public, so ReflectionHelpers calls it on the decor view's
        // ViewRootImpl.
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(),
                "ensureTouchMode", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        ((ListView) activity.findViewById(R.id.main_drawer_list)).performItemClick(null, PAGE_DIRECTIONS, PAGE_DIRECTIONS);
        // The input box turning visible marks the page as shown.
        waitFor(() -> activity.findViewById(R.id.inputBox).getVisibility() == View.VISIBLE);
        return controller;
    }

    /** Opens the time dialog from the depart button, as a tap does. */
    private static TimePickerDialog openTimeDialog(MainActivity activity) {
        View depart = activity.findViewById(R.id.departButton);
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_UP at (5, 5) is dispatched; the button is expected to open the dialog on
        // it.
        depart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> shown = activity.getSupportFragmentManager().getFragments();
        // The time dialog is the last fragment in the manager's list, the one just added.
        return (TimePickerDialog) shown.get(shown.size() - 1);
    }

    @Test
    public void findsPlacesSetsTimeAndAsksForRoute() throws Exception {
        MainActivity activity = openDirections().get();

        EditText start = activity.findViewById(R.id.input0), end = activity.findViewById(R.id.input1);
        assertEquals("Current location", start.getText().toString());
        // 0xff0000ff is opaque blue in ARGB, the color the current-location text is expected to
        // have.
        assertEquals(0xff0000ff, start.getCurrentTextColor());

        ListView list = activity.findViewById(R.id.suggestionList);
        type(end, list, "qwerty");
        // A query the stub has no place for shows "No results found" as row 0.
        assertEquals("No results found", row(list, 0));
        type(end, list, "museum");
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Milwaukee Public Museum", row(list, 0));
        // Choosing row 0 puts its title in the end field and brings up the route button.
        list.performItemClick(null, 0, 0);
        View route = activity.findViewById(R.id.routeButton);
        waitFor(() -> route.getVisibility() == View.VISIBLE);
        assertEquals("Milwaukee Public Museum", end.getText().toString());

        // The time dialog: only a past date resets it to today; Arrive By shows on the button.
        TimePickerDialog dialog = openTimeDialog(activity);
        View depart = activity.findViewById(R.id.departButton);
        // Next year, so both dates below lie in the future and are kept.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        dialog.setDate(year, Calendar.DECEMBER, 20);
        // A later date followed by an earlier one: the earlier date must still be kept, as it is
        // not past.
        dialog.setDate(year, Calendar.DECEMBER, 14);
        dialog.setTime(8, 0);
        ((Spinner) dialog.getDialog().findViewById(R.id.dropdown)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String label = ((TextView) depart).getText().toString();
        // Month/day and a zero-padded two-digit year, then 8:00; \W+ accepts whatever non-word
        // characters come before AM, such as a plain or narrow space.
        assertTrue(label, label.matches("Arrive 12/14/" + String.format("%02d", year % 100) + ", 8:00\\W+AM"));

        // No position yet: the route button explains the holdup.
        route.performClick();
        // With no position yet, the dialog's message mentions the current location.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("current location"));

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(43.0386);
        here.setLongitude(-87.9585);
        here.setTime(System.currentTimeMillis());
        shadowOf(activity.getApplicationContext().getSystemService(LocationManager.class)).simulateLocation(here);
        // Idling lets listeners on the main looper receive the simulated fix.
        shadowOf(Looper.getMainLooper()).idle();
        route.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ItinerarySelectionActivity.class.getName(), started.getComponent().getClassName());
        RouteParams params = started.getParcelableExtra("com.brimenex.mctstracker.directions.routeHelper");
        // The start point is the simulated fix.
        assertEquals(43.0386, params.startLocation.latitude, 1e-9);
        // The end point is the latitude of the chosen place.
        assertEquals(43.0405, params.endLocation.latitude, 1e-9);
        assertEquals(1, params.arriveBy);
    }

    @Test
    public void rotatingWithPickersOpenOrClosingAfterAnEmptySearchKeepsTheAppUp() throws Exception {
        ActivityController<MainActivity> controller = openDirections();
        TimePickerDialog dialog = openTimeDialog(controller.get());
        // Opens the date picker and the time picker on top of the time dialog before the rotation.
        dialog.getDialog().findViewById(R.id.date_button).performClick();
        dialog.getDialog().findViewById(R.id.time_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreation no DialogFragment may remain, so none of the pickers come back.
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            assertFalse(f instanceof DialogFragment);
        }

        // Enter on an emptied field, then the screen closes before the answer is handled.
        MainActivity activity = controller.get();
        ((ListView) activity.findViewById(R.id.main_drawer_list)).performItemClick(null, PAGE_DIRECTIONS, PAGE_DIRECTIONS);
        waitFor(() -> activity.findViewById(R.id.inputBox).getVisibility() == View.VISIBLE);
        EditText end = activity.findViewById(R.id.input1);
        end.requestFocus();
        // Enter is sent on the end field, which holds no typed text here.
        end.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        end.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // Destroyed before idling, so the answer to that search arrives after the activity is
        // gone; the test passes if the final idle throws nothing.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storedSuggestionsComeBackMostRecentFirstAfterAnEarlyLook() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AddressSuggestionRepoStorage storage = new AddressSuggestionRepoStorage(activity);
        AddressSuggestion museum = new AddressSuggestion("Milwaukee Public Museum", "800 W Wells St");
        AddressSuggestion forum = new AddressSuggestion("Fiserv Forum", "1111 Vel R. Phillips Ave");
        museum.setLocation(43.0405, -87.9212);
        forum.setLocation(43.0451, -87.9172);
        // Two located suggestions are written before any repo exists.
        storage.write(Arrays.asList(museum, forum));

        AddressSuggestionRepo repo = new AddressSuggestionRepo(new AddressSearcher(activity), storage);
        // Right after construction only the location suggestion is present; the stored ones arrive
        // later.
        assertEquals(1, repo.getAllCachedSuggestions().size());
        // Two stored places plus the location suggestion make 3.
        waitFor(() -> repo.getAllCachedSuggestions().size() == 3);
        List<String> titles = new ArrayList<>();
        for (AddressSuggestion suggestion : repo.getAllCachedSuggestions()) {
            titles.add(suggestion.title);
        }
        // The stored order is kept, museum first, with Current location last.
        assertEquals(Arrays.asList("Milwaukee Public Museum", "Fiserv Forum", "Current location"), titles);
    }
}
