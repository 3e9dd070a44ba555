/*
 * Wraps a MapView by forwarding activity lifecycle calls to it, receiving the map asynchronously,
 * and drawing start and end markers with a camera that fits the route. onCreate must run first
 * because it requests the map. onMapReady then stores the map, registers this object as the map's
 * location source and load callback, and fires the ready callback once. Routes are drawn only
 * after the map reports it has loaded. Location updates reach the map's listener when one is
 * active; otherwise the latest one is kept until activate supplies a listener.
 */
package com.brimenex.mctstracker.directions2;

import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapController
        implements OnMapReadyCallback, LocationSource, GoogleMap.OnMapLoadedCallback {

  public interface MapReadyCallback {
    void onMapReady();
  }

  /**
   * One snippet per marker slot. Its length also caps how many markers addMarkers draws.
   */
  private static final String[] MARKER_SNIPPETS = {"Start Location", "End Location"};
  /**
   * The latest location received while no listener was active. A later update overwrites it, and
   * activate delivers it once.
   */
  private Location pendingLocation;
  private LocationSource.OnLocationChangedListener locationListener;

  private final MapView mapView;
  private GoogleMap googleMap;
  /**
   * Index 0 is the start marker (green), index 1 the end marker (red), matching MARKER_SNIPPETS.
   */
  private final Marker[] markers = new Marker[2];
  /**
   * Marker hues by slot, parallel to markers and MARKER_SNIPPETS.
   */
  private final float[] markerHues = new float[]{
          BitmapDescriptorFactory.HUE_GREEN,
          BitmapDescriptorFactory.HUE_RED};

  private MapReadyCallback readyCallback;
  private final int zoomPadding;

  // Set once the map has finished loading; routes are only drawn after that.
  private boolean mapLoaded;

  public MapController(MapView mapView, float screenDensity, MapReadyCallback callback) {
    this.mapView = mapView;
    this.readyCallback = callback;
    // Padding in pixels around the fitted route. For example, a density of 2.0 gives 138, and 1.5
    // gives 103.5, which rounds to 104.
    this.zoomPadding = Math.round(screenDensity * 69);
    this.mapLoaded = false;
  }

  private void removeMarkers() {
    for (int i = 0; i < markers.length; i++) {
      Marker m = markers[i];
      // The slot is cleared before removal, so the array never holds a marker that has been
      // removed.
      markers[i] = null;
      if (m != null) {
        m.remove();
      }
    }
  }

  private void addMarkers(AddressSuggestion[] suggestions) {

    for (int i = 0; i < suggestions.length; i++) {
      // Only as many markers as there are snippets are drawn; extra entries are ignored.
      if (MARKER_SNIPPETS.length <= i) {
        return;
      }
      AddressSuggestion suggestion = suggestions[i];
      // A missing start or end only skips its own slot; the other marker is still drawn.
      if (suggestion == null || suggestion.getLocation() == null) {
        continue;
      }

      BitmapDescriptor descriptor = BitmapDescriptorFactory.defaultMarker(markerHues[i]);
      MarkerOptions markerOptions = new MarkerOptions()
              .position(suggestion.getLocation())
              .icon(descriptor)
              .title(suggestion.title)
              .snippet(MARKER_SNIPPETS[i]);
      // googleMap is set by now, because showRoute only gets here after onMapLoaded, and that
      // callback is registered in onMapReady.
      Marker marker = googleMap.addMarker(markerOptions);
      markers[i] = marker;

    }
  }

  private void zoomToFit(AddressSuggestion start, AddressSuggestion end) {
    // Bounds need both points, so with either missing the camera stays where it is.
    if (start == null || end == null) {
      return;
    }
    LatLng startLocation = start.getLocation();
    LatLng endLocation = end.getLocation();
    if (startLocation == null || endLocation == null) {
      return;
    }
    LatLngBounds bounds = LatLngBounds.builder()
            .include(startLocation)
            .include(endLocation)
            .build();
    CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, zoomPadding);
    // Animates over 500 ms with no completion callback.
    googleMap.animateCamera(update, 500, null);
  }

  @Override
  public void activate(LocationSource.OnLocationChangedListener changeListener) {
    locationListener = changeListener;
    // Delivers a location that arrived before the map asked for updates, then drops it so it is
    // not sent twice.
    if (locationListener != null && pendingLocation != null) {
      locationListener.onLocationChanged(pendingLocation);
      this.pendingLocation = null;
    }
  }

  public void onCreate(Bundle savedInstanceState) {
    mapView.onCreate(savedInstanceState);
    mapView.getMapAsync(this);
  }

  public void onDestroy() {
    if (mapView != null) {
      mapView.onDestroy();
    }
  }

  @Override
  public void deactivate() {
    locationListener = null;
  }

  public void onLocationChanged(Location location) {
    if (location != null && locationListener != null) {
      locationListener.onLocationChanged(location);
    } else {
      // Also reached with a null location, which clears any pending one.
      pendingLocation = location;
    }
  }

  public void onLowMemory() {
    if (mapView != null) {
      mapView.onLowMemory();
    }
  }

  public void onPause() {
    if (mapView != null) {
      mapView.onPause();
    }
  }

  public void onResume() {
    if (mapView != null) {
      mapView.onResume();
    }
  }

  public void onSaveInstanceState(Bundle outState) {
    if (mapView != null) {
      mapView.onSaveInstanceState(outState);
    }
  }

  public void showRoute(AddressSuggestion start, AddressSuggestion end) {
    if (!mapLoaded) {
      return;
    }
    // Old markers are removed first so repeated calls do not stack markers.
    removeMarkers();
    addMarkers(new AddressSuggestion[]{start, end});
    zoomToFit(start, end);
  }

  public void setMyLocationEnabled(boolean enabled) {
    if (googleMap == null) {
      return;
    }
    try {
      // This call needs location permission and throws SecurityException without it. Any failure
      // just leaves the setting unchanged.
      googleMap.setMyLocationEnabled(enabled);
    } catch (SecurityException e) {
    } catch (Exception e) {
    }
  }

  @Override
  public void onMapReady(GoogleMap map) {

    googleMap = map;
    googleMap.getUiSettings().setMapToolbarEnabled(false);
    googleMap.setLocationSource(this);
    googleMap.setOnMapLoadedCallback(this);

    if (readyCallback != null) {
      readyCallback.onMapReady();
      // Cleared so the ready callback runs at most once.
      readyCallback = null;
    }

  }

  @Override
  public void onMapLoaded() {
    mapLoaded = true;
  }
}
