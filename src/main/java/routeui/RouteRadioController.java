/*
 * Shows up to two direction radio buttons for a chosen route and records the user's pick.
 * requestRoute hides the group and either reuses a route cached in RouteStore.routeInstances or
 * fetches it with StopLookupTask. onRouteLoaded caches the result, copies its direction names in
 * map order and calls showDirections to label the buttons. A check change is mapped back to an
 * index in directionNames, and selectDirection passes that name to SelectionState and asks the
 * delegate to refresh stops. bind must run first, since these paths need the RadioGroup it stores.
 */
package routeui;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.picker.SelectionState;
import com.brimenex.mctstracker.R;
import kotlin.jvm.internal.Intrinsics;
import routedata.RouteInfo;
import routedata.RouteRequest;
import routedata.StopLookupCallback;
import routedata.StopLookupTask;
import tracker.ui.StringUtils;
import kotlin.text.StringsKt;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RouteRadioController implements RadioGroup.OnCheckedChangeListener {
    private final String logTag;
    /**
     * Delegate and RadioGroup are both held weakly; once either has been collected, the steps that
     * need it are skipped.
     */
    private final WeakReference<RoutePickerView> delegateRef;
    private final List<String> directionNames = new ArrayList<>();
    private WeakReference<RadioGroup> groupRef;
    private String selectedRoute;
    private int selectedIndex = -1;
    /**
     * Set before each programmatic clearCheck; while set, checks of a real button are ignored, and
     * the -1 event a cleared group reports resets it in onCheckedChanged.
     */
    private boolean suppressCallback;

    public RouteRadioController(RoutePickerView delegate) {
        logTag = "MCTS RP2RadioGroup";
        this.delegateRef = new WeakReference<>(delegate);
    }

    /**
     * Bit 1 drops the route and bit 2 the name before calling onRouteLoaded; requestRoute passes 1
     * so the entry already cached for the name is used.
     */
    public static void onRouteLoadedDefault(RouteRadioController instance, RouteInfo route, String routeName, int mask, Object obj) {

        if((mask & 1) != 0) {
            route = null;
        }

        if((mask & 2) != 0) {
            routeName = null;
        }

        instance.onRouteLoaded(route, routeName);
    }

    private RadioButton[] findDirectionButtons() {
        WeakReference<RadioGroup> ref = this.groupRef;
        if (ref != null) {
            RadioGroup radioGroup = ref.get();
            if (radioGroup != null) {
                View viewA = radioGroup.findViewById(R.id.directionA);

                RadioButton a;
                if(viewA instanceof RadioButton) {
                    a = (RadioButton)viewA;
                } else {
                    a = null;
                }

                if (a == null) {
                    return null;
                } else {
                    View viewB = radioGroup.findViewById(R.id.directionB);
                    RadioButton b;
                    if(viewB instanceof RadioButton) {
                        b = (RadioButton)viewB;
                    } else {
                        b = null;
                    }
                    return b == null ? null : new RadioButton[]{a, b};
                }
            }
        }
        return null;
    }

    private void selectDirection(int index) {
        this.selectedIndex = index;
        String directionName = null;
        // Example: with two names, index 1 selects the second; -1 or an index past the list gives
        // a null direction, which still reaches SelectionState and refreshStops.
        if (this.directionNames.size() > index && index >= 0) {
            directionName = this.directionNames.get(index);
        }
        SelectionState.INSTANCE.setSelectedDirection(directionName);
        RoutePickerView delegate = this.delegateRef.get();
        if (delegate != null) {
            delegate.refreshStops();
        }
    }

    public final void onRouteLoaded(RouteInfo route, String requestedName) {


        if(requestedName != null && route != null) {
            // A non-null result is cached under the requested name, replacing any earlier entry; a
            // null result leaves the cache alone, so an uncached name lands in the not-found
            // branch below.
            RouteStore.routeInstances.put(requestedName, route);
        }

        Map instances = RouteStore.routeInstances;
        if(!instances.containsKey(requestedName)) {
            RoutePickerView delegate = this.delegateRef.get();
            if (delegate != null) {
                delegate.showMessage(RoutePickerView.PickerMessage.ROUTE_NOT_FOUND);
            }
            return;
        } else if(instances.get(requestedName) == null)  {
            Intrinsics.checkNotNullExpressionValue(instances, "RouteInstances");
            instances.put(requestedName, null);
            RoutePickerView delegate = this.delegateRef.get();
            if (delegate != null) {
                delegate.showMessage(RoutePickerView.PickerMessage.ROUTE_NOT_FOUND);
            }
            return;
        }
        RouteInfo routeInfo = (RouteInfo) instances.get(requestedName);

        // Rebuilt from the route's direction keys in map order, which decides which direction goes
        // on the first button.
        this.directionNames.clear();

        List directionNames = this.directionNames;
        Set keys = routeInfo.getDirections().keySet();

        directionNames.addAll((Collection)keys);
        setSelectedRoute(requestedName);
        showDirections();
    }

    public final void bind(View view) {
        RadioGroup radioGroup;
        if(view != null) {
            radioGroup = (RadioGroup)view.findViewById(R.id.directions);
        } else {
            radioGroup = null;
        }

        RadioGroup group;
        if(radioGroup instanceof RadioGroup) {
            group = radioGroup;
        } else {
            group = null;
        }

        if (group == null) {
            return;
        }
        this.groupRef = new WeakReference<>(group);
        group.setOnCheckedChangeListener(this);
    }

    public final void requestRoute(String name) {

        WeakReference<RadioGroup> ref = this.groupRef;
        if (ref != null) {

            RadioGroup radioGroup = ref.get();
            if (radioGroup != null) {
                RoutePickerView delegate = this.delegateRef.get();
                if (delegate == null) {
                    return;
                } else {
                    // With the flag set, the clear only reaches onCheckedChanged as the -1 event,
                    // and the group stays hidden until showDirections makes it visible.
                    suppressCallback = true;
                    radioGroup.clearCheck();
                    radioGroup.setVisibility(View.GONE);

                    // A cached name, even one cached as null, skips the network and goes straight
                    // through onRouteLoaded.
                    if (RouteStore.routeInstances.containsKey(name)) {
                        onRouteLoadedDefault(this, null, name, 1, null);
                    } else {
                        delegate.showProgress(null);
                        final RouteRequest request = new RouteRequest(name, null, null, 6, null);

                        final RoutePickerView routePicker = delegate;
                        new StopLookupTask(new StopLookupCallback() {
                            @Override
                            protected void onLookupResult(String requestName, RouteInfo routeInfo) {
                                routePicker.hideProgress(null);
                                RouteRadioController.this.onRouteLoaded(routeInfo, requestName);
                            }
                        }).execute(new RouteRequest[]{request});
                    }
                }
            }
        }
    }

    public final void showDirections() {
        if (this.directionNames.size() == 0) {
            RoutePickerView delegate = this.delegateRef.get();
            if (delegate != null) {
                delegate.showMessage(RoutePickerView.PickerMessage.NO_DIRECTIONS);
            }
            return;
        }

        WeakReference<RadioGroup> ref = this.groupRef;
        if (ref != null) {
            RadioGroup radioGroup = ref.get();
            if (radioGroup != null) {
                this.suppressCallback = true;
                radioGroup.clearCheck();

                RadioButton[] buttons = findDirectionButtons();
                if (buttons == null) {
                    return;
                }
                int length = buttons.length;
                for (int i = 0; i < length; i++) {
                    buttons[i].setVisibility(View.GONE);
                }
                // Only as many directions as there are buttons are shown, so with two buttons any
                // third direction is never offered and unused buttons stay hidden.
                int count = Math.min(buttons.length, this.directionNames.size());


                for (int index = 0; index < count; index++) {
                    String text = this.directionNames.get(index);

                    String label = StringUtils.toTitleCase(text);
                    Intrinsics.checkNotNullExpressionValue(label, "deUppercase(text)");
                    // The label is the title-cased, trimmed name with "bound" appended, while the
                    // tag keeps the raw name.
                    buttons[index].setText(StringsKt.trim(label).toString() + "bound");
                    buttons[index].setTag(text);
                    buttons[index].setVisibility(View.VISIBLE);
                }
                radioGroup.setVisibility(View.VISIBLE);
            }
        }
    }

    @SuppressLint("ResourceType")
    @Override // android.widget.RadioGroup.OnCheckedChangeListener
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Programmatic checks while suppressCallback is set are ignored; a checkedId of -1,
        // reported when the group is cleared, passes through.
        if (this.suppressCallback && checkedId >= 0) {
            return;
        }

        RadioButton[] buttons = findDirectionButtons();
        if (buttons == null) {
            return;
        }

        int length = buttons.length;
        for (int index = 0; index < length; index++) {
            if (buttons[index].getId() == checkedId) {
                selectDirection(index);
                return;
            }
        }
        // Reached when no button matches, as with -1 after clearCheck: the flag is reset so user
        // checks count again, and the selection is cleared through selectDirection(-1).
        this.suppressCallback = false;
        selectDirection(-1);
    }

    private void setSelectedRoute(String routeName) {
        this.selectedRoute = routeName;
    }
}
