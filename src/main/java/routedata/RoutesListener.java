package routedata;

/**
 * Receives the route catalog once it is loaded; null when no routes could be loaded.
 */
public interface RoutesListener {
    /**
     * Called on the UI thread from RouteCatalogTask.onPostExecute.
     */
    void onRoutesLoaded(RouteCatalog routes);
}
