/*
 * Drives the stop list for one route and direction at a time, reporting back to a RoutePickerView
 * held through a weak reference. attachView binds the list, divider and a fresh StopListAdapter;
 * until it runs, list updates are skipped. showRoute saves the old scroll position, hides the
 * list, then uses stops cached in RouteStore.routeInstances or requests them, and applyStops loads
 * them into the adapter, reapplies the filter and shows the list. showStopList restores the scroll
 * position saved for the direction, and tapping a row records its stop number in SelectionState
 * and asks the view for route options.
 */
package routeui;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brimenex.mctstracker.R;

import app.picker.SelectionState;
import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import routedata.RouteInfo;
import routedata.RouteRequest;
import routedata.StopInfo;

import java.lang.ref.WeakReference;
import java.util.Map;

public final class StopListController implements AdapterView.OnItemClickListener {
    private static final String LOG_TAG = "MCTS StopList";

    /**
     * Views and the delegate are held weakly; each use reads them again and skips the step if they
     * are gone.
     */
    private final WeakReference<RoutePickerView> delegateRef;
    private WeakReference<ListView> listViewRef;
    private WeakReference<View> dividerRef;
    private StopListAdapter adapter;

    private String filterText;
    /**
     * The direction currently shown; null after reset, which makes saving, restoring and applying
     * stops do nothing.
     */
    private String direction;

    /** Each is a pair of position, offset */
    private Map<String,Pair<Integer,Integer>> scrollPositions
            = MapsKt.emptyMap();

    private void applyStops(String name, routedata.RouteInfo routeOptional) {
        String direction = this.direction;
        if (direction == null) return;

        if (routeOptional != null) {
            // A route handed over by a lookup is cached first, so the checks below read it from
            // the same map.
            RouteStore.routeInstances.put(name, routeOptional);
        }

        Map<String,RouteInfo> routeInstances
                = RouteStore.routeInstances;

        // A route that was never cached shows the no-stops message and leaves the list hidden.
        if (!routeInstances.containsKey(name)) {
            RoutePickerView delegate = delegateRef.get();

            if (delegate != null) {
                delegate.showMessage(RoutePickerView.PickerMessage.NO_STOPS);
            }

            return;
        }

        RouteInfo routeInfo = routeInstances.get(name);
        Map<String,StopInfo[]> stopMap =
                routeInfo != null ? routeInfo.getDirections() : null;

        StopInfo[] stops = stopMap != null
                ? stopMap.get(direction) : null;

        if (stops == null || stops.length == 0) {
            RoutePickerView delegate = delegateRef.get();

            if (delegate != null) {
                delegate.showMessage(RoutePickerView.PickerMessage.NO_STOPS);
            }

            // The route stays in the map as null, so a later showRoute finds no route and requests
            // the stops again.
            routeInstances.put(name, null);

            return;
        }

        if (adapter != null) {
            adapter.setStops(ArraysKt.asList(stops));
            // setStops shows every stop, so the filter in use is applied to the new stops too.
            adapter.applyFilter(filterText);
        }

        if (listViewRef != null) {
            ListView listView = listViewRef.get();
            // Views are refreshed and scrolled to the top before showStopList, which may then move
            // to a position saved for this direction.
            if (listView != null) listView.invalidateViews();
        }

        if (listViewRef != null) {
            ListView listView = listViewRef.get();
            if (listView != null) listView.setSelectionAfterHeaderView();
        }

        showStopList();
    }

    private void restoreScrollPosition() {
        String direction = this.direction;
        if (direction == null) return;

        Pair<Integer,Integer> position
                = scrollPositions.get(direction);

        if (position == null) return;

        int pos = position.component1();
        int offset = position.component2();

        if (listViewRef != null) {
            ListView listView = listViewRef.get();
            if (listView != null) listView.setSelectionFromTop(pos, offset);
        }
    }

    private void requestStops(
            String name, String direction, RouteInfo routeOptional
    ) {
        RoutePickerView delegate = delegateRef.get();
        if (delegate == null) return;

        // Progress stays up until the lookup callback hides it.
        delegate.showProgress(null);

        // The route passed in, if any, travels with the request; showRoute sends one when the
        // cached route has no stops for this direction.
        final RouteRequest request = new RouteRequest(
                name, direction, routeOptional
        );

        new routedata.StopLookupTask(
                new routedata.StopLookupCallback() {
                    @Override protected void onLookupResult(
                        String name, RouteInfo routeOptional
                    ) {
                        delegate.hideProgress(null);

                        // A null name means the lookup found nothing; otherwise applyStops reads
                        // the stops for the current direction field.
                        if (name != null) {
                            StopListController.this.applyStops(
                                    name, routeOptional
                            );
                        } else {
                            delegate.showMessage(RoutePickerView.PickerMessage.NO_STOPS);
                        }
                    }
                }
        ).execute(request);
    }

    private void saveScrollPosition() {
        String direction = this.direction;
        if (direction == null) return;

        if (listViewRef != null) {
            ListView listView = listViewRef.get();

            if (listView != null) {
                // For example, if row 12 is first visible and its top is at -30 with top padding
                // 8, the saved pair is 12 and -38, which setSelectionFromTop later restores.
                int pos = listView.getFirstVisiblePosition();

                View view = listView.getChildCount() > 0
                        ? listView.getChildAt(0) : null;

                int offset = view != null
                        ? view.getTop() - listView.getPaddingTop() : 0;

                Pair<Integer,Integer> entry
                        = new Pair<>(pos, offset);

                // The pair is stored under the current direction, replacing any earlier pair for
                // it.
                scrollPositions = MapsKt.plus(
                        scrollPositions,
                        new Pair<>(direction, entry)
                );
            }
        }
    }

    /** Apply the filter to this list, if any */
    public void setFilterText(String text) {
        // Text equal to the current text, nulls included, is ignored, so repeated calls do not
        // filter again.
        if (Intrinsics.areEqual(filterText, text)) return;
        filterText = text;
        // The text is kept even without an adapter, so applyStops can apply it once stops load.
        if (adapter != null) adapter.applyFilter(text);
    }

    /** Hide the list of stops */
    public void hideStops() {
        if (listViewRef != null) {
            ListView listView = listViewRef.get();

            if (listView != null) listView.setVisibility(View.GONE);
        }

        View divider = dividerRef != null
                ? dividerRef.get() : null;

        if (divider != null) {
            divider.setVisibility(View.GONE);
        }

        RoutePickerView delegate = delegateRef.get();
        // Search is hidden together with the list and divider; showStopList turns all three back
        // on.
        if (delegate != null) delegate.setSearchVisible(false);
    }

    public void reset() {
        hideStops();

        // Unlike hideStops alone, reset also forgets every saved scroll position and the
        // direction.
        scrollPositions = MapsKt.emptyMap();
        direction = null;
    }

    /**
     * Attach the current view
     * @param c a context
     * @param parentView the parent view
     */
    public void attachView(Context c, View parentView)  {
        ListView listView = parentView != null
                ? parentView.findViewById(R.id.stopList) : null;

        if (listView == null) return;

        listViewRef = new WeakReference<>(listView);

        View divider = parentView.findViewById(R.id.divider);
        dividerRef = new WeakReference<>(divider);

        // Each attach creates a new adapter, so stops shown before must be loaded again through
        // showRoute.
        adapter = new StopListAdapter(c);
        listView.setAdapter(adapter);

        listView.setFastScrollEnabled(false);
        listView.setFastScrollAlwaysVisible(false);
        listView.setOnItemClickListener(this);
    }

    public StopListController(RoutePickerView delegate) {
        this.delegateRef = new WeakReference<>(delegate);
    }

    /**
     * Show the stops for the given route and direction
     * @param routeName the name of the route
     * @param direction the direction
     */
    public void showRoute(String routeName, String direction) {
        // The position has to be saved before the direction changes; hideStops keeps the saved
        // positions, so each direction comes back where it was left.
        saveScrollPosition();

        hideStops();

        this.direction = direction;

        Map<String,RouteInfo> routeInstances
                = RouteStore.routeInstances;

        // Three cases send a request: the route was never cached, it was cached as null after a
        // failed load, or it has no stops for this direction, in which case the cached route goes
        // along.
        if (!routeInstances.containsKey(routeName)) {
            requestStops(routeName, direction, null);
            return;
        }

        RouteInfo route = routeInstances.get(routeName);

        if (route == null) {
            requestStops(routeName, direction, null);
            return;
        }

        StopInfo[] stops = route.getDirections().get(
                direction
        );

        if (stops == null || stops.length == 0) {
            requestStops(routeName, direction, route);
            return;
        }

        // Null tells applyStops to use the route already in the map.
        applyStops(routeName, null);
    }

    public void showStopList() {
        if (listViewRef != null) {
            ListView listView = listViewRef.get();
            if (listView != null) listView.setVisibility(View.VISIBLE);
        }

        View divider = dividerRef != null
                ? dividerRef.get() : null;

        if (divider != null) {
            divider.setVisibility(View.VISIBLE);
        }

        RoutePickerView delegate = delegateRef.get();

        if (delegate != null) {
            delegate.setSearchVisible(true);
        }

        // Restoring runs last, after the list is visible and after applyStops has moved it to the
        // top.
        restoreScrollPosition();
    }

    @Override
    public void onItemClick(
            AdapterView<?> parent, View view, int position, long id
    ) {
        if (adapter == null) return;

        // The position indexes the filtered list, matching the rows getView drew.
        StopInfo stop = adapter.getStopAt(position);
        if (stop == null) return;

        SelectionState.INSTANCE.setSelectedStopNumber(stop.getNumber());

        RoutePickerView delegate = delegateRef.get();

        if (delegate != null) {
            delegate.showRouteOptions();
        }
    }
}
