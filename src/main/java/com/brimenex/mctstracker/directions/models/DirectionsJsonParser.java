/*
 * Converts a directions JSON response made of routes, legs and steps into an OTPResults list of
 * itineraries. parseDirections checks the status and walks the routes. parseItinerary takes the
 * start time from the first leg, and parseSteps turns each of that leg's steps into a Leg through
 * parseStep, which calls parseTransit for bus steps. A route that cannot be parsed is dropped
 * without failing the others. When a stop database is given, it is asked for the stop id before
 * the code falls back to digits in the stop name.
 */
package com.brimenex.mctstracker.directions.models;

import android.content.Context;

import com.brimenex.mctstracker.directions.models.OTPResults.BusStop;
import com.brimenex.mctstracker.directions.models.OTPResults.Itinerary;
import com.brimenex.mctstracker.directions.models.OTPResults.Leg;
import com.brimenex.mctstracker.directions.models.OTPResults.Status2;
import com.brimenex.mctstracker.nearby.StopDatabaseHelper;
import com.google.android.gms.maps.model.LatLng;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectionsJsonParser 
{
	/**
	 * Carries the parsed stop details and the departure and arrival times from parseTransit back
	 * to parseStep.
	 */
	private static class TransitInfo {
		public OTPResults.BusStop details = null;
		public Date departureTime = null;
		public Date arrivalTime = null;
	}
	
    /**
     * Does not throw: unparsable JSON, a missing "routes" or "status" key, or a status other than
     * "ok" (compared ignoring case) all return a result with status Error.
     */
    public static OTPResults parseDirections(String jsonStr, Context context, StopDatabaseHelper database) {

        OTPResults result = new OTPResults();
        
        JSONObject jsonObj = null;
        
        try {
        	jsonObj = new JSONObject(jsonStr);
        } catch (Exception e) {
            e.printStackTrace();
            result.status = Status2.Error;
            return result;
        }

        try {
        	if (!jsonObj.has("routes")
        			|| !jsonObj.has("status") 
        			|| !jsonObj.getString("status").equalsIgnoreCase("ok")) {
        		result.status = Status2.Error;
        		return result;
        	}
        } catch(Exception e) {
        	result.status = Status2.Error;
        	return result;
        }
        
        JSONArray itinerariesJson = null;
        
        try {
            itinerariesJson = jsonObj.getJSONArray("routes");
        } catch (Exception e) {
        	result.status = Status2.Error;
        	return result;
        }	
        
        // Each route is parsed on its own, and exceptions are swallowed so that one bad route does
        // not drop the rest.
        for (int i = 0; i < itinerariesJson.length(); ++i) 
        {
        	Itinerary it = null;
        	
        	try {
	            JSONObject itineraryObject = itinerariesJson.getJSONObject(i);
	            it = parseItinerary(itineraryObject, context, database);
        	} catch (Exception e) {
        	} 
        	
            if(it != null) {
            	result.itins.add(it);
            }
        }
        
        // NoResults covers both an empty routes array and a response in which every route was
        // rejected.
        if (result.itins.size() == 0) {
            result.status = Status2.NoResults;
        }
        
        return result;
    }
    
    /**
     * Returns null when legs are missing or empty, or when the departure time is missing or zero.
     * The time value is in seconds and is multiplied by 1000 for Date.
     */
    private static Itinerary parseItinerary(JSONObject jsonObject, Context context, StopDatabaseHelper database) throws JSONException 
    {
        
    	if (!jsonObject.has("legs")) {
    		return null;
    	}
    	
        JSONArray legsJson = jsonObject.getJSONArray("legs");
        
        // Only the first leg is read; its steps become the itinerary's legs.
    	JSONObject legObj = null;
    	try {
    		legObj = (JSONObject) legsJson.get(0);
    	} catch (Exception e) {
    		return null;
    	}
    	        
    	if (legObj == null || !legObj.has("departure_time")) {
    		return null;
    	}
    	
		final JSONObject timeObj = legObj.getJSONObject("departure_time");
		if (!timeObj.has("value")) {
			return null;
		}
		
		final long timevalue = timeObj.getLong("value");
		if (timevalue == 0) {
			return null;
		}

		Date startTime = new Date(1000L * timevalue);
		Itinerary itinerary = parseSteps(legObj, startTime, context, database);
		
		if (itinerary == null) {
			return null;
		}
		
        itinerary.startTime = startTime;
        
        // The itinerary ends when its last leg ends. An empty steps array leaves legs empty, so
        // this index throws, and parseDirections then drops the route.
        itinerary.endTime = itinerary.legs.get(itinerary.legs.size()-1).endTime;
        
        itinerary.computeSummary(context);

        return itinerary;
    }
    
	/**
	 * Steps without transit details have no times of their own, so each step starts when the
	 * previous one ended. One unusable step rejects the whole itinerary. A walk that follows a bus
	 * starts at the bus's arrival time.
	 */
	private static Itinerary parseSteps(JSONObject legObj, Date startTime, Context context, StopDatabaseHelper database) throws JSONException 
	{
		if (!legObj.has("steps")) {
			return null;
		}
		
		JSONArray steps = (JSONArray) legObj.get("steps");
		
		Itinerary itinerary = new Itinerary();
		
		for (int i = 0; i < steps.length(); i++)
		{
			JSONObject stepObj = steps.getJSONObject(i);
			
			Leg leg = parseStep(stepObj, startTime, context, database);
			if (leg == null) {
				return null;
			}
			itinerary.legs.add(leg);
			
			startTime = leg.endTime;
		}
		
		return itinerary;
	}
	
	/**
	 * Rejects DRIVING steps and steps without a polyline, duration or distance. A transit step
	 * takes its times and title from transit_details. Any other step gets its title from
	 * html_instructions, cut at the first comma or '#', and its end time from the incoming time
	 * plus the duration.
	 */
	private static Leg parseStep(JSONObject stepObj, Date time, Context context, StopDatabaseHelper database) throws JSONException 
	{
		if (!stepObj.has("travel_mode")
				|| stepObj.getString("travel_mode").equalsIgnoreCase("DRIVING")
				|| !stepObj.has("polyline")
				|| !stepObj.has("duration")
				|| !stepObj.has("distance")) {
			return null;
		}
		
		JSONObject polylineObj = (JSONObject) stepObj.get("polyline");
		JSONObject durationObj = (JSONObject) stepObj.get("duration");
		JSONObject distanceObj = (JSONObject) stepObj.get("distance");
		
		if (!polylineObj.has("points") 
				|| !durationObj.has("value")
				|| !distanceObj.has("value")) {
			return null;
		}
		
		Leg leg = new Leg();
		
		leg.polyline = polylineObj.getString("points");
		leg.duration = durationObj.getDouble("value");
		leg.distance = distanceObj.getDouble("value");
		
		JSONObject transitJson = null;
		
		if (stepObj.has("transit_details")) {
			
			try {
				transitJson = (JSONObject) stepObj.get("transit_details");
			} catch (Exception e) {
			}
			
			if (transitJson != null) {
				
				TransitInfo info = parseTransit(transitJson, context, database);
				
				if (info != null && info.details != null) {
					leg.bus = info.details;
			        leg.startTime = info.departureTime;
			        leg.endTime = info.arrivalTime;
				}
			}
		}
		
		if (transitJson != null) {
			// Builds a title such as "12 from Main St #123 to Oak Ave". fromRange becomes {8, 20},
			// covering "Main St #123", and toRange becomes {24, 31}, covering "Oak Ave", so later
			// code can style the two stops.
			String arrivalStop = transitJson.getJSONObject("arrival_stop").getString("name");
	        leg.fromRange = new int[]{0, 0};
	        leg.toRange = new int[]{0, 0};
	        StringBuilder title = new StringBuilder();
	        title.append(leg.bus.shortName.trim()).append(" from ");
	        leg.fromRange[0] = title.length();
	        title.append(leg.bus.stopName).append(" #").append(leg.bus.stopId);
	        leg.fromRange[1] = title.length();
	        title.append(" to ");
	        leg.toRange[0] = title.length();
	        title.append(arrivalStop);
	        leg.toRange[1] = title.length();
	        
	        leg.title = title.toString();
		} else {
			// Only "&amp;" is unescaped. For example, "Walk to Main St, Milwaukee" becomes "Walk
			// to Main St".
			String instructions = stepObj.getString("html_instructions").replace("&amp;", "&");
			instructions = instructions.split(",")[0].split("#")[0];
			
			leg.title = instructions;
		}
		
		if (transitJson == null) {	
			leg.startTime = time;
			// The duration is truncated to whole seconds, so 90.7 seconds adds 90000 ms.
			leg.endTime = new Date(time.getTime() + ((long) leg.duration) * 1000L);
		}
		
    	return leg;
    }
    
	/**
	 * Returns null when any required key is missing. getNestedObject also requires a name, a
	 * short_name and both time values. The bus name is the short name, a space and the headsign.
	 */
	private static TransitInfo parseTransit(JSONObject transitJson, Context context, StopDatabaseHelper database) throws JSONException 
	{
		if (!transitJson.has("departure_stop") 
				|| !transitJson.has("line")
				|| !transitJson.has("headsign")
				|| !transitJson.has("departure_time")
				|| !transitJson.has("arrival_time")) {
		
			return null;
			
		}
		
		JSONObject departureStop = getNestedObject(transitJson, "departure_stop", "name");

		if ( departureStop == null || !departureStop.has("location")) {
			return null;
		}

		JSONObject line = getNestedObject(transitJson, "line", "short_name");
		if (line == null) {
			return null;
		}
		
		JSONObject departureTime = getNestedObject(transitJson, "departure_time", "value");
		if (departureTime == null) {
			return null;
		}
		
		JSONObject arrivalTime = getNestedObject(transitJson, "arrival_time", "value");
		if (arrivalTime == null) {
			return null;
		}
		
		TransitInfo info = new TransitInfo();
		
		
		info.details = new BusStop();
		
		String stopName = departureStop.getString("name");
		info.details.setStopName(stopName);
        
		info.details.shortName = line.getString("short_name");
		String headsign = transitJson.getString("headsign");
		info.details.busName = info.details.shortName + " " + (headsign != null ? headsign : "");
        
		JSONObject location = departureStop.getJSONObject("location");
		info.details.location = new LatLng(location.getDouble("lat"), location.getDouble("lng"));

		int stopId = 0;
		
		// The database lookup is tried first, using the departure location and the route's short
		// name.
		if (database != null) {
			stopId = database.findNearestStopId(info.details.location, info.details.shortName);
		}
		
		// A zero or negative id counts as not found, which triggers the fallback to the stop name.
		if (stopId <= 0) {
	        stopId = parseStopId(stopName);
		}
        
        info.details.stopId = stopId;
        
		info.departureTime = new Date(1000L * departureTime.getLong("value"));
		info.arrivalTime = new Date(1000L * arrivalTime.getLong("value"));
		info.details.departure = info.departureTime;
		
		return info;
	}

	// Takes the last number in the stop name as the stop id, if it is close to the end of the name.
	private static Pattern digitPattern = Pattern.compile("\\d+");
	/**
	 * Examples: "Main St & Oak #1234" gives 1234, because the last digits start 4 characters from
	 * the end. "Stop 12 by north gate" gives 0, because "12" starts 16 characters from the end and
	 * the limit is 7. A digit run too long for an int makes parseInt throw, and that also yields
	 * 0.
	 */
	private static int parseStopId(String stopName) {
		Matcher m = digitPattern.matcher(stopName);
		String bStopId = null;
		while (m.find()) { // only use the last digits from the string.
			bStopId = m.group();
		}
		
		if (bStopId != null) {
			
			int i = stopName.lastIndexOf(bStopId);
			if ((stopName.length() - i) > 7) {
				bStopId = null;
			}
		}
		
		int stopId = 0;
		
		if (bStopId != null) {
			try {
				stopId = Integer.parseInt(bStopId);
			} catch (Exception e) {
			}
		}
		
		return stopId;
	}
	
	/**
	 * get throws JSONException when the key is absent, and the cast fails when the value is not an
	 * object. The method returns null only when checkKey is given and missing from the nested
	 * object.
	 */
	private static JSONObject getNestedObject(JSONObject obj, String key, String checkKey) throws JSONException 
	{
		JSONObject newObj = (JSONObject) obj.get(key);
		if (checkKey != null && !newObj.has(checkKey)) {
			return null;
		}
		return newObj;
	}
}
