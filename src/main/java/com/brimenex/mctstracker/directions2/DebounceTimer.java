/*
 * Delays a notification until 1.1 seconds pass without another restart, then calls the listener on
 * the activity's UI thread. Each restart cancels the pending task and schedules a new one on a
 * shared daemon Timer. The listener and the activity are both held weakly, so a firing after
 * either is gone is dropped.
 */
package com.brimenex.mctstracker.directions2;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class DebounceTimer {
  private final Timer timer;
  private final WeakReference<Activity> activityRef;

  private WeakReference<TimerListener> listener;
  private TimerTask pendingTask;

  public DebounceTimer(Activity activity) {
    // A daemon timer thread does not keep the process alive.
    timer = new Timer(true);
    activityRef = new WeakReference<>(activity);
  }

  private TimerTask getOrCreateTask() {
    if(pendingTask != null)
      return pendingTask;

    pendingTask = new TimerTask() {
      @Override
      public void run() {
        // Passes itself so fire can tell whether it is still the pending task.
        DebounceTimer.this.fire(this);
      }
    };
    return pendingTask;
  }

  private void schedule() {
    TimerTask task = getOrCreateTask();
    timer.schedule(task, 1100L);
  }

  private synchronized void cancelPending() {
    if(pendingTask == null)
      return;

    pendingTask.cancel();
    pendingTask = null;
  }

  private void fire(TimerTask task) {
    // Clears the pending task before notifying, so the next restart schedules a fresh task; a task
    // that a restart scheduled meanwhile stays pending.
    synchronized (this) {
      if (pendingTask == task) pendingTask = null;
    }
    TimerListener strongListener = null;
    if(listener == null || (strongListener = listener.get()) == null)
      return;

    Activity activity = activityRef.get();
    if(activity == null || strongListener == null)
      return;

    final TimerListener target = strongListener;
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        target.timerFired();
      }
    });
  }

  /**
   * Zero cached matches starts or restarts the countdown, and any cached match stops it. For
   * example, a count of 0 restarts the timer and a count of 3 cancels it.
   */
  public void onCachedMatchCount(int matchCount) {
    if(matchCount == 0) {
      restart();
    }
    else {
      cancelPending();
    }
  }

  public synchronized void restart() {
    cancelPending();
    schedule();
  }

  public void cancel()  {
    cancelPending();
  }

  public void setListener(TimerListener listener) {
      // Held weakly, so the caller must keep its own strong reference or the notification is lost.
      this.listener = new WeakReference<TimerListener>(listener);
  }

  public interface TimerListener {
    void timerFired();
  }
}
