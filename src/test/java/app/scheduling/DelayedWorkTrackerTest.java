/*
 * Checks that DelayedWorkTracker queues a run on its RunnableScheduler when a WorkSpec is
 * scheduled and keeps one pending run per work id. When that run fires, the spec must reach the
 * delegate Scheduler, and cancel must drop the run. The fake Timer lets the test decide when the
 * delay ends, and the delegate only records what it receives.
 */
package app.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.work.RunnableScheduler;
import androidx.work.impl.Scheduler;
import androidx.work.impl.model.WorkSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DelayedWorkTrackerTest {
    /** Keeps each pending runnable with its delay. */
    static class Timer implements RunnableScheduler {
        /**
         * Keyed by the runnable, so cancelling that runnable removes its entry and a size of one
         * means exactly one run is pending.
         */
        final Map<Runnable, Long> pending = new LinkedHashMap<>();

        @Override
        public void scheduleWithDelay(long delay, Runnable runnable) {
            pending.put(runnable, delay);
        }

        @Override
        public void cancel(Runnable runnable) {
            pending.remove(runnable);
        }
    }

    @Test
    public void replacesAPendingRunForTheSameIdAndCancelsIt() {
        List<WorkSpec> scheduled = new ArrayList<>();
        Scheduler delegate = new Scheduler() {
            @Override
            public void schedule(WorkSpec... specs) {
                scheduled.addAll(Arrays.asList(specs));
            }

            @Override
            public void cancel(String id) {
            }

            @Override
            public boolean hasLimitedSchedulingSlots() {
                return false;
            }
        };
        Timer timer = new Timer();
        DelayedWorkTracker tracker = new DelayedWorkTracker(delegate, timer);
        WorkSpec spec = new WorkSpec("refresh-maps", "app.update.UpdateWorker");

        tracker.schedule(spec);
        // A second schedule for the same id must not add a second pending run; whether the first
        // is cancelled or replaced, the timer ends with one entry.
        tracker.schedule(spec);
        assertEquals(1, timer.pending.size());
        // Running the pending runnable by hand stands for the delay ending; the spec must then
        // reach the delegate exactly once.
        timer.pending.keySet().iterator().next().run();
        assertEquals(1, scheduled.size());
        assertEquals("refresh-maps", scheduled.get(0).id);

        // Timer never removes a runnable when it runs, so the fired one is still in the map; an
        // empty map proves that cancel by id called the timer's cancel for it.
        tracker.cancel("refresh-maps");
        assertTrue(timer.pending.isEmpty());
    }
}
