/*
 * Holds the current route, direction and stop choices in static fields behind a single instance,
 * so every user of INSTANCE reads and writes the same values. Any of them may be null when nothing
 * is chosen.
 */
package app.picker;

/**
 * Shared state of selections.
 */
public final class SelectionState {
  public static final SelectionState INSTANCE = new SelectionState();

  private static String selectedRoute = null;
  private static String selectedDirection = null;
  private static Integer selectedStopNumber = null;

  private SelectionState() {
    // static
  }

  public final String getSelectedDirection() {
    return selectedDirection;
  }

  public final String getSelectedRoute() {
    return selectedRoute;
  }

  public final Integer getSelectedStopNumber() {
    return selectedStopNumber;
  }

  public final void setSelectedDirection(String direction) {
    selectedDirection = direction;
  }

  public final void setSelectedRoute(String routeId) {
    selectedRoute = routeId;
  }

  public final void setSelectedStopNumber(Integer stopNumber) {
    selectedStopNumber = stopNumber;
  }
}
