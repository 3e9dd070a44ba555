/*
 * Shows one transit route on a Google map, with its stops and live buses, and opens bus
 * predictions or stop arrival times from a tapped marker's info window. Route data loads from an
 * asset file while the map initialises. Whichever of onFileLoaded and onMapReady finishes second
 * lets drawRoute add the polylines and stop markers, and drawRoute then starts polling every 12.8
 * s on a single-thread scheduler. Each poll runs one MapDataFetchTask, whose result replaces the
 * bus markers on the UI thread or, on failure, ends polling and shows an alert. Location
 * permission is checked on resume, and accepted fixes reach the map through a custom
 * LocationSource. Pause stops location updates and cancels the polling schedule, and resume
 * schedules it again.
 */
package com.brimenex.mctstracker.maptrack;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import ads.AdRequestFactory;
import com.brimenex.mctstracker.ArrivalTimes;
import com.brimenex.mctstracker.BusTrackerApp;
import com.brimenex.mctstracker.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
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
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import app.analytics.StopStore;
import bus.map.BusMarkerData;
import bus.map.RouteData;
import bus.map.StopData;
import location.LocationCallbackImpl;
import tracker.ui.FragmentUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The suppressed deprecation warnings come from the Maps camera-change listener API, which the
 * class implements and registers in onCreate.
 */
@SuppressWarnings("deprecation")
public class SelectedTrackerActivity extends AppCompatActivity
        implements
        GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMyLocationButtonClickListener,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener,
        LocationListener,
        FileLoadCallback
{

    /**
     * Route identifier from the launching intent; it names the asset to load, forms the title and
     * is passed to each bus fetch, and polling skips every tick while it is null.
     */
    private String selectedRoute;
    /**
     * Zoom seen at the last camera event; starting at 10.6 keeps it below the 14.6 threshold, so
     * stop markers switch on only when the camera first crosses upward.
     */
    private float currentZoom = 10.6f;
    private MapView mapView;
    private AdView bannerAdView;
    private GoogleMap map;
    /**
     * The fetch in flight, or null; the polling task starts a new fetch only when this is null, so
     * at most one fetch runs at a time.
     */
    private MapDataFetchTask busDataFetcher;
    private RouteData routeData;
    /**
     * Stop markers added by drawRoute; onCameraChange shows or hides them as a group.
     */
    private ArrayList<Marker> stopMarkers = new ArrayList<>();
    private BitmapDescriptor busIcon;
    /**
     * Cached polling runnable; reusing one instance lets scheduler.remove find it in the executor
     * queue.
     */
    private Runnable busFetchTask;
    /**
     * onPause cancels this handle but keeps the scheduler, and onResume reschedules when the
     * handle is done, which a cancelled future always is.
     */
    private ScheduledFuture<?> scheduledTask;
    /**
     * Null means polling is not set up; scheduleBusUpdates and onResume both test it before
     * creating one.
     */
    private ScheduledThreadPoolExecutor scheduler;

    /**
     * Kept so onPause can cancel the load when the activity finishes; onFileLoaded clears it after
     * a non-null result.
     */
    private FileLoadTask routeLoadTask;
    /**
     * Only arrivalMarkers is initialised here; busMarkers stays null until onCreate assigns it.
     * Bus markers map to their bus number, and stop markers map to their stop id.
     */
    private HashMap<Marker, Integer> busMarkers, arrivalMarkers = new HashMap<>();
    /**
     * routeLoaded and routeDrawn together gate polling, and routeDrawn also stops the route being
     * drawn twice. showStops comes from the intent and, when true, leaves stop markers alone on
     * zoom changes. arrivalsMode tells onInfoWindowClick that selectedNumber is a stop id rather
     * than a bus number.
     */
    private boolean routeLoaded, arrivalsMode = false, showStops, routeDrawn;

    /**
     * The bus or stop number of the last tapped marker; arrivalsMode tells which of the two.
     * -1 means nothing is selected after a plain map tap. Bus markers whose busNumber equals this
     * value reopen their info window on every refresh.
     */
    private int selectedNumber = 0;
    /**
     * The bus marker raised to full opacity by the last tap; onMapClick dims it back to 0.8, and
     * stop taps leave it unchanged.
     */
    private Marker selectedMarker = null;

    /**
     * hasPermission and permissionChecked are only set together, so refreshServices prompts at
     * most once per activity instance: after a denial, checked is true and permission false, which
     * matches neither of its branches.
     */
    private boolean hasPermission = false;
    /**
     * True while fused updates are registered; it makes starting and stopping idempotent across
     * repeated resumes and pauses.
     */
    private boolean listeningForLocation = false;
    private boolean permissionChecked = false;
    /**
     * Best fix accepted so far; replayed to the map when its location layer activates, and used as
     * the target of the my-location button.
     */
    private Location lastLocation = null;
    private LocationRequest locationRequest;
    private FusedLocationProviderClient locationClient;

    /**
     * Registered at construction, as AndroidX requires before the activity starts; the user's
     * answer arrives in onPermissionResult.
     */
    private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            this::onPermissionResult
    );

    private final StopStore stopStore = new StopStore();

    /**
     * Set by the map's LocationSource while its location layer is active and null otherwise;
     * onLocationChanged forwards fixes only while it is set.
     */
    private LocationSource.OnLocationChangedListener locationListener = null;
    /**
     * The same instance goes to requestLocationUpdates and removeLocationUpdates, so the removal
     * matches the registration.
     */
    private LocationCallbackImpl locationCallback = new LocationCallbackImpl(this);

    /**
     * Receives the last-known fix from startRequestingServices; null fixes are dropped and the
     * rest are moved to the UI thread before reaching onLocationChanged.
     */
    private void onLocationUpdate(Location location) {
        if (null != location && !isFinishing()) {
            runOnUiThread(() -> this.handleLocation(location));
        }
    }

    private void handleLocation(Location location) {
        onLocationChanged(location);
    }

    /**
     * Callable from any thread. The finishing check is repeated inside the posted runnable because
     * the activity may start finishing before it runs, so no dialog is built for a closing screen.
     */
    private void showFetchError() {
        if (isFinishing()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(SelectedTrackerActivity.this);
                builder.setTitle("Problem fetching bus locations")
                        .setMessage("There was a problem fetching bus locations. Please try again later.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });
    }

    /**
     * Reading the map into a local once gives the posted runnable a non-null map even if the field
     * changes before it runs; busMarkers is only changed on the UI thread, where onMarkerClick
     * reads it.
     */
    private void showBuses(final List<? extends BusMarkerData> buses) {
        final GoogleMap googleMap = map;
        if (isFinishing() || googleMap == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // clear out the last drawn buses
                    for (Marker marker : busMarkers.keySet()) {
                        marker.remove();
                    }
                    busMarkers.clear();

                    for (BusMarkerData busMarkerData : buses) {
                        final Marker busMarker = googleMap.addMarker(busMarkerData.marker);
                        busMarker.setAlpha(0.8f);

                        // Keeps the tapped bus's info window open across refreshes, since its
                        // marker object is replaced each time.
                        if (busMarkerData.busNumber == selectedNumber) {
                            busMarker.showInfoWindow();
                        }
                        busMarker.setAnchor(0.5f, 0.5f); // centers image on location
                        busMarkers.put(busMarker, busMarkerData.busNumber);
                    }
                } catch (Exception ex) {
                    // Any failure while drawing is reported through the same alert as a failed
                    // fetch.
                    ex.printStackTrace();
                    showFetchError();
                }
            }
        });
    }

    /**
     * Location starts only after a grant is known; before the first check this asks for
     * permission, and both the granted check and the permission result call back into this method.
     */
    private void refreshServices() {

        if (permissionChecked && hasPermission) {
            startRequestingServices();
        } else if (!hasPermission && !permissionChecked) {
            checkLocationPermission();
        }

    }

    /**
     * Static so it can be passed as a map-ready callback; it is reached only after a grant.
     */
    private static void enableMyLocation(GoogleMap map) {
        map.setMyLocationEnabled(true);
    }

    /**
     * getLastLocation gives an immediate fix if one is cached, while requestLocationUpdates
     * delivers later fixes through locationCallback on the main looper. If either call throws, for
     * example when locationClient could not be created, the flag stays false and the next resume
     * tries again.
     */
    private void startRequestingServices() {
        if (listeningForLocation) {
            return;
        }
        try {
            locationClient.getLastLocation().addOnSuccessListener(location -> {
                onLocationUpdate(location);
            });
            locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        } catch (Exception ex) {
            return;
        }
        // The map's own location layer is enabled separately, and its failure is ignored so that
        // the registered updates still count as started.
        try {
            if (mapView != null) {
                mapView.getMapAsync(SelectedTrackerActivity::enableMyLocation);
            }
        } catch (Exception ignore) {
        }
        listeningForLocation = true;
    }

    /**
     * Must pair with startRequestingServices. The flag is reset here so the next resume registers
     * again.
     */
    private void stopRequestingServices() {
        if (!listeningForLocation) {
            return;
        }
        locationClient.removeLocationUpdates(locationCallback);
        listeningForLocation = false;
    }

    /**
     * The result is recorded in stopStore either way. A grant starts location through
     * refreshServices; a denial runs onPermissionDenied, which does nothing, so the map works
     * without a location layer.
     */
    private void onPermissionResult(Boolean isGranted) {
        permissionChecked = true;
        stopStore.setLocationPermitted(isGranted);
        if (!isGranted) {
            hasPermission = false;
            onPermissionDenied();
        } else {
            hasPermission = true;
            if (!isFinishing()) {
                runOnUiThread(this::refreshServices);
            }
        }
    }

    /**
     * When permission is already granted, the flags are set and refreshServices is posted, where
     * it takes its start branch; otherwise the system prompt is launched.
     */
    private void checkLocationPermission() {
        if (isFinishing()) {
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Permission is already available
            hasPermission = true;
            permissionChecked = true;
            stopStore.setLocationPermitted(true);
            runOnUiThread(this::refreshServices);
        } else {
            // Permission is missing and must be requested.
            permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    private void onPermissionDenied() {
    }

    @Override
    public void onFileLoaded(RouteData data) {
        // A null result still overwrites routeData but leaves routeLoaded false, so nothing is
        // drawn and polling never starts.
        routeData = data;
        if (data != null) {
            routeLoaded = true;
            routeLoadTask = null;
            drawRoute();
        }
    }

    private boolean isMapReady() {
        return map != null;
    }

    /**
     * Runs from both onFileLoaded and onMapReady, and whichever comes second finds both the route
     * and the map and draws. routeDrawn is set right after the polylines, so a later call returns
     * at once. Each stop marker is listed for zoom toggling and mapped to its stop number for
     * taps, and both exits end in scheduleBusUpdates even when the route has no stops.
     */
    private void drawRoute() {
        if (routeData == null || map == null || !isMapReady() || routeDrawn) {
            return;
        }

        for (PolylineOptions line : routeData.getPolylines()) {
            map.addPolyline(line);
        }
        routeDrawn = true;

        ArrayList<StopData> stops = routeData.stops;
        if (stops == null) {
            scheduleBusUpdates();
            return;
        }
        for (StopData stop : stops) {
            MarkerOptions options = stop.toMarkerOptions();
            Marker marker = map.addMarker(options);
            int stopId = stop.getStopNumber();
            stopMarkers.add(marker);
            arrivalMarkers.put(marker, stopId);
        }
        scheduleBusUpdates();
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Only crossings of 14.6 change stop visibility: 10.6 to 15 shows them, 15 to 13 hides
        // them, and 12 to 13 changes nothing but still records 13. With showStops set, markers
        // keep the visibility they were created with.
        if (!showStops && currentZoom != cameraPosition.zoom) {
            if (cameraPosition.zoom >= 14.6f && currentZoom < 14.6f) {
                for (Marker marker : stopMarkers) {
                    marker.setVisible(true);
                }
            } else if (cameraPosition.zoom < 14.6f && currentZoom >= 14.6f) {
                for (Marker marker : stopMarkers) {
                    marker.setVisible(false);
                }
            }
            currentZoom = cameraPosition.zoom;
        }
    }

    /**
     * Needs the map, the loaded route and the drawn route. The progress view gives way to the map
     * on every call that passes, but only the first creates the scheduler, whose first poll runs
     * at once and then every 12800 ms.
     */
    private void scheduleBusUpdates() {
        if (!isMapReady() || !routeLoaded || !routeDrawn) {
            return;
        }

        showMapHideProgress();

        if (scheduler != null) {
            return;
        }
        scheduler = new ScheduledThreadPoolExecutor(1);
        scheduledTask = scheduler.scheduleAtFixedRate(getBusUpdateTask(), 0, 12800, TimeUnit.MILLISECONDS);
    }

    /**
     * Each view is null-checked, so a layout without the progress or space view still shows the
     * map.
     */
    private void showMapHideProgress() {
        View progress = findViewById(R.id.progress);
        View space = findViewById(R.id.space);
        if (progress != null) progress.setVisibility(View.GONE);
        if (space != null) space.setVisibility(View.GONE);
        if (mapView != null) mapView.setVisibility(View.VISIBLE);
    }

    /**
     * Listeners that point at this activity are cleared before the map reference is dropped, and
     * mapView.onDestroy passes on the lifecycle end the MapView needs. Each block swallows its own
     * exception, so a failure in the first still lets the view be destroyed.
     */
    private void releaseMap() {
        try {
            if (map != null) {
                map.setOnCameraChangeListener(null);
                map.setOnMyLocationButtonClickListener(null);
                map.setOnMapClickListener(null);
                map.setOnMarkerClickListener(null);
                map.setOnInfoWindowClickListener(null);
                map.setLocationSource(null);
                map = null;
            }
        } catch (Exception e) {
        }
        try {
            if (mapView != null) {
                mapView.onDestroy();
                mapView = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * The scheduler is shut down and set to null, a fetch in flight is cancelled so its result
     * reaches no destroyed screen, and busFetchTask is cleared so the next getBusUpdateTask builds
     * a new runnable.
     */
    private void cancelBusUpdates() {

        try {
            if (scheduledTask != null) {
                // cancel(false) lets a poll that is already running finish instead of interrupting
                // it.
                scheduledTask.cancel(false);
                scheduledTask = null;
            }
            if (scheduler != null) {
                scheduler.remove(busFetchTask);
                scheduler.purge();
                scheduler.shutdown();
                scheduler = null;
            }
            if (busDataFetcher != null) {
                busDataFetcher.cancel(false);
                busDataFetcher = null;
            }

            busFetchTask = null;

        } catch (Exception e) {
        }
    }

    /**
     * Created lazily and cached; the first call comes from the polling task, which runs only after
     * the map is ready and Maps was initialised in onCreate.
     */
    private BitmapDescriptor getBusIcon() {
        if (busIcon == null) {
            busIcon = BitmapDescriptorFactory.fromResource(R.drawable.bus_t_0);
        }
        return busIcon;
    }

    /**
     * The guard makes a tick do nothing while a fetch is still out: if one takes 20 s, the 12.8 s
     * tick is skipped and the 25.6 s tick starts the next. The callback clears busDataFetcher
     * first so the following tick can fetch again.
     */
    private Runnable getBusUpdateTask() {
        if (busFetchTask == null) {
            busFetchTask = new Runnable() {
                @Override
                public void run() {
                    if (isFinishing() || busDataFetcher != null || selectedRoute == null) {
                        return;
                    }
                    busDataFetcher = new MapDataFetchTask(getBusIcon(), buses -> {
                        busDataFetcher = null;
                        // Only a failed fetch (null) stops polling until the next resume; an empty
                        // list means no buses are running, and clears the drawn ones.
                        if (buses == null) {
                            onBusFetchFailed();
                        } else {

                            showBuses(buses);
                        }
                    });
                    busDataFetcher.execute(selectedRoute);
                }
            };
        }
        return busFetchTask;
    }

    /**
     * Unlike onPause, this shuts down and clears both the scheduler and the runnable, so a later
     * resume must build both again before polling restarts.
     */
    private void onBusFetchFailed() {
        if (scheduledTask != null) {
            scheduledTask.cancel(false);
            scheduledTask = null;
        }
        if (scheduler != null) {
            if (busFetchTask != null) {
                scheduler.remove(busFetchTask);
                busFetchTask = null;
            }
            scheduler.purge();
            scheduler.shutdown();
            scheduler = null;
        }
        showFetchError();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selected_tracker);

        Intent intent = getIntent();
        selectedRoute = intent.getStringExtra("com.brimenex.mctstracker.SELECTED_EXTRA");
        showStops = intent.getBooleanExtra("com.brimenex.mctstracker.tracker.SHOW_STOPS", false);

        // A colour is looked up only when isSupportedRoute returns false; otherwise routeColor
        // stays null and the action bar keeps its default look.
        MapRepository.RouteColor routeColor = null;
        if (!MapRepository.isSupportedRoute(selectedRoute)) {
            routeColor = MapRepository.getRouteColor(this, selectedRoute);
        }

        if (routeColor != null && getSupportActionBar() != null) {
            final ColorDrawable actionBarColor = new ColorDrawable(routeColor.toColorInt());
            getSupportActionBar().setBackgroundDrawable(actionBarColor);
        }

        if (BusTrackerApp.adsEnabled()) {
            final String INTERSTITIAL_COUNTER_KEY = "com.erj.mctstracker.mainactivity.interstit";
            SharedPreferences pref = getSharedPreferences(INTERSTITIAL_COUNTER_KEY, Context.MODE_PRIVATE);
            // The same string names the preference file and the key. The counter cycles 0 to 16
            // and is written back on every creation, and only a read of 16 loads an interstitial,
            // which shows as soon as it loads. For example, a stored 16 triggers a load and writes
            // 17 % 17 = 0, so one creation in 17 requests the ad.
            int counter = pref.getInt(INTERSTITIAL_COUNTER_KEY, 0);
            if (counter == 16) {
                AdRequest request = AdRequestFactory.newBuilder(this)
                        .build();

                InterstitialAd.load(
                        this,
                        "ca-app-pub-0000000000000000/0000000000",
                        request,
                        new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(InterstitialAd interstitialAd) {
                                super.onAdLoaded(interstitialAd);
                                interstitialAd.show(SelectedTrackerActivity.this);
                            }

                        }
                );
            }
            counter = (counter + 1) % 17;
            pref.edit().putInt(INTERSTITIAL_COUNTER_KEY, counter).apply();

            bannerAdView = findViewById(R.id.busAdView);
            AdRequest request = AdRequestFactory.newBuilder(this)
                    .build();
            bannerAdView.loadAd(request);
            // The banner becomes visible only once an ad has loaded, and only while the activity
            // is not finishing.
            bannerAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();

                    if (null != bannerAdView && !isFinishing()) {
                        bannerAdView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        if (locationRequest == null) {
            // Fixes come every 15 s (at most every 2.2 s) until the updates are removed on pause.
            locationRequest = new LocationRequest.Builder(15000L)
                    .setDurationMillis(Long.MAX_VALUE)
                    .setMinUpdateIntervalMillis(2200L)
                    .setPriority(Priority.PRIORITY_BALANCED_POWER_ACCURACY)
                    .build();
        }
        MapsInitializer.initialize(this);
        mapView = findViewById(R.id.track_map);
        // The MapView receives the saved bundle that onSaveInstanceState filled, so the map can
        // restore its state.
        mapView.onCreate(savedInstanceState);
        // If the fused client cannot be created it stays null, and startRequestingServices then
        // fails inside its try block and leaves location off.
        if (locationClient == null) {
            try {
                locationClient = LocationServices.getFusedLocationProviderClient(this);
            } catch (Exception ignore) {
            }
        }

        // Route 14 loads the asset maps/14.mp3; the load runs alongside map setup and reports to
        // onFileLoaded.
        final String fileString = String.format("maps/%s.mp3", selectedRoute);
        routeLoadTask = FileLoadTask.create(this);
        routeLoadTask.execute(fileString);
        busMarkers = new HashMap<>();
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                // The ready map gets this activity as its listeners and a LocationSource fed by
                // onLocationChanged, and drawRoute is posted in case the route file arrived first.
                map = googleMap;
                map.getUiSettings().setMapToolbarEnabled(false);
                map.setOnCameraChangeListener(SelectedTrackerActivity.this);
                map.setOnMyLocationButtonClickListener(SelectedTrackerActivity.this);
                map.setOnMapClickListener(SelectedTrackerActivity.this);
                map.setOnMarkerClickListener(SelectedTrackerActivity.this);
                map.setOnInfoWindowClickListener(SelectedTrackerActivity.this);
                map.setLocationSource(new LocationSource() {
                    @Override
                    public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener) {
                        if (onLocationChangedListener == null) {
                            return;
                        }
                        locationListener = onLocationChangedListener;
                        // Replaying the last accepted fix puts the user's position on the map
                        // without waiting for the next update.
                        if (lastLocation != null) {
                            onLocationChangedListener.onLocationChanged(lastLocation);
                        }
                    }

                    @Override
                    public void deactivate() {
                        locationListener = null;
                    }
                });
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        drawRoute();
                    }
                });
            }
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        String title;

        // A numeric route id gives a title such as Route 14; anything else, such as Green, gives
        // Green Line.
        try {
            Integer.parseInt(selectedRoute);
            title = String.format("Route %s", selectedRoute);
        } catch (Exception ex) {
            title = String.format("%s Line", selectedRoute);
        }

        // When the route colour reports isHighLevel, the whole title is spanned in black over the
        // coloured bar; other routes keep the default title colour.
        if (routeColor != null && routeColor.isHighLevel()) {
            final SpannableString coloredTitle = new SpannableString(title);
            coloredTitle.setSpan(
                    new ForegroundColorSpan(Color.BLACK),
                    0,
                    coloredTitle.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            getSupportActionBar().setTitle(coloredTitle);
        } else {
            getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public void onDestroy() {
        // Polling is cancelled before the map is released, so no new fetch starts for this screen,
        // and the banner is destroyed last.
        cancelBusUpdates();
        releaseMap();
        if (null != bannerAdView) {
            bannerAdView.destroy();
            bannerAdView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // After a plain map tap selectedNumber is -1, so an info window click then does nothing.
        // Otherwise arrivalsMode picks between stop arrival times for this route and bus
        // predictions, and stopStore records the choice before the screen opens.
        if (selectedNumber >= 0 && !isFinishing()) {
            Intent intent;
            if (!arrivalsMode) {
                intent = SelectedBusActivity.createIntent(this, selectedNumber);
                stopStore.trackBusPredictions(selectedNumber);
                startActivity(intent);
            } else {
                intent = ArrivalTimes.createIntent(this, selectedNumber, selectedRoute.trim());
                stopStore.trackStopSelected(selectedNumber);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // A fix that isBetterLocation rejects against the stored one is dropped entirely; an
        // accepted fix becomes lastLocation and reaches the map's location layer if it is active.
        if (location != null && FragmentUtils.isBetterLocation(location, lastLocation)) {
            lastLocation = location;
            if (locationListener != null) {
                locationListener.onLocationChanged(location);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // The MapView needs the host to pass on this lifecycle call.
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        if (selectedMarker != null) {
            selectedMarker.setAlpha(0.8f);
            selectedMarker = null;
        }
        selectedNumber = -1;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Bus markers are checked first: a match raises the marker and selects its bus number,
        // while a stop marker selects its stop id. Returning false in every case keeps the map's
        // default tap handling, which centres on the marker and opens its info window.
        Integer number = busMarkers.get(marker);

        if (number != null) {
            selectedMarker = marker;
            selectedMarker.setAlpha(1.0f);
            selectedNumber = number;
            arrivalsMode = false;
            return false;
        }

        number = arrivalMarkers.get(marker);
        if (number != null) {
            selectedNumber = number;
            arrivalsMode = true;
        }

        return false;
    }

    @Override
    public boolean onMyLocationButtonClick() {

        // Zooms to 14.6, the level at which stop markers turn on. Returning true consumes the
        // click; with no fix or no map, false leaves the click to the map's default handling.
        if (lastLocation != null && isMapReady()) {
            map.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                            new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()),
                            14.6f
                    )
            );
            return true;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.selected_tracker, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // Up finishes the screen and stops stopStore; the settings item is consumed with no
        // action.
        if (id == android.R.id.home) {
            finish();
            stopStore.stop();
            return true;
        }

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Location updates stop on every pause. Pending loads and fetches are cancelled only when
        // finishing, while the polling schedule is cancelled either way and the scheduler itself
        // is kept for onResume.
        stopRequestingServices();
        if (bannerAdView != null) {
            bannerAdView.pause();
        }
        if (mapView != null) {
            mapView.onPause();
        }
        if (isFinishing()) {
            if (routeLoadTask != null) {
                routeLoadTask.cancel(false);
            }
            if (busDataFetcher != null) {
                busDataFetcher.cancel(false);
                busDataFetcher = null;
            }
        }
        if (scheduler != null && busFetchTask != null) {
            if(scheduledTask != null) {
                scheduledTask.cancel(false);
                scheduler.remove(busFetchTask);
            }
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        BusTrackerApp.onActivityResumed(this);
        stopStore.resume();
        // Runs on every resume, so updates that onPause removed are registered again once a grant
        // is known.
        refreshServices();
        if (bannerAdView != null) {
            bannerAdView.resume();
        }
        if (mapView != null) {
            mapView.onResume();
        }

        // The first resume usually comes before the route is drawn, and then scheduleBusUpdates
        // starts polling instead. Later resumes reuse the existing scheduler, and schedule on it
        // only when no polling task is live (scheduleBusUpdates may have started one meanwhile).
        if (scheduler == null && isMapReady() && routeDrawn && routeLoaded) {
            scheduler = new ScheduledThreadPoolExecutor(1);
        }

        if(scheduler != null && (scheduledTask == null || scheduledTask.isDone())) {
            scheduledTask = scheduler.scheduleAtFixedRate(getBusUpdateTask(), 0, 12800, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            // The map's state goes into the same bundle that onCreate later passes back to the
            // MapView.
            mapView.onSaveInstanceState(outState);
        }
    }

}
