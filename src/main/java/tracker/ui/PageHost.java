package tracker.ui;

/**
 * The activity that hosts the main screen's pages.
 */
public interface PageHost {
    /**
     * Asks for the location permission; once it is granted the directions page is told through
     * its locationAllowed().
     */
    void requestLocationPermission();
}
