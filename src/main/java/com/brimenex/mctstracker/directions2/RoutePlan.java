/*
 * Holds the chosen start, end, departure time and arrive-by flag for one route, and turns them
 * into RouteParams for the directions request. The take methods hand a suggestion out and clear
 * it, so each one can be taken once. toRouteParams and getHoldupExplanation read both suggestions,
 * so check hasBothSuggestions or hasBothLocations before calling them.
 */
package com.brimenex.mctstracker.directions2;

import directionsloader.RouteParams;

import java.util.Calendar;
import java.util.Date;

public class RoutePlan {

  private AddressSuggestion end;
  private AddressSuggestion start;
  private Calendar departureTime;
  private boolean arriveBy;

  public AddressSuggestion takeEnd() {
    AddressSuggestion suggestion = end;
    end = null;
    return suggestion;
  }

  public AddressSuggestion takeStart() {
    AddressSuggestion suggestion = start;
    start = null;
    return suggestion;
  }

  public Calendar getDepartureTime() {
    if (departureTime == null) {
      return null;
    }
    try {
      // Returns a clone, so changing the returned Calendar does not change the stored time.
      return (Calendar) departureTime.clone();
    } catch (Exception ex) {
      return null;
    }
  }

  public HoldupExplanation getHoldupExplanation() {
    // Blames the start when it lacks a location, otherwise the end. Requires both suggestions to
    // be set.
    AddressSuggestion holdupSuggestion = start.hasLocation() ? end : start;
    return holdupSuggestion.routingHoldupExplanation();
  }

  public boolean hasBothLocations() {
    if (!hasBothSuggestions()) {
      return false;
    }
    // Both suggestions are known to be non-null here, so only their coordinates are checked.
    return start.hasLocation() && end.hasLocation();
  }

  public RouteParams toRouteParams() {
    RouteParams params = new RouteParams();
    // Without a chosen time, the request uses the current moment.
    params.date = departureTime != null ? departureTime.getTime() : new Date();
    // Arrive-by is sent as 1 for true and 0 for false.
    params.arriveBy = arriveBy ? 1 : 0;
    params.startLocation = start.getLocation();
    params.endLocation = end.getLocation();
    return params;
  }

  public AddressSuggestion getEnd() {
    return this.end;
  }

  public boolean isArriveBy() {
    return this.arriveBy;
  }

  public AddressSuggestion getStart() {
    return this.start;
  }

  public boolean hasBothSuggestions() {
    return start != null && end != null;
  }

  public void setDepartureTime(Calendar time) {
    this.departureTime = time;
  }

  public void setEnd(AddressSuggestion suggestion) {
    this.end = suggestion;
  }

  public void setArriveBy(boolean arriveBy) {
    this.arriveBy = arriveBy;
  }

  public void setStart(AddressSuggestion suggestion) {
    this.start = suggestion;
  }
}
