/*
 * Holds work specs back until their next run time, then hands each one to a delegate scheduler
 * through a RunnableScheduler timer. One pending runnable is kept per work spec id, so scheduling
 * an id again cancels its earlier timer, and cancel removes it before it fires.
 */
package app.scheduling;

import androidx.work.Logger;
import androidx.work.RunnableScheduler;
import androidx.work.impl.Scheduler;
import androidx.work.impl.model.WorkSpec;

import java.util.HashMap;
import java.util.Map;

public class DelayedWorkTracker {
  static final String TAG = Logger.tagWithPrefix("DelayedWorkTracker");

  final Scheduler delegate;
  private final RunnableScheduler timer;
  private final Map<String, Runnable> runnables;

  public DelayedWorkTracker(Scheduler delegate, RunnableScheduler timer) {
    this.delegate = delegate;
    this.timer = timer;
    runnables = new HashMap<>();
  }

  public void schedule(final WorkSpec spec) {
    // Replacing the runnable for an id ensures only the latest spec for that id reaches the
    // delegate.
    Runnable prev = runnables.remove(spec.id);
    if (prev != null) {
      timer.cancel(prev);
    }

    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        Logger.get().debug(TAG, String.format("Scheduling work %s", spec.id));
        delegate.schedule(spec);
      }
    };

    runnables.put(spec.id, runnable);

    long now = System.currentTimeMillis();
    // Delay is the next run time minus now; a next run at 5000 ms with now at 3000 ms gives a
    // delay of 2000 ms.
    long delay = spec.calculateNextRunTime() - now;
    timer.scheduleWithDelay(delay, runnable);
  }

  public void cancel(String workSpecId) {
    Runnable runnable = runnables.remove(workSpecId);
    if (runnable != null) {
      timer.cancel(runnable);
    }
  }
}
