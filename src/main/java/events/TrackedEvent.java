package events;

import android.os.SystemClock;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;

import tracking.Analytics;
import tracking.AnalyticsKeys;

/**
 * Base of the analytics events: one timer for the time a screen is shown. start begins it,
 * pause and resume leave a span out of it, and stop reports the event once, with the time shown
 * (in milliseconds) and the subclass's eventParams().
 */
public abstract class TrackedEvent {
    /**
     * Clock reading at start, or -1 while the timer is not running.
     */
    private long startedAt = -1;
    /**
     * Clock reading at the current pause, or -1 while not paused.
     */
    private long pausedAt = -1;
    /**
     * Sum of the finished pauses in milliseconds, left out of the duration. start and stop reset
     * it to 0.
     */
    private long pausedTotal;

    public abstract String eventName();

    /**
     * The parameters sent with the event. Subclasses with counters read and reset them here.
     */
    public Map<String, String> eventParams() {
        return MapsKt.emptyMap();
    }

    /**
     * Starts the timer. A timer that is already running keeps its start.
     */
    public void start() {
        if (startedAt >= 0) {
            return;
        }
        startedAt = SystemClock.elapsedRealtime();
        // A fresh start drops any pause left over from an earlier run.
        pausedAt = -1;
        pausedTotal = 0;
    }

    public void pause() {
        // Only a running, unpaused timer pauses, so a second pause keeps the first pause's time.
        if (startedAt < 0 || pausedAt >= 0) {
            return;
        }
        pausedAt = SystemClock.elapsedRealtime();
    }

    /**
     * Ends a pause, so the paused span is left out of the duration. A timer that is not running is
     * started.
     */
    public void resume() {
        if (startedAt < 0) {
            start();
            return;
        }
        if (pausedAt < 0) {
            return;
        }
        pausedTotal += SystemClock.elapsedRealtime() - pausedAt;
        pausedAt = -1;
    }

    /**
     * Stops the timer and reports the event. A timer that is not running reports nothing, so a
     * second stop does not report again.
     */
    public void stop() {
        if (startedAt < 0) {
            return;
        }
        // A stop during a pause ends at the pause, so the open pause is not counted. E.g. started
        // at 1000, paused from 4000 to 6000 (pausedTotal 2000), stopped at 9000: 9000 - 1000 -
        // 2000 = 6000.
        long end = pausedAt >= 0 ? pausedAt : SystemClock.elapsedRealtime();
        final long duration = end - startedAt - pausedTotal;
        // Cleared before reporting, so a stop made while reporting, or any later stop, returns at
        // the guard.
        startedAt = -1;
        pausedAt = -1;
        pausedTotal = 0;
        // Analytics runs the supplier inside trackEvent, so eventParams, and any counter reset in
        // it, happens during this call.
        Analytics.getInstance().trackEvent(eventName(), new Function0<Map<String, ? extends String>>() {
            @Override // kotlin.jvm.functions.Function0
            public final Map<String, String> invoke() {
                return MapsKt.plus(TrackedEvent.this.eventParams(), TuplesKt.to(AnalyticsKeys.durationKey(), String.valueOf(duration)));
            }
        });
    }

    /**
     * Reports the event now, without a duration.
     */
    public void track() {
        Analytics.getInstance().trackEvent(eventName(), new Function0<Map<String, ? extends String>>() {
            @Override // kotlin.jvm.functions.Function0
            public final Map<String, String> invoke() {
                return TrackedEvent.this.eventParams();
            }
        });
    }
}
