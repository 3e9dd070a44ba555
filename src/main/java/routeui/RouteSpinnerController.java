/*
 * Fills the routes spinner from a RouteCatalog and turns a choice into a route id. attach binds
 * the spinner to an adapter over routeNames, shows progress, then populates at once from
 * RouteStore.currentRoutes or starts a RouteCatalogTask with this controller as its listener.
 * onRoutesLoaded also ends in populateRoutes, which caches the catalog and rebuilds routeNames
 * with a placeholder first entry. onItemSelected maps the chosen label through the catalog's route
 * map into SelectionState.
 */
package routeui;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import app.picker.SelectionState;
import com.brimenex.mctstracker.R;
import kotlin.collections.CollectionsKt;
import routedata.RouteCatalog;
import routedata.RouteCatalogTask;
import routedata.RoutesListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class RouteSpinnerController implements AdapterView.OnItemSelectedListener, RoutesListener {
    private final WeakReference<RoutePickerView> delegateRef;
    private final List<String> routeNames = new ArrayList<>();
    private WeakReference<Spinner> spinnerRef;
    private WeakReference<Context> contextRef;
    private ArrayAdapter<String> adapter;

    public RouteSpinnerController(RoutePickerView delegate) {
        this.delegateRef = new WeakReference<>(delegate);
    }

    /**
     * Bit 2 replaces the view with null; both callers here pass 2, so populateRoutes reached this
     * way hides progress with a null anchor.
     */
    public static void populateRoutesDefault(RouteSpinnerController instance, RouteCatalog routes, View view, int mask, Object obj) {

        if((mask & 2) != 0) 
            view = null;
        
        instance.populateRoutes(routes, view);
    }

    private Spinner findSpinner(View view) {
        Spinner spinner;
        if(view != null) {
            spinner = (Spinner)view.findViewById(R.id.routes);
        } else {
            spinner = null;
        }
        if(spinner instanceof Spinner) {
            return spinner;
        } else {
            return null;
        }
    }

    public final void populateRoutes(RouteCatalog routes, View anchor) {
        RoutePickerView delegate = this.delegateRef.get();
        if (delegate != null) {
            delegate.hideProgress(anchor);
        }
        if (routes != null) {
            // A null argument keeps the catalog cached earlier, which is how attach populates from
            // the cache without a new catalog.
            RouteStore.currentRoutes = routes;
        }

        // With neither a new nor a cached catalog, NO_ROUTES is shown and the spinner is left as
        // it was.
        if (RouteStore.currentRoutes == null) {
            RoutePickerView picker = this.delegateRef.get();
            if (picker == null) {
                return;
            } else {
                picker.showMessage(RoutePickerView.PickerMessage.NO_ROUTES);
                return;
            }
        }
        RouteCatalog routeCatalog = RouteStore.currentRoutes;
        if (routeCatalog != null) {
            List<String> names = routeCatalog.getRouteNames();
            if (names != null) {
                // Example: route names [A, B] become ["Select Route", A, B], so spinner position 1
                // is the first real route.
                List items = CollectionsKt.plus(CollectionsKt.listOf("Select Route"), (Iterable) names);
                this.routeNames.clear();
                this.routeNames.addAll(items);
                // If attach has not run, adapter and spinner are null and only the list is
                // updated.
                ArrayAdapter<String> arrayAdapter = this.adapter;
                if (arrayAdapter != null) {
                    arrayAdapter.notifyDataSetChanged();
                }
                WeakReference<Spinner> ref = this.spinnerRef;
                Spinner spinner;
                if(ref != null) {
                    spinner = ref.get();
                } else {
                    spinner = null;
                }

                if (spinner != null) {
                    spinner.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public final void attach(Context context, View anchor) {
        Spinner spinner = findSpinner(anchor);
        if (spinner == null) {
            return;
        } else {
            this.spinnerRef = new WeakReference<>(spinner);
            this.contextRef = new WeakReference<>(context);

            // The adapter wraps routeNames directly, which is why populateRoutes mutates that list
            // and calls notifyDataSetChanged.
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, android.R.id.text1, this.routeNames);
            this.adapter = arrayAdapter;
            spinner.setAdapter(arrayAdapter);
            spinner.setOnItemSelectedListener(this);
            View progressBar;
            if(anchor != null) {
                progressBar = anchor.findViewById(R.id.progressBar);
            } else {
                progressBar = null;
            }

            RoutePickerView delegate = this.delegateRef.get();
            if (delegate != null) {
                delegate.showProgress(progressBar);
            }
            // A cached catalog is used immediately; otherwise the task loads one asynchronously,
            // holding the context only weakly.
            if (RouteStore.currentRoutes != null) {
                populateRoutesDefault(this, null, progressBar, 2, null);
            } else {
                new RouteCatalogTask(this, this.contextRef).execute(new Void[0]);
            }
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long rowId) {
        // Position 0 is the "Select Route" placeholder and selects nothing; positions past the
        // list are ignored too.
        if (position >= this.routeNames.size() || position == 0) {
            return;
        }
        RouteCatalog routeCatalog = RouteStore.currentRoutes;
        if (routeCatalog == null) {
            return;
        }
        String label = routeNames.get(position);
        // A label missing from the route map leaves SelectionState and the delegate untouched.
        if (routeCatalog.getRouteMap().containsKey(label)) {
            String routeId = routeCatalog.getRouteMap().get(label);
            SelectionState.INSTANCE.setSelectedRoute(routeId);
            RoutePickerView delegate = this.delegateRef.get();
            if (delegate != null) {
                delegate.onRouteSelected();
            }
        }
    }

    @Override
    public void onRoutesLoaded(routedata.RouteCatalog routes) {
        // The task's result is passed on with the view dropped, so the progress shown in attach is
        // hidden with a null anchor.
        populateRoutesDefault(this, routes, null, 2, null);
    }
}
