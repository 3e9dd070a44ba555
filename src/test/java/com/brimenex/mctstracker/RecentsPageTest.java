package com.brimenex.mctstracker;

import static com.brimenex.mctstracker.ArrivalsTesting.open;
import static com.brimenex.mctstracker.ArrivalsTesting.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The recents page lists the stops opened, newest first, and opens them again. */
@RunWith(RobolectricTestRunner.class)
public class RecentsPageTest {
    private StubServer server;

    @Before
    public void startServer() {
        server = ArrivalsTesting.startServer();
    }

    @After
    public void stopServer() {
        ArrivalsTesting.stopServer(server);
    }

    @Test
    public void openedStopsAreListedNewestFirstAndOpenAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        open(ArrivalTimes.newIntent(context, 4411));
        open(ArrivalTimes.newIntent(context, 2316));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) activity.findViewById(R.id.main_drawer_list)).performItemClick(null, 2, 2);
        ArrivalsTesting.idle();

        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(Arrays.asList("Teutonia & Burleigh | Stop #2316", "Water & Wisconsin | Stop #4411"),
                rows(list, R.id.favoriteTitle, R.id.favoriteSubtitle));

        list.performItemClick(null, 1, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArrivalTimes.class.getName(), next.getComponent().getClassName());
        assertEquals("Stop #4411", open(next).getTitle().toString());
    }
}
