/*
 * Runs a route picker screen in which the route spinner, direction radio and stop list controllers
 * are built with this fragment as their view, attached to the layout in onCreateView, and call
 * back through RoutePickerView methods. Choices pass through the shared SelectionState: picking a
 * route clears the direction and stop and requests directions, refreshStops loads stops for the
 * chosen route and direction, and showRouteOptions opens arrivals for a chosen stop. A search
 * action item filters the stop list and hides the route and direction controls while it is
 * expanded. A busy counter keeps the progress bar up while loads are pending.
 */
package app.picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import app.analytics.ItemClickHandler;
import app.analytics.ViewTimeTracker;

import com.brimenex.mctstracker.ArrivalTimes;
import com.brimenex.mctstracker.R;

import java.lang.ref.WeakReference;

import routeui.AdBanner;
import routeui.RoutePickerView;
import routeui.RouteRadioController;
import routeui.RouteSpinnerController;
import routeui.StopListController;

import tracker.ui.FragmentUtils;

public class RoutePickerFragment extends Fragment implements RoutePickerView, SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener, ItemClickHandler {
  private final RouteSpinnerController routeSpinnerController = new RouteSpinnerController(this);
  private final RouteRadioController directionController = new RouteRadioController(this);
  private final StopListController stopListController = new StopListController(this);

  /**
   * Set in onCreateOptionsMenu and held weakly, so either reference may be null or cleared; every
   * use checks both.
   */
  private WeakReference<MenuItem> menuItemRef;
  private WeakReference<SearchView> searchViewRef;

  /**
   * Whether the search item should show; it is applied to the item only when the options menu is
   * rebuilt.
   */
  private boolean menuVisible = false;

  /**
   * Records which layout is applied, so setSearchMode changes views only on a real switch.
   */
  private boolean searchActive = false;

  /**
   * Count of showProgress calls not yet matched by hideProgress; the progress bar hides only when
   * it reaches zero.
   */
  private int busyCount = 0;

  private final ViewTimeTracker viewTimeTracker;

  public RoutePickerFragment() {
    viewTimeTracker = new ViewTimeTracker();
  }

  private void collapseSearchView() {
    // Collapsing the action view makes the menu item call onMenuItemActionCollapse, which restores
    // the layout and clears the filter.
    if (isAdded() == false || getActivity() == null || getActivity().isFinishing()) return;
    if (menuItemRef == null || menuItemRef.get() == null) return;
    menuItemRef.get().collapseActionView();
  }

  private void setSearchMode(boolean on) {
    // searchActive is set only at the end, so if any lookup below fails the mode is not recorded
    // and a later call tries again.
    if (on == searchActive) return;

    // hide route and direction controls while searching
    // and move the stop list to the top


    if (isAdded() == false || getActivity() == null || getActivity().isFinishing()) return;
    View v = getView();
    if (v == null) return;

    View stopList = v.findViewById(R.id.stopList);
    View routes = v.findViewById(R.id.routes);
    View directions = v.findViewById(R.id.directions);
    View divider = v.findViewById(R.id.divider);
    if (stopList == null || routes == null || directions == null || divider == null) return;

    RelativeLayout.LayoutParams layoutParams;
    // The cast fails if the stop list does not sit in a RelativeLayout; the mode is then left
    // unchanged.
    try {
      layoutParams = (RelativeLayout.LayoutParams)stopList.getLayoutParams();
    }
    catch (Exception ex) {
      return;
    }
    if (layoutParams == null) return;
    // INVISIBLE keeps the controls in the layout, while the rules below move the stop list up over
    // them.
    int visibility = on ? View.INVISIBLE : View.VISIBLE;
    routes.setVisibility(visibility);
    directions.setVisibility(visibility);
    divider.setVisibility(visibility);

    if (on) {
      ((ListView)stopList).setSelectionAfterHeaderView();
      // A value of -1 (RelativeLayout.TRUE) turns alignment to the parent top on, and 0 drops the
      // anchor below the divider.
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
      layoutParams.addRule(RelativeLayout.BELOW, 0);
    }
    else {
      // Reverses the search rules so the list sits under the divider again.
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
      layoutParams.addRule(RelativeLayout.BELOW, R.id.divider);
    }
    // Setting the params again is what makes the changed rules take effect in a new layout pass.
    stopList.setLayoutParams(layoutParams);

    searchActive = on;
  }

  private View findProgressBar() {
    View v = getView();
    if (v == null) return null;
    return v.findViewById(R.id.progressBar);
  }

  private void setProgressHidden(boolean hidden, View progressBar) {
    // With no triggering view the fragment's own progress bar is used; a given view is itself
    // shown or hidden.
    if (progressBar == null) progressBar = findProgressBar();
    int visibility = hidden ? View.GONE : View.VISIBLE;
    if (progressBar != null) progressBar.setVisibility(visibility);
  }

  @Override
  public void showMessage(PickerMessage msg) {
    android.app.Dialog dlg;
    // Each message maps to its own dialog; a builder returns null when the fragment is inactive,
    // and then nothing is shown.
    switch (msg) {
      case NO_ROUTES:
        dlg = createRoutesErrorDialog();
        break;
      case NO_STOPS:
        dlg = createNoStopsDialog();
        break;
      case NO_DIRECTIONS:
        dlg = createDirectionsErrorDialog();
        break;
      case ROUTE_NOT_FOUND:
        dlg = createRoute404Dialog();
        break;
      default:
        dlg = null;
        break;
    }
    if (dlg != null) {
      dlg.show();
    }
  }

  @Override
  public void showProgress(View triggeringView) {
    ++busyCount;
    // After an increment the count is at least one, so this shows the progress view; two shows and
    // one hide leave the count at 1 and the bar visible.
    setProgressHidden(busyCount == 0, triggeringView);
  }

  @Override
  public void hideProgress(View triggeringView) {
    --busyCount;
    // Clamping stops an extra hide from going negative: a hide at 0 gives -1, clamped to 0, so the
    // bar hides and later shows still count from zero.
    busyCount = Math.max(0, busyCount);
    setProgressHidden(busyCount == 0, triggeringView);
  }

  @Override
  public void refreshStops() {
    SelectionState selectionState = SelectionState.INSTANCE;
    // The stop number is cleared before the null checks, so it is reset even when no direction
    // or route is selected.
    selectionState.setSelectedStopNumber(null);
    String direction = selectionState.getSelectedDirection();
    if (direction == null) return;
    String routeId = selectionState.getSelectedRoute();
    if (routeId == null) return;
    // Collapsing the search clears the filter, so the new stop list is shown in full.
    clearSearchFocus();
    collapseSearchView();
    stopListController.showRoute(routeId, direction);
  }

  @Override
  public void showRouteOptions() {
    Integer stopNumber = SelectionState.INSTANCE.getSelectedStopNumber();
    // Only positive stop numbers open the arrival screen; null or zero does nothing.
    if (stopNumber == null || stopNumber > 0 == false) return;
    Activity activity = getActivity();
    if (activity == null || activity.isFinishing()) return;
    Intent intent = ArrivalTimes.newIntent(activity, stopNumber);
    // The stop selection is recorded for the view time tracker before the arrival screen opens.
    viewTimeTracker.trackStopSelected(stopNumber);
    startActivity(intent);
  }

  @Override
  public void onRouteSelected() {
    SelectionState selectionState = SelectionState.INSTANCE;
    // Direction and stop belong to the previous route, so both are cleared and the stop list
    // emptied before directions for the new route are requested.
    selectionState.setSelectedDirection(null);
    selectionState.setSelectedStopNumber(null);
    collapseSearchView();
    stopListController.reset();
    String routeId = selectionState.getSelectedRoute();
    if (routeId == null) return;
    directionController.requestRoute(routeId);
  }

  @Override
  public boolean onQueryTextSubmit(String query) {
    // drop the search focus, then filter the stop list
    clearSearchFocus();


    // A null query resets the filter the same way collapsing the search does.
    if (query != null) {
      stopListController.setFilterText(query);
    }
    else {
      stopListController.setFilterText("");
    }
    // Returning true tells the SearchView the submit was handled, so it does not run its default
    // action.
    return true;
  }


  @Override
  public boolean onQueryTextChange(String query) {
    // Unlike submit, a null change leaves the current filter as it is.
    if (query != null) {
      stopListController.setFilterText(query);
    }
    return true;
  }

  private void clearSearchFocus() {
    // close keyboard
    if (isAdded() == false || getActivity() == null || getActivity().isFinishing()) return;
    if (searchViewRef == null || searchViewRef.get() == null) return;
    SearchView searchView = searchViewRef.get();
    searchView.clearFocus();
  }

  // MenuItem.OnActionExpandListener

  @Override
  public boolean onMenuItemActionExpand(MenuItem menuItem) {
    // Returning true lets the item expand; expansion switches to the search layout.
    setSearchMode(true);
    return true;
  }

  @Override
  public boolean onMenuItemActionCollapse(MenuItem menuItem) {
    // Collapse restores the controls and drops any filter left from the search.
    setSearchMode(false);
    stopListController.setFilterText("");
    return true;
  }

  // RoutePickerView
  @Override
  public void setSearchVisible(boolean visible) {
    // the search menu item picks up this flag when the options menu is rebuilt
    if (menuVisible != visible && FragmentUtils.isFragmentActive(this)) {
      // The flag changes only while the fragment is active; otherwise it keeps its old value and a
      // later call can apply it.
      menuVisible = visible;
      getActivity().invalidateOptionsMenu();
    }
  }


  // Fragment methods

  public static RoutePickerFragment newInstance() {
    return new RoutePickerFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without this the fragment's onCreateOptionsMenu would not be called, and the search item
    // would not be wired up.
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    // With no menu, both weak references are dropped so later search calls return early.
    if (menu == null) {
      menuItemRef = null;
      searchViewRef = null;
      super.onCreateOptionsMenu(null, inflater);
      return;
    }

    MenuItem searchItem = menu.findItem(R.id.favoritesSearcher);
    if (searchItem != null) {
      menuItemRef = new WeakReference<>(searchItem);
      try {
        // If the action view is not a SearchView the cast throws and the listeners are not set,
        // but the item's visibility below is still applied.
        SearchView searchView = (SearchView)searchItem.getActionView();
        searchViewRef = new WeakReference<>(searchView);
        searchView.setOnQueryTextListener(this);
        searchItem.setOnActionExpandListener(this);
      }
      catch (Exception ex) {
      }
      searchItem.setVisible(menuVisible);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager adds the returned view to the container.
    View view = inflater.inflate(R.layout.fragment_route_picker2, container, false);
    if (view == null) throw new RuntimeException("could not inflate RoutePicker view");
    // Each controller is attached to the freshly inflated view before it is returned.
    routeSpinnerController.attach(getActivity(), view);
    directionController.bind(view);
    stopListController.attachView(getActivity(), view);
    AdBanner.loadBannerAd(view, getActivity());
    return view;
  }

  private AlertDialog createRoutesErrorDialog() {
    // Returns null when the fragment is not active, as the other dialog builders do, since no
    // activity context can be relied on.
    if (FragmentUtils.isFragmentActive(this) == false) return null;
    return new AlertDialog.Builder(getActivity())
      .setIcon(android.R.drawable.ic_dialog_alert)
      .setPositiveButton(android.R.string.ok, null)
      .setTitle(R.string.rp2_routes_error_title)
      .setMessage(R.string.rp2_routes_error_message)
      .create();
  }

  private AlertDialog createNoStopsDialog() {
    if (FragmentUtils.isFragmentActive(this) == false) return null;
    return new AlertDialog.Builder(getActivity())
      .setIcon(android.R.drawable.ic_dialog_alert)
      .setPositiveButton(android.R.string.ok, null)
      .setTitle(R.string.rp2_no_stops_title)
      .setMessage(R.string.rp2_no_stops_message)
      .create();
  }

  private AlertDialog createDirectionsErrorDialog() {
    if (FragmentUtils.isFragmentActive(this) == false) return null;
    return new AlertDialog.Builder(getActivity())
      .setIcon(android.R.drawable.ic_dialog_alert)
      .setPositiveButton(android.R.string.ok, null)
      .setTitle(R.string.rp2_directions_error_title)
      .setMessage(R.string.rp2_directions_error_message)
      .create();
  }

  private AlertDialog createRoute404Dialog() {
    if (FragmentUtils.isFragmentActive(this) == false) return null;
    return new AlertDialog.Builder(getActivity())
      .setIcon(android.R.drawable.ic_dialog_alert)
      .setPositiveButton(android.R.string.ok, null)
      .setTitle(R.string.rp2_route_404_title)
      .setMessage(R.string.rp2_route_404_message)
      .create();
  }

  @Override
  public void viewDidAppear() {
    // The view time tracker runs between viewDidAppear and viewWillDisappear.
    viewTimeTracker.start();
  }

  @Override
  public void viewWillDisappear() {
    viewTimeTracker.stop();
  }
}
