package com.brimenex.mctstracker;

import static com.brimenex.mctstracker.ArrivalsTesting.open;
import static com.brimenex.mctstracker.ArrivalsTesting.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** The stop number page (the main screen's first page) opening arrival times. */
@RunWith(RobolectricTestRunner.class)
public class StopNumberPageTest {
    private StubServer server;
    private MainActivity activity;

    @Before
    public void start() {
        server = ArrivalsTesting.startServer();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        ArrivalsTesting.stopServer(server);
    }

    private void submit(String text) {
        EditText field = activity.findViewById(R.id.stop_number_text);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ArrivalsTesting.idle();
    }

    @Test
    public void doneOnAStopNumberOpensItsArrivals() throws Exception {
        submit("2312");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArrivalTimes.class.getName(), next.getComponent().getClassName());

        ArrivalTimes arrivals = open(next);
        assertEquals("Stop #2312", arrivals.getTitle().toString());
        List<String> routes = rows(arrivals.findViewById(R.id.arrivalsList), R.id.arrivalRoute);
        assertFalse(routes.isEmpty());
        assertTrue(routes.stream().allMatch("12"::equals));
    }

    @Test
    public void anEmptyFieldOrTextShowsItsDialogAndOpensNothing() {
        submit("");
        AlertDialog empty = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.noStopInfoHeadline), shadowOf(empty).getTitle().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        empty.dismiss();

        submit("12a");
        assertEquals("Bad stop number", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
