package com.brimenex.mctstracker.nearby;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import app.analytics.AnalyticsTracker;
import app.analytics.ItemClickHandler;

import com.brimenex.mctstracker.ArrivalTimes;
import com.brimenex.mctstracker.BusTrackerApp;
import com.brimenex.mctstracker.MainActivity;
import com.brimenex.mctstracker.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import model.NearbyStop;
import model.RouteFilter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import ads.AdRequestFactory;
import location.LocationCallbackImpl;
import tracker.ui.FragmentUtils;
import tracker.ui.PageHost;
import tracker.ui.ScreenLifecycle;

public class NearbyMapFragment extends ListFragment implements
		ScreenLifecycle,
		GoogleMap.OnMyLocationButtonClickListener, LocationListener, RouteFilter, ItemClickHandler {

	/**
	 * Whether location permission has been granted.
	 */
	private boolean locationPermitted = false;
	/** True if location updates have been turned on. */
	private boolean locationUpdating = false;
	/**
	 * The stops currently shown.
	 */
	private ArrayList<NearbyStop> stops;

	/**
	 * Background database interface
	 */
	private StopDatabaseHelper stopDatabase;

	/**
	 * Whether the stops are stale.
	 */
	private boolean stopsStale = false;
	/**
	 * The index of the selected stop.
	 */
	private int selectedStopIndex = -1;
	/**
	 * The title for the screen.
	 */
	private String title = "";
	/**
	 * Whether or not the Ad View has been loaded already
	 */
	public boolean adLoaded = false;
	/** The map. */
	private GoogleMap map;
	public WeakReference<PageHost> host;
	/**
	 * This first-time load indicator.
	 */
	private boolean firstLoad = true;
	/**
	 * The view that displays a progress dialog.
	 */
	private ProgressBar progressBar;
	/**
	 * Ad display element
	 */
	private AdView adView;
	/**
	 * The adapter for the list of stops to be displayed in the list view.
	 */
	private StopListAdapter stopAdapter;
	/**
	 * The thread priority to use for the stop loading task.
	 */
	private int threadPriority;

	/** Maps each marker to its stop index. */
	private HashMap<Marker, Integer> markerIndexes;
	/** List of filter selections */
	private ArrayList<RouteFilterList.RouteEntry> filterItems = new ArrayList<>();
	/** The last filter selections */
	private boolean[] selectionState;
	/** The selected route */
	private String selectedRoute = null;
	/** Holds lists of stops for each route to be displayed on the map */
	private HashMap<String, List<NearbyStop>> routeStops = new HashMap<>();
	/**
	 * Handler to receive updates from the location load task.
	 */
	public Handler handler;
	/** Whether another load was requested while one was running. */
	public boolean reloadPending = false;
	/** Flag for loading. */
	public boolean loading = false;
	/** The last-known location. */
	private Location lastLocation;
	/** The most recent location from which stops have been loaded. */
	private Location searchLocation;
	/** Menu reference. */
	private WeakReference<Menu> menuRef;
	/** The tracker for the fragment lifecycle. */
	private final AnalyticsTracker tracker = new AnalyticsTracker();

	/** The location service provider. */
	private FusedLocationProviderClient locationClient;
	/** Location request settings. */
	private LocationRequest locationRequest;
	/** Receives location updates. */
	private final LocationCallbackImpl locationCallback =
			new LocationCallbackImpl(this);
	/** Whether a location request has been executed. */
	private boolean locationRequested = false;
	/** Markers must be refreshed once the map is ready. */
	private boolean markersPending = false;
	/** Location permission request launcher */
	private final ActivityResultLauncher<String> permissionLauncher =
			registerForActivityResult(
					new ActivityResultContracts.RequestPermission(),
					this::onPermissionResult);
	/** MapView for embedded maps */
	private MapView mapView;

	/** Listener to pass location updates to the map (blue dot) */
	private LocationSource.OnLocationChangedListener locationSourceListener = null;

	/** Route-filter picker launcher */
	private final ActivityResultLauncher<Intent> filterLauncher =
			registerForActivityResult(
					new ActivityResultContracts.StartActivityForResult(),
					this::onFilterResult);

	/**
	 * Factory instance method.
	 * @param host The handling activity.
	 * @return The fragment.
	 */
	public static NearbyMapFragment newInstance(PageHost host) {
		NearbyMapFragment f = new NearbyMapFragment();
		// The host is held weakly so the fragment does not keep its activity alive.
		f.host = new WeakReference<>(host);
		return f;
	}

	@Override
	public String getSelectedRoute() {
		return selectedRoute;
	}

	// Fragment overrides

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (menu == null) {
			return;
		}
		MenuItem mi = menu.findItem(R.id.filter);
		if (mi != null) {
			// The filter and map/list items stay hidden until the first stop load finishes.
			// onStopsLoaded invalidates the menu so this runs again.
			mi.setVisible(!firstLoad);
		}
		mi = menu.findItem(R.id.mapLister);
		if (mi != null) {
			mi.setVisible(!firstLoad);
		}
		menuRef = new WeakReference<>(menu);
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_nearby_map, container, false);
		// Instantiate handler for load task
		handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				// Either message ends the running load, whether or not its stops are shown.
				loading = false;
				// A message of -2 means the database was unavailable and 1 means the stop list is
				// in obj. Anything other than a List in a message of 1 is treated as a failure.
				if (msg.what == -2) {
					onLoadFailed();
				}
				else if (msg.what == 1) {
					Object list = msg.obj;
					if ((list != null) && (list instanceof List)) {
						// stops is the same list object the adapter displays, so it is changed in
						// place rather than replaced.
						stops.clear();
						stops.addAll((List<NearbyStop>) list);
						onStopsLoaded();
					}
					else {
						onLoadFailed();
					}
				}
				super.handleMessage(msg);
			}
		};
		// Thread priority for the first load
		threadPriority = 7;
		// Load advertising view
		if (BusTrackerApp.adsEnabled()) {
			adView = v.findViewById(R.id.nearbyAdView);
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					adLoaded = true;
					// Show the adView on load, if not first load
					if (!firstLoad) {
						if (adView != null) {
							adView.setVisibility(View.VISIBLE);
						}
					}
				}});
			final AdRequest adRequest = AdRequestFactory.newBuilder(getActivity()).build();
			adView.loadAd(adRequest);
		}
		// Create stop list storage
		stops = new ArrayList<>();
		stopAdapter = new StopListAdapter(getActivity(), stops);
		setListAdapter(stopAdapter);
		// Open/create stop database
		stopDatabase = StopDatabaseHelper.openDatabase(getActivity());
		// Set up the progress view
		progressBar = v.findViewById(R.id.progressBar111);
		progressBar.animate();
		// Create map
		mapView = v.findViewById(R.id.map);
		mapView.onCreate(savedInstanceState);
		MapsInitializer.initialize(getActivity());
		mapView.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map = googleMap;
				map.getUiSettings().setMapToolbarEnabled(false);
				setupMap();
			}});
		// Create location request object
		if (locationRequest == null) {
			// This asks for high-accuracy fixes every 15 s, until the updates are removed on
			// pause.
			locationRequest = new LocationRequest.Builder(15000).
					setPriority(Priority.PRIORITY_HIGH_ACCURACY).
					setDurationMillis(Long.MAX_VALUE).
					build();
		}
		if (locationClient == null) {
			try {
				locationClient = LocationServices.getFusedLocationProviderClient(getActivity());
			}
			catch (Exception ignored) {
			}
		}
		return v;
	}

	/**
	 * Task that retrieves and filters stops in another thread. The results are sent to the map and
	 * list in their threads.
	 */
	private static class LoadStopsTask implements Runnable {

		private WeakReference<Handler> handlerRef;
		private Location location;
		private WeakReference<StopDatabaseHelper> loaderRef;
		private WeakReference<RouteFilter> filterRef;

		public LoadStopsTask(Handler handler, Location location, StopDatabaseHelper loader,
				RouteFilter filter) {
			this.handlerRef = new WeakReference<Handler>(handler);
			this.location = location;
			this.loaderRef = new WeakReference<StopDatabaseHelper>(loader);
			this.filterRef = new WeakReference<RouteFilter>(filter);
		}

		@Override
		public void run() {
			// When the database helper has been collected, the task reports -2 instead of
			// querying.
			if (loaderRef.get() == null) {
				handlerRef.get().obtainMessage(-2).sendToTarget(); // Message -2 for database error
				return;
			}
			final List<NearbyStop> list =
					loaderRef.get().findNearbyStops(location, filterRef.get());
			if (handlerRef.get() != null) {
				handlerRef.get().obtainMessage(1, list).sendToTarget(); // Message 1 stops ready
			}
		}
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		if (mapView != null) {
			mapView.onDestroy();
		}
		super.onDestroy();
	}

	public void onLocationChanged(Location location) {
		// Locations that are not an improvement on lastLocation are dropped before they reach the
		// map or the stop loader.
		if ((location == null) || !FragmentUtils.isBetterLocation(location, lastLocation)) {
			return;
		}
		lastLocation = location;

		// Pass to map
		if (locationSourceListener != null) {
			locationSourceListener.onLocationChanged(location);
		}

		// Reload nearby stops after moving far enough
		if ((searchLocation == null) || (searchLocation.distanceTo(location) >= 160.0f)) {
			searchLocation = location;
			stopsStale = false;
			startStopLoad();
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mapView != null) {
			mapView.onLowMemory();
		}
	}

	@Override
	public boolean onMyLocationButtonClick() {
		if ((map != null) && (mapView != null) && FragmentUtils.isFragmentActive(this)
				&& (searchLocation != null)) {
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(
					new LatLng(searchLocation.getLatitude(), searchLocation.getLongitude()), 16.0f));
			return true;
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		if (id == R.id.filter) {
			openFilter();
			return true;
		}
		if (id == R.id.mapLister) {
			toggleMapList();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		stopLocationUpdates();
		if (adView != null) {
			adView.pause();
		}
		if (mapView != null) {
			mapView.onPause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		FragmentUtils.initMapsAndPlayServices(getActivity());
		ensureLocationRequests();
		if (adView != null) {
			adView.resume();
		}
		if (mapView != null) {
			mapView.onResume();
		}
		if (getListView() != null) {
			selectedStopIndex = -1;
			getListView().invalidateViews();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mapView != null) {
			mapView.onSaveInstanceState(outState);
		}
	}

	// ListFragment overrides

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (!FragmentUtils.isFragmentActive(this)) {
			return;
		}
		final int stopId = stops.get(position).id;
		tracker.trackArrivalTimes(stopId);
		final Intent intent = ArrivalTimes.newIntent(getActivity(), stopId);
		startActivity(intent);
	}

	/** Enables the my-location layer on the map. */
	private static void enableMyLocation(final GoogleMap map) {
		map.setMyLocationEnabled(true);
	}

	/**
	 * Begins constant location updates and fetches last cached location.
	 */
	private void startRequestingServices() {
		// This guard keeps onResume from registering the location callback a second time while
		// updates are already running.
		if (locationUpdating) {
			return;
		}
		try {
			locationClient.getLastLocation().addOnSuccessListener(this::onInitialLocation);
			// Updates arrive on the main looper, so onLocationChanged and the map listener run on
			// the UI thread.
			locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
			if (mapView != null) {
				mapView.getMapAsync(NearbyMapFragment::enableMyLocation);
			}
			// The flag is set only if every call above succeeded. After an exception, the next
			// resume tries again.
			locationUpdating = true;
		}
		catch (SecurityException ignored) {
		}
		catch (Exception ignored) {
		}
	}

	/** Ask for location permission if we don't have it, and start requesting updates if we do */
	private void ensureLocationRequests() {
		if (!locationPermitted) {
			requestLocationPermission();
		}
		else {
			startRequestingServices();
		}
	}

	/** Checks the location permission and requests it if it is missing. */
	private void requestLocationPermission() {
		Activity activity = getActivity();
		if ((activity == null) || activity.isFinishing()) {
			return;
		}
		// If permission is already granted, the flag is recorded and ensureLocationRequests is
		// re-entered, which then takes its startRequestingServices branch.
		if (ContextCompat.checkSelfPermission(
				activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
				PackageManager.PERMISSION_GRANTED) {
			// Already granted
			locationPermitted = true;
			activity.runOnUiThread(this::ensureLocationRequests);
		}
		else {
			permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
		}
	}

	/** Location permission request callback. */
	private void onPermissionResult(Boolean isGranted) {
		// A refusal sends the user back to the main screen.
		if (!isGranted) {
			locationPermitted = false;
			onLocationDenied();
			return;
		}
		locationPermitted = true;
		Activity activity = getActivity();
		if ((activity == null) || activity.isFinishing()) {
			return;
		}
		activity.runOnUiThread(this::ensureLocationRequests);
	}

	/** Stops continuous location updates. */
	private void stopLocationUpdates() {
		if (!locationUpdating) {
			return;
		}
		locationClient.removeLocationUpdates(locationCallback);
		locationUpdating = false;
	}

	/** Handles the last known location on the UI thread. */
	private void onInitialLocation(final Location location) {
		if (location == null) {
			return;
		}
		Activity activity = getActivity();
		if ((activity == null) || activity.isFinishing()) {
			return;
		}
		activity.runOnUiThread(() -> onLocationReceived(location));
	}

	/** Passes a received location on to onLocationChanged(). */
	private void onLocationReceived(Location location) {
		onLocationChanged(location);
	}

	/** Returns to the main activity. */
	private void returnToMain() {
		try {
			final MainActivity activity = (MainActivity) getActivity();
			activity.returnHome();
		}
		catch (Exception ignored) {
		}
	}

	/** Handler when location permission is denied. */
	private void onLocationDenied() {
		returnToMain();
	}

	@Override
	public void viewDidAppear() {
		tracker.start();
	}

	@Override
	public void viewWillDisappear() {
		tracker.stop();
	}

	@Override
	public void onVisibilityChanged(boolean isVisible) {}

	// Adapter

	/**
	 * Adapter to manage and format the stop list presented in the list view.
	 */
	private class StopListAdapter extends BaseAdapter implements Filterable {

		/**
		 * View holder for a cell.
		 */
		private class ViewHolder {

			/** The title label */
			TextView titleView;
			/** The subtitle label */
			TextView subtitleView;
		}

		/**
		 * Cell layout inflater.
		 */
		private LayoutInflater inflater;
		/**
		 * The list of stops this adapter manages. May be filtered.
		 */
		private List<NearbyStop> stops;
		/** Filtered list */
		private List<NearbyStop> filteredStops;
		/** Complete list */
		private List<NearbyStop> allStops;

		/**
		 * Default constructor.
		 * @param context The Android context.
		 * @param stops The initial list of stops.
		 */
		public StopListAdapter(Context context, ArrayList<NearbyStop> stops) {
			inflater = LayoutInflater.from(context);
			// Share the Stops storage with the containing fragment
			this.stops = stops;
			filteredStops = new ArrayList<>(stops);
			allStops = new ArrayList<>(stops);
		}

		/**
		 * Resets the filteredStops snapshot.
		 */
		public void resetSnapshot(boolean doAll) {
			filteredStops.clear();
			filteredStops.addAll(stops);
			if (doAll) {
				allStops.clear();
				allStops.addAll(stops);
			}
		}

		@Override
		public Filter getFilter() {
			return new Filter() {

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					final String filterString = constraint.toString().toLowerCase(Locale.getDefault());
					final FilterResults results = new FilterResults();
					// An empty constraint returns the current snapshot unchanged. A non-empty one
					// is split on single spaces, and each word is passed to stop.matches.
					if (filterString.length() == 0) {
						results.values = filteredStops;
						results.count = filteredStops.size();
						return results;
					}
					final List<NearbyStop> filtered = new ArrayList<>();
					final String[] needles = filterString.toLowerCase(Locale.getDefault()).split(" ");
					for (NearbyStop stop: filteredStops) {
						if (stop.matches(needles)) {
							filtered.add(stop);
						}
					}
					results.values = filtered;
					results.count = filtered.size();
					return results;
				}

				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					@SuppressWarnings("unchecked")
					final List<NearbyStop> toDisplay = (List<NearbyStop>) results.values;
					// results.values can be filteredStops itself, which is a different list from
					// stops, so clearing stops first does not empty the source.
					stops.clear();
					stops.addAll(toDisplay);
					notifyDataSetChanged();
					refreshMarkers();
				}
			};
		}

		@Override
		public int getCount() {
			if (stops == null) {
				return 0;
			}
			return stops.size();
		}

		@Override
		public Object getItem(int position) {
			return stops.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(R.layout.cell_nearby_list_item, parent, false);
				holder = new ViewHolder();
				holder.titleView = view.findViewById(R.id.favoriteTitle);
				holder.subtitleView = view.findViewById(R.id.favoriteSubtitle);
				view.setTag(holder);
			}
			else {
				holder = (ViewHolder) view.getTag();
			}

			final NearbyStop stop = stops.get(position);
			holder.titleView.setText(stop.getTitle()); // Set title
			holder.subtitleView.setText(stop.getSubtitle()); // Set subtitle

			// Highlight the selected stop
			if ((selectedStopIndex >= 0) && (position == selectedStopIndex)) {
				view.setBackgroundColor(ContextCompat.getColor(
						getActivity(), android.R.color.holo_blue_bright));
			}
			else {
				view.setBackgroundColor(ContextCompat.getColor(
						getActivity(), android.R.color.white));
			}
			return view;
		}
	}

	// Map

	/**
	 * Called from onMapReady().
	 */
	private void setupMap() {
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {
				selectMarker(marker);
				// Returning false keeps the map's default behaviour of centring on the marker and
				// showing its info window.
				return false;
			}
		});
		map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

			@Override
			public void onMapClick(LatLng location) {
				selectedStopIndex = -1;
				if (getListView() != null) {
					getListView().invalidateViews();
				}
			}
		});
		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(Marker marker) {
				openArrivals(marker);
			}
		});
		map.setOnMyLocationButtonClickListener(this);
		map.setLocationSource(new LocationSource() {

			@Override
			public void activate(OnLocationChangedListener listener) {
				if (listener == null) {
					return;
				}
				// Keep the listener for onLocationChanged()
				locationSourceListener = listener;
				if (lastLocation != null) {
					// Use the most recent location
					listener.onLocationChanged(lastLocation);
				}
			}

			@Override
			public void deactivate() {
				locationSourceListener = null;
			}});

		// This replays a refresh that was requested before the map existed, and turns on the
		// my-location layer at the same time.
		if (markersPending && FragmentUtils.isFragmentActive(this)) {
			markersPending = false;
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						map.setMyLocationEnabled(true);
					}
					catch (SecurityException ignored) {
					}
					refreshMarkers();
				}});
		}
	}

	/**
	 * Builds the list of filter items based on the stop set.
	 */
	private void buildFilterItems() {
		final HashSet<String> found = new HashSet<>();
		routeStops.clear();
		for (NearbyStop stop: stops) {
			for (String routeName: stop.routes.keySet()) {
				if (!found.contains(routeName)) {
					found.add(routeName);
				}
				List<NearbyStop> list = routeStops.get(routeName);
				if (list == null) {
					list = new ArrayList<>();
					routeStops.put(routeName, list);
				}
				list.add(stop);
			}
		}
		final List<String> names = new ArrayList<>(found);
		Collections.sort(names);
		filterItems.clear();
		for (String name: names) {
			filterItems.add(new RouteFilterList.RouteEntry(name));
		}
		stopDatabase.fillRouteDescriptions(filterItems);
		// There is one extra slot because index 0 means "show all". It starts out selected, and
		// selectedRoute is cleared to match.
		selectionState = new boolean[names.size() + 1];
		selectedRoute = null;
		selectionState[0] = true;
	}

	/**
	 * Subtitle text modifier
	 * @param text The new text
	 */
	private void showSubtitle(String text) {
		if (text == null) {
			return;
		}
		final Activity activity = getActivity();
		if ((activity == null) || activity.isFinishing()) {
			return;
		}
		try {
			((AppCompatActivity) activity).getSupportActionBar().setSubtitle(text);
		}
		catch (Exception ignored) {
		}
	}

	/**
	 * Sets the activity subtitle to "Nearby stops".
	 */
	private void showNearbyTitle() {
		showSubtitle("Nearby stops");
	}

	/**
	 * Handler for the success case for loading data.
	 */
	public void onStopsLoaded() {
		if (!FragmentUtils.isFragmentActive(this)) {
			return;
		}
		buildFilterItems();
		// Passing true refreshes both snapshots from the newly loaded stops. The filter calls
		// elsewhere pass false so that allStops keeps the full set.
		stopAdapter.resetSnapshot(true);
		stopAdapter.notifyDataSetChanged();
		// A filter left active from before is reapplied to the new stop set. That filter was reset
		// by buildFilterItems just above, so selectionState[0] is true at this point.
		if ((selectionState != null) && !selectionState[0]) {
			applyFilter(selectionState);
		}
		else {
			showNearbyTitle();
			refreshMarkers();
		}
		// On first load, show the adView and the map
		if (firstLoad) {
			threadPriority = 4; // Thread priority for later loads
			firstLoad = false;
			if (adLoaded) {
				// Show the ad if it has loaded
				if (adView != null) {
					adView.setVisibility(View.VISIBLE);
				}
			}
			final View v = getView();
			if (v != null) {
				final View mapImage = v.findViewById(R.id.map);
				mapImage.setVisibility(View.VISIBLE);
			}
			progressBar.setVisibility(ProgressBar.GONE);
			progressBar.clearAnimation();
		}
		loading = false;
		// loading must be cleared before a pending reload is started, otherwise startStopLoad
		// would only set reloadPending again.
		if (reloadPending) {
			reloadPending = false;
			startStopLoad();
		}
		getActivity().invalidateOptionsMenu();
	}

	public void onLoadFailed() {
		showLocationError();
	}

	/**
	 * Shows an error dialog and returns to the main activity when it is dismissed.
	 */
	public void showLocationError() {
		if (!FragmentUtils.isFragmentActive(this)) {
			return;
		}
		new AlertDialog.Builder(getActivity()).
				setTitle("Problem getting location").
				setMessage("There was a problem getting your current location. Please try again later, "
						+ "and if the issue persists, contact the developer.").setPositiveButton(
						android.R.string.ok, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								if (FragmentUtils.isFragmentActive(NearbyMapFragment.this)) {
									returnToMain();
								}
							}
						}).setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	/**
	 * Shows the progress bar over the current view.
	 */
	public void showLoading() {
		// Setting firstLoad again makes the next onStopsLoaded repeat the first-load reveal of the
		// map, the ad and the progress bar.
		firstLoad = true;
		if (getView() != null) {
			final ListView list = getListView();
			if ((progressBar != null) && (list != null)) {
				progressBar.setVisibility(ProgressBar.VISIBLE);
				list.setVisibility(ListView.GONE);
				list.smoothScrollToPosition(0);
			}
		}
	}

	/** Obtains a new set of stops to display. */
	private void startStopLoad() {
		// Only one load runs at a time. A request made while loading just sets reloadPending, and
		// onStopsLoaded starts one more load with the latest searchLocation. Several requests
		// during one load therefore collapse into a single reload.
		if (!loading) {
			loading = true;
			final Thread t = new Thread(
					new LoadStopsTask(handler, searchLocation, stopDatabase, this));
			t.setPriority(threadPriority);
			t.start();
		}
		else {
			reloadPending = true;
		}
	}

	/**
	 * Applies the filter.
	 * @param state The selection state: 0 = show all, >0 means show the route selections
	 */
	public void applyFilter(boolean[] state) {
		if (map != null) {
			selectionState = state;
			stops.clear();
			if (state[0]) {
				// Show all
				selectedRoute = null;
				stops.addAll(stopAdapter.allStops);
				stopAdapter.resetSnapshot(false);
				showNearbyTitle();
				refreshMarkers();
				return;
			}
			// Show the selected routes
			String title = null;
			// Index 0 of state is the "show all" flag, so entry i maps to filterItems[i - 1]. With
			// routes ["14", "Green"], state {false, false, true} selects "Green". Each selected
			// route appends its stops that are not listed yet, so a shared stop is listed once.
			for (int i = 1; i < state.length; i++) {
				if (state[i]) {
					final String route = filterItems.get(i - 1).name;
					if (route != null) {
						try {
							// A route whose first character is a digit gets the "Route N nearby"
							// title. Any other name, or an empty one that makes substring throw,
							// gets "<name> Line nearby". When several routes are selected, the
							// title and selectedRoute both come from the last one.
							Integer.parseInt(route.substring(0, 1));
							title = "Route " + route.trim() + " nearby";
						}
						catch (Exception ignored) {
							title = route + " Line nearby";
						}
						selectedRoute = route;
						for (NearbyStop stop: routeStops.get(route)) {
							if (!stops.contains(stop)) {
								stops.add(stop);
							}
						}
					}
				}
			}
			// Set the subtitle
			showSubtitle(title);
			stopAdapter.resetSnapshot(false);
			refreshMarkers();
		}
	}

	/** Calls the filter UI. */
	public void openFilter() {
		// The filter opens only after the first load has hidden the progress bar. Before that,
		// filterItems and selectionState have not been built.
		if ((progressBar.getVisibility() == View.GONE) && FragmentUtils.isFragmentActive(this)) {
			tracker.recordFilter();
			final Intent intent = new Intent(getActivity(), NearbyFilterAppCompatActivity.class);
			intent.putParcelableArrayListExtra(NearbyFilterAppCompatActivity.NAMES_EXTRA,
					filterItems);
			intent.putExtra(NearbyFilterAppCompatActivity.SELECTED_EXTRA, selectionState);
			filterLauncher.launch(intent);
		}
	}

	/** Handles the filter selection. */
	private void onFilterResult(ActivityResult result) {
		if ((result.getResultCode() == Activity.RESULT_OK) && (result.getData() != null)) {
			applyFilter(
					result.getData().getBooleanArrayExtra(NearbyFilterAppCompatActivity.SELECTED_EXTRA));
		}
	}

	/** Toggles between Map and List views. */
	private void toggleMapList() {
		if ((progressBar == null) || (progressBar.getVisibility() != View.GONE)) {
			return;
		}
		final View v = getView();
		if (v == null) {
			return;
		}
		final MapView vm = v.findViewById(R.id.map);
		if (vm == null) {
			return;
		}
		final ListView lv = getListView();
		boolean listOn = false;
		// The list is hidden to start with; when the map is the current view, the list is shown
		// and the map is hidden. While the list is showing, the menu icon offers the map.
		if (lv.getVisibility() == View.GONE) {
			// Show the list
			lv.setVisibility(View.VISIBLE);
			vm.setVisibility(View.GONE);
			listOn = true;
		}
		else {
			lv.setVisibility(View.GONE);
			vm.setVisibility(View.VISIBLE);
		}
		final Menu menu = menuRef.get();
		if (menu != null) {
			menu.findItem(R.id.mapLister).setIcon(
					listOn ? R.drawable.map_directions : R.drawable.ic_action_view_as_list);
		}
	}

	/**
	 * Updates the markers based on the current location.
	 */
	private void refreshMarkers() {
		// If the map is not ready yet, the refresh is remembered and setupMap replays it. Without
		// a search location nothing is drawn, because the bounds would have no anchor point.
		if (map == null) {
			markersPending = true;
		}
		if ((map == null) || (searchLocation == null) || !isAdded()) {
			return;
		}
		// Create the markers and map positions
		if (markerIndexes == null) {
			markerIndexes = new HashMap<Marker, Integer>();
		}
		markerIndexes.clear();
		// map.clear() removes every marker, so markerIndexes is emptied first to keep the two in
		// step.
		map.clear();
		final LatLngBounds.Builder bldr = new LatLngBounds.Builder();
		for (int index = 0; index < stops.size(); index++) {
			final NearbyStop current = stops.get(index);
			// Calculate the position
			final LatLng stopPos = new LatLng(
					current.location.getLatitude(), current.location.getLongitude());
			// Set the marker color based on the filter
			final MarkerOptions options = new MarkerOptions().
					position(stopPos).
					title(current.getTitle()).
					snippet(current.getSubtitle());
			options.draggable(false).visible(true).alpha(0.8f);
			// Stops on selectedRoute get hue 210 and all others get hue 0. A stop whose routes map
			// has no entry for selectedRoute is not on it.
			if ((selectedRoute != null) && Boolean.TRUE.equals(current.routes.get(selectedRoute))) {
				options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
			}
			else {
				options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
			}
			final Marker marker = map.addMarker(options);
			// Obtain the index
			markerIndexes.put(marker, index);
			bldr.include(stopPos);
		}
		// Adjust position
		if (searchLocation != null) {
			bldr.include(new LatLng(searchLocation.getLatitude(), searchLocation.getLongitude()));
		}
		markersPending = false;
		moveToBounds(bldr.build());
	}

	/**
	 * Moves the map to the bounding area.
	 * Should be called from the UI thread.
	 * @param bounds The bounds to show
	 */
	private void moveToBounds(final LatLngBounds bounds) {
		if ((map == null) || !isAdded() || (getActivity() == null) || getActivity().isFinishing()) {
			return;
		}
		// The padding is 67 dp converted to pixels. At a density of 2.0 this gives round(134.0) =
		// 134 px.
		final int pad = Math.round(67.0f * getActivity().getResources().getDisplayMetrics().density);
		map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, pad));
	}

	/**
	 * Update the selection state and display.
	 * @param marker The selected marker
	 */
	private void selectMarker(final Marker marker) {
		// This unboxes the stored index, so it throws for a marker that markerIndexes does not
		// contain.
		final int index = markerIndexes.get(marker);
		selectedStopIndex = index;
		if (getListView() != null) {
			getListView().post(new Runnable() {
				@Override
				public void run() {
					if (getListView() != null) {
						getListView().invalidateViews();
						// The scroll is posted so it runs after the invalidated list has been laid
						// out again.
						getListView().smoothScrollToPosition(selectedStopIndex);
					}
				}});
		}
	}

	/**
	 * Launch the arrivals screen for the stop of a marker.
	 */
	private void openArrivals(Marker marker) {
		if (!FragmentUtils.isFragmentActive(this)) {
			return;
		}
		final int index = markerIndexes.get(marker);
		final int stopId = stops.get(index).id;
		tracker.trackArrivalTimes(stopId);
		final Intent intent = ArrivalTimes.newIntent(getActivity(), stopId);
		startActivity(intent);
	}
}
