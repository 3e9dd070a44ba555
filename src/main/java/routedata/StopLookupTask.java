package routedata;

import android.os.AsyncTask;

/**
 * Loads a route off the UI thread: the whole route with its directions when the request names no
 * direction, otherwise that direction's stops merged into the request's route.
 */
public final class StopLookupTask extends AsyncTask<RouteRequest, Void, RouteInfo> {
    private final StopLookupCallback callback;
    private RouteRequest request;

    public StopLookupTask(StopLookupCallback callback) {
        this.callback = callback;
    }

    @Override
    protected RouteInfo doInBackground(RouteRequest... requests) {
        // Only the first request is used. It is kept in a field so onPostExecute, which runs after
        // this method, can read its name.
        request = requests[0];
        if (request.getDirection() == null)
            return RouteLoader.fetchRoute(request.getName());
        return RouteLoader.fetchRouteWithFallback(request.getName(), request.getDirection(), request.getRoute());
    }

    @Override
    protected void onPostExecute(RouteInfo route) {
        // The name is passed only on success. A null name is how StopLookupCallback learns that
        // the lookup failed.
        callback.onLookupResult(route != null ? request.getName() : null, route);
    }
}
