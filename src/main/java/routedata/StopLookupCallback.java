package routedata;

/**
 * Receives the result of a StopLookupTask on the UI thread.
 */
public abstract class StopLookupCallback {
    /**
     * @param name the requested route name, or null when the lookup failed
     * @param route the loaded route, or null when the lookup failed
     */
    protected abstract void onLookupResult(String name, RouteInfo route);
}
