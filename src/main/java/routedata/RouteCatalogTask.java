package routedata;

import android.content.Context;
import android.os.AsyncTask;

import com.brimenex.mctstracker.maptrack.MapRepository;

import java.lang.ref.WeakReference;

/**
 * Loads the route catalog from the installed map data off the UI thread and hands it to the
 * listener on the UI thread.
 */
public final class RouteCatalogTask extends AsyncTask<Void, Void, RouteCatalog> {
    private final RoutesListener listener;
    /**
     * Held weakly so that a task still running does not keep the context alive once it is gone.
     */
    private final WeakReference<Context> contextRef;

    public RouteCatalogTask(RoutesListener listener, WeakReference<Context> contextRef) {
        this.listener = listener;
        this.contextRef = contextRef;
    }

    /**
     * Null when the context is gone or the map data lists no routes, so the listener can report
     * that no routes are available.
     */
    @Override
    protected RouteCatalog doInBackground(Void... params) {
        Context context = contextRef != null ? contextRef.get() : null;
        if (context == null)
            return null;
        RouteCatalog routes = MapRepository.getSearchIndex(context);
        // An empty route list counts as a failure, like a missing catalog, so the listener gets
        // null.
        if (routes == null || routes.getRouteNames() == null || routes.getRouteNames().isEmpty())
            return null;
        return routes;
    }

    @Override
    protected void onPostExecute(RouteCatalog routes) {
        // Runs on the UI thread and is called with null as well. Listeners must handle that case.
        listener.onRoutesLoaded(routes);
    }
}
