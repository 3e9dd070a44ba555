package routeui;

import android.view.View;

/**
 * Interface implemented by UI components that allow a user to pick a transit route.
 */

public interface RoutePickerView {
    /**
     * The anchor may be null when no progress view is available.
     */
    void showProgress(View anchor);
    void hideProgress(View anchor);

    void showMessage(PickerMessage message);
    void showRouteOptions();
    void refreshStops();
    void onRouteSelected();
    void setSearchVisible(boolean visible);

    /**
     * Error states the controllers ask the view to show in place of data.
     */
    enum PickerMessage {
        NO_DIRECTIONS,
        NO_ROUTES,
        ROUTE_NOT_FOUND,
        NO_STOPS
    }

}
