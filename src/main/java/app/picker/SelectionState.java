package app.picker;

/**
 * Shared state of selections.
 */
public final class SelectionState {
  /**
   * Every instance reads and writes the same static fields, so all holders share one selection.
   */
  public static final SelectionState INSTANCE = new SelectionState();

  /**
   * Each value stays null until set, and null means nothing is selected.
   */
  private static String selectedRoute = null;
  private static String selectedStop = null;
  private static Integer selectedArrivalTime = null;

  private SelectionState() {
    // static
  }

  public final String getSelectedStop() {
    return selectedStop;
  }

  public final String getSelectedRoute() {
    return selectedRoute;
  }

  public final Integer getSelectedArrivalTime() {
    return selectedArrivalTime;
  }

  public final void setSelectedStop(String stopId) {
    selectedStop = stopId;
  }

  public final void setSelectedRoute(String routeId) {
    selectedRoute = routeId;
  }

  public final void setSelectedArrivalTime(Integer arrivalTime) {
    selectedArrivalTime = arrivalTime;
  }
}
