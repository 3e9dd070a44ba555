/*
 * Times analytics events under Robolectric. `ShadowSystemClock` advances time in whole seconds,
 * and each test reads back the lines the events logged under `Analytics.TAG` from `ShadowLog`. The
 * log is cleared before each test, so a test compares only its own lines. In the expected lines
 * the parameters appear in alphabetical key order.
 */
package events;

import static org.junit.Assert.assertEquals;

import app.analytics.FavoritesEvent;
import app.analytics.StopStore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import tracking.Analytics;

/** The one screen timer of the analytics events, seen in the analytics log. */
@RunWith(RobolectricTestRunner.class)
public class TrackedEventTest {
    @Before
    public void clearLog() {
        ShadowLog.clear();
    }

    /**
     * Collects the message text of each entry under the analytics tag, in logged order.
     */
    static List<String> analyticsLog() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Analytics.TAG)) {
            lines.add(item.msg);
        }
        return lines;
    }

    private static void advanceSeconds(long seconds) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
    }

    @Test
    public void pausedTimeIsLeftOutOfTheDurationAndStopReportsOnce() {
        FavoritesEvent event = new FavoritesEvent();
        event.stop(); // never started: nothing to report
        event.start();
        advanceSeconds(2);
        // Two seconds run before the pause. The 30 paused seconds are left out, and 3 more run
        // after resume, giving 2 + 3 = 5 s, logged as 5000 ms.
        event.pause();
        advanceSeconds(30);
        event.resume();
        advanceSeconds(3);
        event.recordRename();
        event.stop();
        // The second stop adds no line, so exactly one entry is expected.
        event.stop();

        assertEquals(List.of("event favorites {duration=5000, renames=1}"), analyticsLog());
    }

    @Test
    public void stopWhilePausedEndsAtThePauseAndResumeStartsAnIdleTimer() {
        FavoritesEvent paused = new FavoritesEvent();
        paused.start();
        advanceSeconds(4);
        paused.pause();
        advanceSeconds(60);
        // Stopping while paused ends the duration at the pause: 4 s, or 4000 ms, with the 60
        // paused seconds not counted.
        paused.stop();

        // A screen that only reports resumes (SelectedTrackerActivity) is timed from the first.
        StopStore store = new StopStore();
        store.resume();
        advanceSeconds(7);
        // This second resume at 7 s does not restart the timer, so stop reports 7000 rather than
        // 0.
        store.resume();
        store.stop();

        assertEquals(List.of("event favorites {duration=4000, renames=0}",
                "event map_tracking_instance {duration=7000, location_permission=0}"), analyticsLog());
    }

    @Test
    public void openedArrivalsReportTheStopWithTheEventParams() {
        // Selecting a stop logs at once, with no start or stop, and passes the stop number as
        // `count`.
        new StopStore().trackStopSelected(1234);

        assertEquals(List.of("event map_tracking_instance {count=1234, event=arrival_times, location_permission=0}"),
                analyticsLog());
    }
}
