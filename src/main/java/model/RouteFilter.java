package model;

/**
 * Tells the stop loader which route the user has picked in the filter.
 */
public interface RouteFilter {
    /**
     * The picked route's name, or null when all routes are shown.
     */
    String getSelectedRoute();
}
