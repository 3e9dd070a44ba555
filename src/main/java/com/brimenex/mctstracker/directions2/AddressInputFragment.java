/*
 * Hosts the route-entry screen: a map, two address fields run by AddressInputDirector, a
 * departure-time button, and a route button that opens itinerary selection once the RoutePlan
 * holds both places. Location comes from the Play services client. onStart connects it,
 * onConnected asks the host page for permission, and the host's call to locationAllowed checks the
 * device settings and on success starts updates that feed the director and the map. As the
 * director's delegate the fragment toggles the route button, redraws the route after each address
 * change, hides the keyboard and shows an alert when a suggestion cannot be completed. MapView
 * lifecycle calls are passed on from the matching fragment callbacks.
 */
package com.brimenex.mctstracker.directions2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.viewmodel.CreationExtras;

import com.brimenex.mctstracker.MainActivity;
import com.brimenex.mctstracker.R;
import com.brimenex.mctstracker.directions.ItinerarySelectionActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;

import java.lang.ref.WeakReference;

import app.analytics.ItemClickHandler;
import location.LocationCallbackImpl;
import tracker.ui.FragmentUtils;
import tracker.ui.PageHost;

public class AddressInputFragment
        extends Fragment
        implements ItemClickHandler,
        AddressInputDirector.DirectorDelegate,
        GoogleApiClient.ConnectionCallbacks,
        LocationListener, MapController.MapReadyCallback {

    private static final String TAG = "MCTS AddrInputFrag";
    /**
     * Request code given to startResolutionForResult when the settings dialog is shown.
     */
    private static final int REQUEST_CHECK_SETTINGS = 32821;

    /**
     * One plan shared by the director, the time button binder and the route button.
     */
    private final RoutePlan mAddressState = new RoutePlan();

    private AddressInputDirector mDirector;
    private LocationRequest mLocationRequest;
    private GoogleApiClient mApiClient;
    private MapController mMapController;
    /**
     * Only newInstance sets this, so a fragment created any other way has it null and onConnected
     * returns early.
     */
    private WeakReference<PageHost> mDelegateRef;
    /**
     * Wraps this fragment as the listener handed to requestLocationUpdates.
     */
    private final LocationCallbackImpl mLocationListener = new LocationCallbackImpl(this);

    /**
     * Called once the map is ready: the input box appears and the progress indicator and curtain
     * go away.
     */
    private void displayMainViews() {
        getView().findViewById(R.id.inputBox).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.progress).setVisibility(View.GONE);
        getView().findViewById(R.id.curtain).setVisibility(View.GONE);
    }

    public static AddressInputFragment newInstance(MainActivity delegate) {
        AddressInputFragment fragment = new AddressInputFragment();
        fragment.mDelegateRef = new WeakReference<PageHost>(delegate);
        return fragment;
    }

    private void routeButtonClicked() {
        // If either place lacks what routing needs, the plan's explanation is shown when it has
        // one, and no activity starts.
        if (!mAddressState.hasBothLocations()) {
            HoldupExplanation holdup = mAddressState.getHoldupExplanation();
            if (holdup !=null) { holdup.show(getActivity()); }
            return;
        }
        Intent intent = new Intent(getActivity(), ItinerarySelectionActivity.class);
        // The itinerary activity reads the route parameters under this extra key.
        intent.putExtra("com.brimenex.mctstracker.directions.routeHelper", mAddressState.toRouteParams());
        startActivity(intent);
    }

    private void startRequestingServices() {
        // Any exception ends this step silently, and the calls after the failing one do not run.
        try {
            FusedLocationProviderApi api = LocationServices.FusedLocationApi;
            api.requestLocationUpdates(mApiClient, mLocationRequest, mLocationListener);
            Location location = api.getLastLocation(mApiClient);
            // The last known location may be null, in which case positions arrive only through the
            // update request.
            if (location != null) {
                onLocationChanged(location);
            }
            mMapController.setMyLocationEnabled(true);
        } catch(SecurityException e) {
        } catch (Exception ex) {
        }
    }

    @Override
    public void addressStateChange() {
        // The button follows hasBothSuggestions while the click checks hasBothLocations, so a
        // visible button can still lead to a holdup explanation.
        int visibility = mAddressState.hasBothSuggestions() ? View.VISIBLE: View.GONE;
        // getView returns null outside the view's lifetime; the resulting exception is ignored and
        // the button keeps its state.
        try {
            View button = getView().findViewById(R.id.routeButton);
            button.setVisibility(visibility);
        } catch (Exception ex) {
        }
        // Start and end are read now, so the delayed draw uses the values from this change.
        AddressSuggestion start = mAddressState.getStart();
        AddressSuggestion end = mAddressState.getEnd();
        // The route is redrawn 400 milliseconds later on the main thread.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                mMapController.showRoute(start, end);
            }
        }, 400);
    }

    @Override
    public void hideKeyboard() {
        try {
            Activity activity = getActivity();
            // A missing activity or focused view throws here, and the catch leaves the keyboard as
            // it is.
            InputMethodManager inputManager = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(),
                    0);
        } catch (Exception ex) { ex.toString(); }
    }

    public void locationAllowed() {
        // Does nothing until onCreateView has built the client and the request.
        if (mApiClient != null && mLocationRequest != null) {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(mLocationRequest);
            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi
                    .checkLocationSettings(mApiClient, builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult locationSettingsResult) {
                    Status status = locationSettingsResult.getStatus();
                    // Three outcomes are handled: a required resolution shows the system dialog,
                    // an impossible change or a dialog that cannot start shows the host's error,
                    // and success starts updates; other codes are ignored.
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                status.startResolutionForResult(getActivity(), REQUEST_CHECK_SETTINGS);
                            } catch (IntentSender.SendIntentException e) {
                                ((MainActivity) getActivity()).showLocationSettingsError();
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            ((MainActivity) getActivity()).showLocationSettingsError();
                            break;
                        case LocationSettingsStatusCodes.SUCCESS:
                            startRequestingServices();
                            break;
                    }
                }
            });
        }
    }

    /* ------------------- ConnectionCallbacks ---------------------- */

    @Override
    public void onConnected(Bundle bundle) {
        // Null when the fragment was not made through newInstance.
        if (mDelegateRef == null) { return; }
        PageHost delegate = mDelegateRef.get();
        // The host asks for the location permission and calls locationAllowed() once granted.
        if (delegate != null) { delegate.requestLocationPermission(); }
    }

    @Override
    public void onConnectionSuspended(int cause) { }

    /*------------------ LifeCycle hooks ------------------------------ */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_direction_input, container, false);

        float density = FragmentUtils.getDisplayDensity(getActivity());
        // Maps is initialized before the MapView is wrapped and given its lifecycle calls.
        MapsInitializer.initialize(getActivity());
        MapView mapView = (MapView) rootView.findViewById(R.id.map);
        mMapController = new MapController(mapView, density, this);
        // The MapView receives the saved state through the controller, paired with
        // onSaveInstanceState below.
        mMapController.onCreate(savedInstanceState);

        mDirector = new AddressInputDirector(mAddressState, this);
        mDirector.onCreateView(rootView, getActivity());


        // Built here but connected in onStart and disconnected in onStop.
        mApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .build();
        mLocationRequest = LocationRequest.create();
        // Balanced accuracy with a 45-second interval, since setInterval takes milliseconds.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        mLocationRequest.setInterval(45000);

        Button button = (Button) rootView.findViewById(R.id.departButton);
        // The binder gets the same plan as the director.
        TimeButtonBinder binder = new TimeButtonBinder(button, this, mAddressState);
        binder.attachTouchListener();

        rootView.findViewById(R.id.routeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { routeButtonClicked(); }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        // The map is torn down before the director and before super.onDestroy, keeping MapView
        // lifecycle calls paired with this fragment's. A page restored and replaced before it made
        // its view has no map.
        if (mMapController != null) {
            mMapController.onDestroy();
        }
        if (mDirector != null) {
            mDirector.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix goes to the director first, then to the map.
        mDirector.onLocationChanged(location);
        mMapController.onLocationChanged(location);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapController.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapController.onPause();
    }

    @Override
    public void onPlaceSuggestionError() {
        // A callback that arrives after the activity is gone or finishing shows no dialog.
        if (getActivity() != null && !getActivity().isFinishing()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.fragment_addr_input_no_suggestion_title)
                    .setMessage(R.string.fragment_addr_input_no_suggestion_message)
                    .setPositiveButton(R.string.ok, (dialog, which)->{})
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapController.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapController.onSaveInstanceState(outState);
    }

    @Override
    public void viewDidAppear() { }

    @Override
    public void viewWillDisappear() { }

    @Override
    public void onStart() {
        super.onStart();
        // Each start reconnects, so every onConnected leads to a new permission request through
        // the host.
        if (mApiClient != null) mApiClient.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mApiClient != null) mApiClient.disconnect();
    }

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        // Returns the superclass's extras unchanged.
        return super.getDefaultViewModelCreationExtras();
    }

    /* ------------------ google maps ---------------------------------*/

    @Override
    public void onMapReady() {
        // The map becoming ready is what reveals the input views.
        displayMainViews();
    }

}
