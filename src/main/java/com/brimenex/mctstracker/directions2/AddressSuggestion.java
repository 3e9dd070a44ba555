/*
 * Holds one address in the autocomplete: a title and subtitle to show, optional coordinates, a
 * place ID, and a type that marks the current-location entry. Only lat, lon, title and subtitle
 * carry @Expose, and the nested deserializer rebuilds a suggestion from title, subtitle and an
 * optional lat/lon pair, so type, place ID and checkout flag take their defaults. The checkout
 * flag is only set and read; the logic around it lives in callers. Equality depends on title and
 * subtitle alone.
 */
package com.brimenex.mctstracker.directions2;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.lang.reflect.Type;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

public class AddressSuggestion implements Serializable {

    /**
     * Sentinel place ID: constructors that take no ID receive it, and cannotFetchCoords tests for
     * it.
     */
    public static final String PLACE_ID_NIL = "com.brimenex.mctstracker.PLACE_ID_NIL";
    private static final String TAG = "MCTS AddressSuggs";
    private static final long serialVersionUID = 1L;

    public enum SuggestionType { Default, Location }

    private boolean mIsCheckedOut;
    /**
     * LatLng built lazily from lat and lon; both setLocation overloads reset it so the next
     * getLocation rebuilds it.
     */
    private LatLng location;
    @Expose
    public double lat;
    @Expose
    public double lon;
    /**
     * Lowercased title cached on the first nameContainsAll call and not refreshed afterwards.
     */
    private String mLowerCaseName;
    private boolean mHasLocation;
    @Expose
    public String title;
    @Expose
    public String subtitle;
    private String mPlaceID;
    private SuggestionType mType;

    public AddressSuggestion() { }

    public boolean cannotFetchCoords() {
        return PLACE_ID_NIL.equals(mPlaceID);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AddressSuggestion) {
            AddressSuggestion other = (AddressSuggestion)obj;
            // Coordinates, type and place ID are ignored, so a located and an unlocated copy of
            // "Main St" with the same subtitle are equal.
            return other.title.equals(this.title) && other.subtitle.equals(this.subtitle);
        }
        return false;
    }

    public LatLng getLocation() {
        // Without a set location this returns null, even though lat and lon read as 0.
        if (!mHasLocation) {
            return null;
        } else if (location == null) {
            location = new LatLng(lat, lon);
        }
        return location;
    }

    public boolean nameContainsAll(String[] lowerCaseNeedles) {
        if (mLowerCaseName == null) {
            mLowerCaseName = title.toLowerCase();
        }
        // Every needle must appear: "Main Street" matches ["main", "st"] but not ["main", "ave"],
        // and an empty array matches anything.
        for (String needle : lowerCaseNeedles) {
            if (!mLowerCaseName.contains(needle)) {
                return false;
            }
        }
        return true;
    }

    public HoldupExplanation routingHoldupExplanation() {
        // Only a current-location suggestion that has no coordinates yet holds up routing.
        if (mHasLocation || mType != SuggestionType.Location) {
            return null;
        } else {
            return new LocationHoldupExplanation(
                    SuggestionColors.colorFor(this));
        }
    }

    public void setLocation(double lat, double lon) {
        mHasLocation = true;
        location = null;
        this.lat = lat;
        this.lon = lon;
    }

    // ---------- constructors -------------

    private AddressSuggestion(String title,String subtitle,
                              SuggestionType type, String placeID) {
        this.title = title;
        this.subtitle = subtitle;
        mType = type;
        mPlaceID = placeID;
    }

    public void setLocation(Location location) {
        mHasLocation = true;
        this.location = null;
        lat = location.getLatitude();
        lon = location.getLongitude();
    }

    private AddressSuggestion(String title, String subtitle, SuggestionType type) {
        this(title, subtitle, type, PLACE_ID_NIL);
    }

    public AddressSuggestion(String title, String subtitle, String placeID) {
        // The chained constructor assigns PLACE_ID_NIL first; the given ID then replaces it.
        this(title, subtitle);
        mPlaceID = placeID;
    }

    public AddressSuggestion(String title, String subtitle) {
        this(title, subtitle, SuggestionType.Default);
    }

    public AddressSuggestion(String title) {
        this(title, "");
    }

    // ---------- static -------------

    public static AddressSuggestion getLocationSuggestion() {
        // A current-location entry with the nil place ID and no coordinates until setLocation is
        // called.
        return new AddressSuggestion("Current location", "", SuggestionType.Location);
    }

    // -------------- public ---------

    public void checkIn() { mIsCheckedOut = false; }

    public void checkOut() { mIsCheckedOut = true; }

    public String getPlaceID() { return mPlaceID; }

    public SuggestionType getType() { return mType; }

    public boolean hasLocation() { return mHasLocation; }

    public boolean isCheckedOut() { return mIsCheckedOut; }

    public boolean shouldWriteToStorage() {
        // Only located Default suggestions are stored, so the current-location entry never is.
        return SuggestionType.Default == mType && mHasLocation;
    }

    public static class AddressSuggestionDeserializer
            implements JsonDeserializer<AddressSuggestion> {
        @Override
        public AddressSuggestion deserialize(JsonElement json,
                                             Type typeOfT,
                                             JsonDeserializationContext context) {
            JsonObject object = (JsonObject) json;
            // The two-argument constructor gives Default type and PLACE_ID_NIL, so a stored place
            // ID does not survive deserializing.
            AddressSuggestion suggestion = new AddressSuggestion(
                    object.get("title").getAsString(),
                    object.get("subtitle").getAsString());
            // If either coordinate is missing, the suggestion stays without a location and
            // getLocation returns null.
            if (object.has("lat") && object.has("lon")) {
                suggestion.setLocation(
                        object.get("lat").getAsDouble(),
                        object.get("lon").getAsDouble());
            }
            return suggestion;
        }
    }
}
