package com.brimenex.mctstracker.directions2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.datetime.TimePickerDialog;
import com.brimenex.mctstracker.MainActivity;
import com.brimenex.mctstracker.R;
import com.brimenex.mctstracker.directions.ItinerarySelectionActivity;
import directionsloader.RouteParams;

import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** The directions page in MainActivity, with the stub's place search and a fed position. */
@RunWith(RobolectricTestRunner.class)
public class AddressInputFragmentTest {
    private static final int PAGE_DIRECTIONS = 6;
    private final StubServer server = StubServer.start();

    @After
    public void stop() {
        System.clearProperty("mctstracker.server");
        server.stop();
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String row(ListView list, int position) {
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(R.id.text1)).getText().toString();
    }

    /** Types into a field as a user would: focus, text, then the search after the debounce pause. */
    private static void type(EditText field, ListView list, String text) throws InterruptedException {
        field.requestFocus();
        field.setText(text);
        Thread.sleep(1200);
        waitFor(() -> !"Searching...".equals(row(list, 0)));
    }

    @Test
    public void findsPlacesSetsTimeAndAsksForRoute() throws Exception {
        server.setUpdateVersion(43);
        System.setProperty("mctstracker.server", server.baseUrl());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A phone's touch screen: the window is in touch mode, as after a user's first tap.
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(),
                "ensureTouchMode", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        ((ListView) activity.findViewById(R.id.main_drawer_list)).performItemClick(null, PAGE_DIRECTIONS, PAGE_DIRECTIONS);
        waitFor(() -> activity.findViewById(R.id.inputBox).getVisibility() == View.VISIBLE);

        EditText start = activity.findViewById(R.id.input0), end = activity.findViewById(R.id.input1);
        assertEquals("Current location", start.getText().toString());
        assertEquals(0xff0000ff, start.getCurrentTextColor());

        ListView list = activity.findViewById(R.id.suggestionList);
        type(end, list, "qwerty");
        assertEquals("No results found", row(list, 0));
        type(end, list, "museum");
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Milwaukee Public Museum", row(list, 0));
        list.performItemClick(null, 0, 0);
        View route = activity.findViewById(R.id.routeButton);
        waitFor(() -> route.getVisibility() == View.VISIBLE);
        assertEquals("Milwaukee Public Museum", end.getText().toString());

        // The time dialog: only a past date resets it to today; Arrive By shows on the button.
        View depart = activity.findViewById(R.id.departButton);
        long now = SystemClock.uptimeMillis();
        depart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> shown = activity.getSupportFragmentManager().getFragments();
        TimePickerDialog dialog = (TimePickerDialog) shown.get(shown.size() - 1);
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        dialog.setDate(year, Calendar.DECEMBER, 20);
        dialog.setDate(year, Calendar.DECEMBER, 14);
        dialog.setTime(8, 0);
        ((Spinner) dialog.getDialog().findViewById(R.id.dropdown)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String label = ((TextView) depart).getText().toString();
        assertTrue(label, label.matches("Arrive 12/14/" + String.format("%02d", year % 100) + ", 8:00\\W+AM"));

        // No position yet: the route button explains the holdup.
        route.performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("current location"));

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(43.0386);
        here.setLongitude(-87.9585);
        here.setTime(System.currentTimeMillis());
        shadowOf(activity.getApplicationContext().getSystemService(LocationManager.class)).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        route.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ItinerarySelectionActivity.class.getName(), started.getComponent().getClassName());
        RouteParams params = started.getParcelableExtra("com.brimenex.mctstracker.directions.routeHelper");
        assertEquals(43.0386, params.startLocation.latitude, 1e-9);
        assertEquals(43.0405, params.endLocation.latitude, 1e-9);
        assertEquals(1, params.arriveBy);
    }
}
