package com.brimenex.mctstracker.directions2;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.HttpFetcher;
import net.ServerUrl;

import org.json.JSONArray;
import org.json.JSONObject;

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
  static private final String SEARCH_URL_FORMAT =
      "https://maps.googleapis.com/maps/api/place/autocomplete/json?input=%s&location=%f,%f&radius=%d";
  static private final String DETAILS_URL_FORMAT =
      "https://maps.googleapis.com/maps/api/place/details/json?place_id=%s";
  static private final int TIMEOUT_MILLIS = 15000;

  /**
   * Results are fetched off the UI thread and handed back on it.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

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

    /**
     * The coordinates of the selected suggestion, or null when they could not be found.
     */
    void onLocationFound(LatLng location);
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
    this.query = query;
    final SearchCallback target = callback;
    List<AddressSuggestion> cached = suggestionCache.get(query);
    if (cached != null) {
      onSuggestionsFound(cached);
      return;
    }
    final LatLng near = location;
    AsyncTask.execute(new Runnable() {
      @Override
      public void run() {
        final List<AddressSuggestion> found = fetchSuggestions(query, near);
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            // Dropped when stop, close or a newer search has replaced this one meanwhile.
            if (target != callback || !query.equals(AddressSearcher.this.query)) {
              return;
            }
            if (found != null) {
              suggestionCache.put(query, found);
            }
            onSuggestionsFound(found);
          }
        });
      }
    });
  }

  /**
   * Hands the suggestions for the current query to its callback; the search is then over.
   */
  @Override
  public void onSuggestionsFound(List<AddressSuggestion> suggestions) {
    SearchCallback target = callback;
    reset();
    if (target != null) {
      target.onSuggestionsFound(suggestions);
    }
  }

  /**
   * The place search's predictions for the text near the point: empty when nothing matched, null
   * when the search failed.
   */
  private static List<AddressSuggestion> fetchSuggestions(String text, LatLng near) {
    try {
      String url = String.format(Locale.US, ServerUrl.resolve(SEARCH_URL_FORMAT),
          URLEncoder.encode(text, "UTF-8"), near.latitude, near.longitude, (int) searchRadius);
      String body = HttpFetcher.fetch(url, TIMEOUT_MILLIS);
      if (body == null) {
        return null;
      }
      JSONObject root = new JSONObject(body);
      String status = root.optString("status");
      if ("ZERO_RESULTS".equals(status)) {
        return new ArrayList<>();
      }
      if (!"OK".equals(status)) {
        return null;
      }
      JSONArray predictions = root.getJSONArray("predictions");
      List<AddressSuggestion> suggestions = new ArrayList<>();
      for (int i = 0; i < predictions.length(); i++) {
        JSONObject prediction = predictions.getJSONObject(i);
        JSONObject format = prediction.getJSONObject("structured_formatting");
        suggestions.add(new AddressSuggestion(format.getString("main_text"),
            format.optString("secondary_text", ""), prediction.getString("place_id")));
      }
      return suggestions;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * The coordinates of one place, or null when they could not be found.
   */
  private static LatLng fetchLocation(String placeId) {
    try {
      String url = String.format(Locale.US, ServerUrl.resolve(DETAILS_URL_FORMAT), URLEncoder.encode(placeId, "UTF-8"));
      String body = HttpFetcher.fetch(url, TIMEOUT_MILLIS);
      if (body == null) {
        return null;
      }
      JSONObject root = new JSONObject(body);
      if (!"OK".equals(root.optString("status"))) {
        return null;
      }
      JSONObject point = root.getJSONObject("result").getJSONObject("geometry").getJSONObject("location");
      return new LatLng(point.getDouble("lat"), point.getDouble("lng"));
    } catch (Exception e) {
      return null;
    }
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
    final String placeId = suggestion.getPlaceID();
    LatLng cached = locationCache.get(placeId);
    if (cached != null) {
      token.onLocationFound(cached);
      return;
    }
    AsyncTask.execute(new Runnable() {
      @Override
      public void run() {
        final LatLng found = fetchLocation(placeId);
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            if (found != null) {
              locationCache.put(placeId, found);
            }
            token.onLocationFound(found);
          }
        });
      }
    });
  }
}
