package tracking;

import android.app.Activity;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

import kotlin.jvm.functions.Function0;

/**
 * Facade of the analytics service. The service itself is not part of this build: each event, error
 * and screen is written to the log under one tag, with its parameters sorted by name.
 */
public final class Analytics {
    public static final String TAG = "MCTS Analytics";
    private static final Analytics instance = new Analytics();

    private Analytics() {
    }

    public static Analytics getInstance() {
        return instance;
    }

    /**
     * The parameters come from a supplier, which is run once, now.
     */
    public void trackEvent(String name, Function0<? extends Map<String, ? extends String>> params) {
        // The supplier runs here, synchronously, so eventParams side effects happen within
        // trackEvent.
        Log.i(TAG, "event " + name + " " + paramsText(params));
    }

    public void logError(String name, Function0<? extends Map<String, ? extends String>> params) {
        Log.w(TAG, "error " + name + " " + paramsText(params));
    }

    /**
     * Reports the screen the activity shows.
     */
    public static void trackActivity(Activity activity) {
        // A null activity logs nothing.
        if (activity == null) {
            return;
        }
        Log.i(TAG, "screen " + activity.getClass().getSimpleName());
    }

    private static String paramsText(Function0<? extends Map<String, ? extends String>> params) {
        // A null supplier, or a supplier returning null, logs "{}".
        Map<String, ? extends String> values = params == null ? null : params.invoke();
        // The TreeMap sorts by name, so the same parameters always log in the same order.
        return values == null ? "{}" : new TreeMap<String, String>(values).toString();
    }
}
