/*
 * Stand-in for Google Play services' GoogleMap, written for this project (Robolectric has no Play
 * services).
 */
package com.google.android.gms.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map of a MapView. It keeps its markers, lines, camera, switches and listeners; camera moves
 * take effect at once. The perform* methods stand for a user's taps (stand-in only).
 */
public final class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    final List<Marker> markers = new ArrayList<>();
    final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera;
    private boolean myLocationEnabled;
    private LocationSource locationSource;
    /** The last position the location source gave, shown as the my-location dot. */
    Location myLocation;
    private boolean loadScheduled;
    private boolean loaded;
    private OnMapLoadedCallback mapLoadedCallback;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMapClickListener mapClickListener;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private OnCameraChangeListener cameraChangeListener;

    GoogleMap(MapView view, CameraPosition camera) {
        this.view = view;
        this.camera = camera;
    }

    /** Called after each onMapReady; the first one is followed by the loaded callback. */
    void onReadyDelivered() {
        if (loadScheduled) {
            return;
        }
        loadScheduled = true;
        handler.post(() -> {
            loaded = true;
            fireMapLoaded();
        });
    }

    private void fireMapLoaded() {
        OnMapLoadedCallback callback = mapLoadedCallback;
        mapLoadedCallback = null;
        if (callback != null) {
            callback.onMapLoaded();
        }
    }

    private void changed() {
        view.postInvalidate();
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, markers, this::changed);
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        changed();
        return polyline;
    }

    /** Removes every marker and line. */
    public void clear() {
        for (Marker marker : new ArrayList<>(markers)) {
            marker.remove();
        }
        polylines.clear();
        changed();
    }

    /** The markers on the map, in the order added (stand-in only, for tests). */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /** The lines on the map, in the order added (stand-in only, for tests). */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<>(polylines));
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        float density = view.getResources().getDisplayMetrics().density;
        // Before layout the map is taken to be 320 x 480 dp.
        int width = view.getWidth() > 0 ? view.getWidth() : Math.round(320 * density);
        int height = view.getHeight() > 0 ? view.getHeight() : Math.round(480 * density);
        setCamera(update.move.apply(camera, width, height, density));
    }

    public void animateCamera(CameraUpdate update) {
        // This jumps at once, while the real map animates the camera over time.
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        // onFinish runs at once, inside this call, and onCancel never runs. The real map calls
        // back when the animation ends or is interrupted.
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    private void setCamera(CameraPosition position) {
        camera = position;
        changed();
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(position);
        }
    }

    /** Turns the my-location layer on or off; while on, the location source is active. */
    public void setMyLocationEnabled(boolean enabled) {
        // No location permission is checked here. The real map throws SecurityException when this
        // is enabled without one.
        if (enabled == myLocationEnabled) {
            return;
        }
        myLocationEnabled = enabled;
        if (locationSource != null) {
            if (enabled) {
                activateSource();
            } else {
                locationSource.deactivate();
            }
        }
        changed();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setLocationSource(LocationSource source) {
        if (myLocationEnabled && locationSource != null) {
            locationSource.deactivate();
        }
        locationSource = source;
        // With no source set, no position ever arrives here. The real map then uses its built-in
        // location provider.
        if (myLocationEnabled && source != null) {
            activateSource();
        }
    }

    private void activateSource() {
        final LocationSource source = locationSource;
        source.activate(location -> {
            if (source == locationSource && myLocationEnabled) {
                myLocation = location;
                changed();
            }
        });
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (loaded && callback != null) {
            handler.post(this::fireMapLoaded);
        }
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    /**
     * A tap on a marker (stand-in only, for tests): the listener first; unless it returns true,
     * the marker's info window opens and the camera centres on it.
     */
    public void performMarkerClick(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return;
        }
        marker.showInfoWindow();
        setCamera(new CameraPosition(marker.getPosition(), camera.zoom, camera.tilt, camera.bearing));
    }

    /** A tap on a marker's open info window (stand-in only, for tests). */
    public void performInfoWindowClick(Marker marker) {
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /**
     * A tap on the my-location button (stand-in only, for tests): the listener first; unless it
     * returns true, the camera centres on the my-location dot if there is one.
     */
    public void performMyLocationButtonClick() {
        if (myLocationButtonClickListener != null
                && myLocationButtonClickListener.onMyLocationButtonClick()) {
            return;
        }
        if (myLocationEnabled && myLocation != null) {
            setCamera(new CameraPosition(
                    new LatLng(myLocation.getLatitude(), myLocation.getLongitude()),
                    camera.zoom, camera.tilt, camera.bearing));
        }
    }

    /** A tap on the map away from markers (stand-in only, for tests): closes the info window. */
    public void performMapClick(LatLng point) {
        for (Marker marker : markers) {
            if (marker.isInfoWindowShown()) {
                marker.hideInfoWindow();
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }
}
