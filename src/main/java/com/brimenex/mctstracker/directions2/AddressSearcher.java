package com.brimenex.mctstracker.directions2;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Address searcher that keeps the current query, its callback and the user's location.
 */
public class AddressSearcher implements SearchCallback {
  /**
   * A radius of 15610 times the square root of two, about 22076; this is the half-diagonal of a
   * square whose half-side is 15610.
   */
  static private final double searchRadius = 15610.0d * Math.sqrt(2d);
  static private final LatLng defaultLocation = new LatLng(43.029575, -88.050804);

  /**
   * Never null: starts at the default and updateLocation falls back to it when given null.
   */
  private LatLng location = defaultLocation;

  private String query;
  private SearchCallback callback;

  // Caches of suggestions and locations, keyed by text
  private static final Map<String, List<AddressSuggestion>> suggestionCache = new HashMap<>();
  private static final Map<String, LatLng> locationCache = new HashMap<>();

  /**
   * Construct a searcher.
   *
   * @param context the context for the searcher.
   */
  public AddressSearcher(Context context) {
  }

  public interface SearchToken {
  }

  private void reset() {
    query = null;
    callback = null;
  }

  /**
   * Drop any pending search and start a new one for the query.
   *
   * @param query    The query to search for.
   * @param callback the callback for this search.
   */
  public void search(String query, SearchCallback callback) {
    // Clears the previous query and callback first, so a search started earlier cannot report into
    // the new callback.
    reset();
    this.callback = callback;
    runSearch(query);
  }

  /**
   * Update internal records of the user's location.
   *
   * @param location the user's location. This may be null.
   */
  public void updateLocation(Location location) {
    if (location == null) {
      this.location = defaultLocation;
    }
    else {
      this.location = new LatLng(location.getLatitude(), location.getLongitude());
    }
  }

  private void runSearch(final String query) {
  }

  /**
   * Stop the pending search, clearing the query and callback.
   */
  public void stop() {
    reset();
  }

  /**
   * Close the searcher, clearing the query and callback.
   */
  public void close() {
    reset();
  }

  /**
   * informs the searcher that the user selected the suggestion.
   *
   * @param suggestion the selected suggestion.
   * @param token      the token for this selection.
   */
  public void select(AddressSuggestion suggestion, final SearchToken token) {
  }
}
