package com.brimenex.mctstracker.directions2;

import directionsloader.RouteParams;

import java.util.Calendar;
import java.util.Date;

/**
 * Field names are crossed: the start accessors use field end, and the end accessors use field
 * start. Only the accessors should be used.
 */
public class RoutePlan {

  private AddressSuggestion start;
  private AddressSuggestion end;
  private Calendar departureTime;
  private boolean arriveBy;

  /**
   * Returns the end suggestion and clears it.
   */
  public AddressSuggestion takeEnd() {
    AddressSuggestion suggestion = start;
    start = null;
    return suggestion;
  }

  public AddressSuggestion takeStart() {
    AddressSuggestion suggestion = end;
    end = null;
    return suggestion;
  }

  public Calendar getDepartureTime() {
    if (departureTime == null) {
      return null;
    }
    try {
      return (Calendar) departureTime.clone();
    } catch (Exception ex) {
      return null;
    }
  }

  public HoldupExplanation getHoldupExplanation() {
    // Blames the end when it lacks a location, otherwise the start. Requires both suggestions to
    // be set.
    AddressSuggestion holdupSuggestion = end.hasLocation() ? start : end;
    return holdupSuggestion.routingHoldupExplanation();
  }

  public boolean hasBothLocations() {
    if (!hasBothSuggestions()) {
      return false;
    }
    return end.hasLocation() && start.hasLocation();
  }

  public RouteParams toRouteParams() {
    RouteParams paramsObj = new RouteParams();
    // Without a chosen time, the route departs or arrives now.
    Date userDate = departureTime != null ? departureTime.getTime() : new Date();
    paramsObj.date = userDate;
    paramsObj.arriveBy = arriveBy ? 1 : 0;
    // Both suggestions must be set, or this throws.
    paramsObj.startLocation = end.getLocation();
    paramsObj.endLocation = start.getLocation();
    return paramsObj;
  }

  public AddressSuggestion getEnd() {
    return this.start;
  }

  public boolean isArriveBy() {
    return this.arriveBy;
  }

  public AddressSuggestion getStart() {
    return this.end;
  }

  public boolean hasBothSuggestions() {
    return end != null && start != null;
  }

  public void setDepartureTime(Calendar time) {
    this.departureTime = time;
  }

  public void setEnd(AddressSuggestion suggestion) {
    this.start = suggestion;
  }

  public void setArriveBy(boolean arriveBy) {
    this.arriveBy = arriveBy;
  }

  public void setStart(AddressSuggestion suggestion) {
    this.end = suggestion;
  }
}
