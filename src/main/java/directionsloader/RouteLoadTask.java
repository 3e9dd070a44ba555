package directionsloader;

import android.content.Context;
import android.os.AsyncTask;

import com.brimenex.mctstracker.directions.models.DirectionsJsonParser;
import com.brimenex.mctstracker.directions.models.OTPResults;
import com.brimenex.mctstracker.nearby.StopDatabaseHelper;

import java.lang.ref.WeakReference;
import java.util.Locale;

import net.HttpFetcher;
import net.ServerUrl;

/**
 * Fetches the transit trip plan for one RouteParams off the UI thread and hands the parsed results
 * to the listener, or null when the plan could not be fetched.
 */
public class RouteLoadTask extends AsyncTask<RouteParams, Void, OTPResults> {

    public interface RouteLoadListener {
        void onResultsLoaded(OTPResults results);
    }

    private static final String PLAN_URL_FORMAT = "https://maps.googleapis.com/maps/api/directions/json"
            + "?origin=%f,%f&destination=%f,%f&mode=transit&%s=%d";
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * The application context, so a running task does not keep the screen alive.
     */
    private final Context context;
    /**
     * Held weakly, so the task does not keep the listener alive; the results are dropped once it
     * is gone.
     */
    private final WeakReference<RouteLoadListener> listenerRef;

    public RouteLoadTask(Context context, RouteLoadListener listener) {
        this.context = context.getApplicationContext();
        this.listenerRef = new WeakReference<>(listener);
    }

    @Override
    protected OTPResults doInBackground(RouteParams... params) {
        // Only the first RouteParams is used. The time is sent in whole seconds, e.g. 90,500 ms
        // becomes 90.
        RouteParams p = params[0];
        // The server takes the time in whole seconds, as the departure or the arrival time.
        String url = String.format(Locale.US, ServerUrl.resolve(PLAN_URL_FORMAT),
                p.startLocation.latitude, p.startLocation.longitude,
                p.endLocation.latitude, p.endLocation.longitude,
                p.arriveBy == 1 ? "arrival_time" : "departure_time", p.date.getTime() / 1000L);
        // A null body means the fetch failed, and the listener then gets null.
        String body = HttpFetcher.fetch(url, TIMEOUT_MILLIS);
        if (body == null) {
            return null;
        }
        // The stop database gives each boarding stop its id; without it the ids come from the names.
        return DirectionsJsonParser.parseDirections(body, context, StopDatabaseHelper.openDatabase(context));
    }

    @Override
    protected void onPostExecute(OTPResults results) {
        RouteLoadListener listener = listenerRef.get();
        if (listener != null) {
            listener.onResultsLoaded(results);
        }
    }
}
