/*
 * Turns a trip-planner JSON response into a list of itineraries made of legs, where bus legs carry
 * a record of the boarding stop, and prepares them for lists and map drawing. parseOTPString hands
 * each entry of plan.itineraries to parseItinerary, which calls parseLeg for every leg, which
 * calls parseBusStop for bus legs; a null from any level drops the whole itinerary. After parsing,
 * setBusHeaders must run before buildPolylineOptions, because the polylines read the per-leg
 * colors it fills in. All four types can be written to an Android Parcel and to JSON through Gson
 * adapters, and every time string shares one static formatter built from the first context passed
 * in.
 */
package com.brimenex.mctstracker.directions.models;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.brimenex.mctstracker.R;
import com.brimenex.mctstracker.maptrack.MapRepository;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import routedata.StringSanitizer;

public class OTPResults implements Parcelable
{
	/**
	 * Shared by every time string in this file; created lazily by getFormatter and never replaced
	 * afterwards.
	 */
	private static DateFormat formatter;

	/**
	 * Returns the cached time format. The context matters only on the first call, when the
	 * formatter is created from that context's time settings, and later calls ignore it.
	 */
	public static DateFormat getFormatter ( Context context )
	{
		if ( formatter == null )
			formatter = android.text.format.DateFormat.getTimeFormat( context );

		return formatter;
	}

	/**
	 * Holds only itineraries whose parse did not return null, in the same order as the response
	 * array.
	 */
	public List<Itinerary> itins = new ArrayList<Itinerary>();

	/**
	 * Set by parseOTPString to Error for unreadable JSON, an error member or a missing plan, to
	 * NoResults when no itinerary survived, and to OK otherwise.
	 */
	public Status2 status = Status2.OK;

	public OTPResults ()
	{
	}

	/**
	 * Never throws and never returns null: each failure is reported through status on an otherwise
	 * empty result.
	 */
	public static OTPResults parseOTPString ( String response, Context context )
	{
		OTPResults results = new OTPResults();
		JSONObject root;

		try
		{
			root = new JSONObject(response);
		}
		catch ( Exception e )
		{
			results.status = Status2.Error;
			return results;
		}

		// isNull is true both when the key is absent and when it holds JSON null, so only a
		// non-null error member aborts the parse.
		if ( !root.isNull("error") )
		{
			results.status = Status2.Error;
			return results;
		}

		JSONObject planObject;
		JSONArray itinArray;

		// getJSONObject and getJSONArray throw when the key is missing or has the wrong type, and
		// that is treated the same as an error response.
		try
		{
			planObject = root.getJSONObject("plan");
			itinArray = planObject.getJSONArray("itineraries");
		}
		catch ( Exception e )
		{
			results.status = Status2.Error;
			return results;
		}

		Itinerary itinerary;
		// Each itinerary is parsed on its own: an exception skips that entry alone, and a null
		// return (walk limit exceeded, a bad leg, or fewer than two legs) is silently dropped.
		for ( int i = 0 ; i < itinArray.length() ; i++ )
			try
			{
				itinerary = Itinerary.parseItinerary( itinArray.getJSONObject(i), context );
				if ( null != itinerary )
					results.itins.add( itinerary );
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}

		// Status depends only on how many itineraries survived, so an empty itineraries array and
		// one where every entry was rejected both give NoResults.
		if ( 0 == results.itins.size() )
			results.status = Status2.NoResults;
		else
			results.status = Status2.OK;

		return results;
	}

	/**
	 * Fills routeNames and cols on every itinerary; call it after parsing and before
	 * buildPolylineOptions, which indexes cols per leg.
	 */
	public void setBusHeaders ( Resources res, Context context )
	{
		for ( Itinerary itin : itins )
			itin.assignBusColors( res, context );
	}

	public String toString ()
	{
		StringBuilder builder = new StringBuilder();
		for ( Itinerary itin : itins )
			builder.append( itin.toString() ).append("\n");

		return builder.toString();
	}

	/**
	 * Parcelled by name and restored with valueOf, so the writing and reading sides must share the
	 * same constant names.
	 */
	public enum Status2
	{
		OK,Error,NoResults
	}

	//	region Parcelable, serialization

	@SuppressLint("ParcelClassLoader")
	public OTPResults ( Parcel source )
	{
		itins = new ArrayList<Itinerary>();
		status = Status2.OK;

		// Reads in exactly the order writeToParcel writes: the typed itinerary list first, read
		// back with Itinerary.CREATOR, then the status name.
		source.readTypedList( itins, Itinerary.CREATOR );
		status = Status2.valueOf( source.readString() );
	}

	@Override
	public int describeContents ()
	{
		return 0;
	}

	@Override
	public void writeToParcel ( Parcel dest, int flags )
	{
		dest.writeTypedList( itins );
		dest.writeString( status.name() );
	}

	public static final Parcelable.Creator<OTPResults> CREATOR = new Parcelable.Creator<OTPResults>()
	{
		@Override
		public OTPResults createFromParcel ( Parcel source )
		{
			return new OTPResults( source );
		}

		@Override
		public OTPResults[] newArray ( int size )
		{
			return new OTPResults[size];
		}
	};

	/**
	 * Writes only the itinerary list; status is not part of the JSON form.
	 */
	public static class OTPResultsSerializer implements JsonSerializer<OTPResults>
	{
		@Override
		public JsonElement serialize ( OTPResults results, Type type, JsonSerializationContext context )
		{
			JsonObject jsonResults = new JsonObject();
			jsonResults.add( "itins", context.serialize(results.itins ));
			return jsonResults;
		}
	}
	/**
	 * Builds a fresh result whose status stays at the constructor default OK, and appends the
	 * itineraries decoded from the itins array in order.
	 */
	public static class OTPResultsDeserializer implements JsonDeserializer<OTPResults>
	{
		@Override
		public OTPResults deserialize ( JsonElement json, Type type, JsonDeserializationContext context )
		{
			OTPResults results = new OTPResults();
			JsonObject jobject  = (JsonObject) json;
			Itinerary[] arr = context.deserialize(jobject.get( "itins" ), Itinerary[].class );
			Collections.addAll( results.itins, arr );
			return results;
		}
	}

	/**
	 * Wrapper class for an itinerary
	 */
	public static class Itinerary implements Parcelable
	{
		public List<Leg> legs;

		/**
		 * The start time of the itinerary's first leg
		 */
		public Date startTime;
		/**
		 * The end time of the itinerary's last leg
		 */
		public Date endTime;
		/**
		 * The total time spent walking for this itinerary
		 */
		public String walkTime;
		/**
		 * A string describing the start and end times of this itinerary
		 */
		public String startAndEndText;
		/**
		 * The time the first bus departs and the stop it departs from
		 */
		public String firstBusTime;
		/**
		 * A string of the total duration of this itinerary, e.g. 53 min.
		 */
		public String durationText;
		/**
		 * The route short name of each leg, or null for walking legs
		 */
		public String[] routeNames;

		/**
		 * The color of each leg
		 */
		public int[] cols;

		/**
		 * The start location of the AGGREGATED polylines of the itinerary. NOT the starting point as returned by OTP.
		 */
		public LatLng startLocation;
		/**
		 * The end location of the AGGREGATED polylines of the itinerary. NOT the ending point as returned by OTP.
		 */
		public LatLng endLocation;

		public SpannableString styledText;

		public Itinerary ()
		{
			legs = new ArrayList<Leg>();
		}

		/**
		 * Returns null for an itinerary flagged walkLimitExceeded, one with any unparseable leg,
		 * or one with fewer than two legs. A missing walkLimitExceeded or legs key throws
		 * JSONException, which parseOTPString catches.
		 */
		public static Itinerary parseItinerary ( JSONObject root, Context context ) throws JSONException
		{
			if ( root.getBoolean( "walkLimitExceeded" ))
				return null;

			JSONArray legArray = root.getJSONArray( "legs" );
			if ( null == legArray ) return null;

			Itinerary itin = new Itinerary();
			Leg leg;

			for ( int i = 0 ; i < legArray.length() ; i++ )
			{
				leg = Leg.parseLeg( legArray.getJSONObject(i) );
				// One bad leg discards the whole itinerary instead of leaving a gap in legs.
				if ( null == leg ) return null;
				itin.legs.add( leg );
			}

			// Zero or one leg is rejected, so every returned itinerary has at least two legs,
			// which computeSummary and buildPolylineOptions rely on when they read the first and
			// last leg.
			if ( 1 >= itin.legs.size() ) return null;

			itin.computeSummary( context );
			return itin;
		}

		/**
		 * Decode the polylines of each leg into points. Build two polylines for each leg (a white outline and a
		 * colored line) and return them in an array.
		 */
		public PolylineOptions[] buildPolylineOptions ( float scale )
		{
			// Two entries per leg: for 3 legs the array has 6 slots, with leg i filling slot 2i
			// with the white outline and slot 2i+1 with the colored line.
			PolylineOptions[] options = new PolylineOptions[legs.size() * 2];
			List<List<LatLng>> decodedLegs = new LinkedList<List<LatLng>>();
			List<LatLng> points;
			Leg leg;

			for ( int i = 0 ; i < legs.size() ; i++ )
			{
				leg = legs.get( i );
				points = decodePolyline( leg.polyline );
				decodedLegs.add( points );

				// A stop parsed from the response already has locationSet true, so the first
				// polyline point is used only for a stop whose locationSet is false, such as one
				// restored from JSON with coordinateSet false.
				if ( null != leg.bus && !leg.bus.locationSet && points.size() > 0 )
				{
					leg.bus.location = points.get( 0 );
					leg.bus.locationSet = true;
				}
			}

			// Both ends come from the decoded points, so an empty first or last polyline makes
			// these get calls throw IndexOutOfBoundsException.
			startLocation = decodedLegs.get( 0 ).get( 0 );
			points = decodedLegs.get( decodedLegs.size() - 1 );
			endLocation = points.get( points.size() - 1 );

			int idx = 0;
			PolylineOptions option;

			for ( int i = 0 ; i < decodedLegs.size() ; i++ )
			{
				points = decodedLegs.get( i );
				//	The background polyline (white)
				option = new PolylineOptions()
						.addAll( points )
						.width( 12f * scale )
						.color( Color.WHITE )
						.zIndex( 0.0f );
				options[idx++] = option;

				//	The colored polyline
				option = new PolylineOptions()
						.addAll( points )
						.width( 7f * scale )
						.color( cols[i] )
						.zIndex( 10.0f );
				options[idx++] = option;
			}

			return options;
		}

		/**
		 * Get the string, formatted appropriately, describing the number of transfers in this itinerary. Lazy
		 */
		public String transfersText ()
		{
			// Computed on the first call and cached, so later changes to legs do not update the
			// text.
			if ( null == transfersText )
			{
				int num = 0;
				for ( Leg leg : legs )
					if ( null != leg.bus )
						num++;

				//	For a one-bus itinerary, 1 - 1 = 0 transfers
				if ( num > 0 )
					num--;

				// Singular only for exactly one: 2 bus legs give "1 transfer", 3 give "2
				// transfers", and 0 or 1 bus leg give "0 transfers".
				transfersText = num + ( num == 1 ? " transfer" : " transfers" );
			}

			return transfersText;
		}

		private String transfersText;

		/**
		 * Build the route name and the color of each leg, one per leg.
		 */
		public void assignBusColors ( Resources res, Context context )
		{
			// Both arrays are rebuilt on every call and sized to the current leg count, so index i
			// always matches legs.get(i).
			routeNames = new String[legs.size()];
			cols = new int[legs.size()];
			BusStop stop;

			for ( int i = 0 ; i < routeNames.length ; i++ )
			{
				stop = legs.get( i ).bus;
				if ( null == stop )
				{
					routeNames[i] = null;
					// Walking legs get one fixed color and a null route name.
					cols[i] = 0xffbcbcbc;
					continue;
				}

				// shortName is stored untrimmed here, while routeColor trims it only for the table
				// lookup.
				routeNames[i] = stop.shortName;
				cols[i] = routeColor( stop.shortName, res, context );
			}
		}

		/**
		 * Decodes the standard encoded-polyline format: each point is two variable-length values,
		 * latitude then longitude, each a delta from the previous point in units of 1e-5 degrees.
		 */
		private static List<LatLng> decodePolyline ( String polyline )
		{
			List<LatLng> poly = new ArrayList<LatLng>();
			int index = 0, len = polyline.length();
			int lat = 0, lng = 0;

			while ( index < len )
			{
				int b, shift = 0, result = 0;
				do
				{
					// Each character minus 63 gives six bits; the low five carry data, least
					// significant group first, and bit 0x20 says another character follows. For
					// example '_' gives 32, a continuation with no data bits.
					b = polyline.charAt( index++ ) - 63;
					result |= ( b & 0x1f ) << shift;
					shift += 5;
				}
				while ( b >= 0x20 );
				// Zigzag sign decoding: an odd result is negative, so 3 becomes ~1 = -2 while 2
				// becomes 1.
				int dlat = ( ( result & 1 ) != 0 ? ~( result >> 1 ) : ( result >> 1 ) );
				lat += dlat;

				shift = 0;
				result = 0;
				do
				{
					b = polyline.charAt( index++ ) - 63;
					result |= ( b & 0x1f ) << shift;
					shift += 5;
				}
				while ( b >= 0x20 );
				int dlng = ( ( result & 1 ) != 0 ? ~( result >> 1 ) : ( result >> 1 ) );
				lng += dlng;

				// The running totals are divided by 100000, so a total of 4307123 becomes 43.07123
				// degrees.
				poly.add( new LatLng( ( (double) lat / 100000 ), ( (
						double) lng / 100000 ) ) );
			}

			return poly;
		}

		/**
		 * Compute the summary information about this Itinerary based on its legs.
		 */
		public void computeSummary ( Context context )
		{
			// Walking time sums the durations, in seconds, of legs without a bus and drops the
			// remainder: legs of 300 and 190 seconds give 490 / 60 = 8 min walking.
			int walking = 0;

			for ( Leg leg : legs )
				if ( null == leg.bus )
					walking += leg.duration;

			int walkMin = walking / 60;
			walkTime = walkMin + " min walking";

			startTime = legs.get( 0 ).startTime;
			endTime = legs.get( legs.size() - 1 ).endTime;

			startAndEndText = getFormatter( context ).format( startTime ) + " - " + getFormatter( context ).format(
					endTime );

			// Runs from the first leg's start to the last leg's end, so waits between legs count:
			// a span of 3,180,000 ms gives 53 min.
			long duration = ( endTime.getTime() - startTime.getTime() ) / 60000;
			durationText = duration + " min";

			// Only the first bus leg sets firstBusTime, and an itinerary with no bus leg gets an
			// empty string.
			for ( Leg leg : legs )
				if ( null != leg.bus )
				{
					firstBusTime = getFormatter( context ).format( leg.bus.departure ) + " from " + leg.bus.stopName;
					break;
				}

			if ( null == firstBusTime )
				firstBusTime = "";
		}

		/**
		 * Looks up the trimmed name in the shared route color table first; only when that returns
		 * null does a case-insensitive match on three names pick a color resource, and any other
		 * name gets the default color resource.
		 */
		private static int routeColor ( String shortName, Resources res, Context context )
		{
			//	First, try the known route colors
			MapRepository.RouteColor routeColor = MapRepository.getRouteColor(
					context, shortName.trim() );
			if ( null != routeColor )
				return Color.rgb( routeColor.red, routeColor.green, routeColor.blue );

			else if ( shortName.equalsIgnoreCase( "gre" ) )
				return ContextCompat.getColor( context, R.color.arrivalGre );
			else if ( shortName.equalsIgnoreCase( "red" ) )
				return ContextCompat.getColor( context, R.color.arrivalRed );
			else if ( shortName.equalsIgnoreCase( "blu" ) )
				return ContextCompat.getColor( context, R.color.arrivalBlu );

			//	Last, the default color
			else
				return ContextCompat.getColor( context, R.color.arrivalDef );
		}

		@Override
		public String toString ()
		{
			StringBuilder builder = new StringBuilder();
			builder.append( "ITIN" ).append( "\n" );

			for ( int i = 0 ; i < legs.size() ; i++ )
				builder.append( "Step " ).append( i + 1 ).append( "\n" ).append( legs.get( i ).toString() );

			return builder.toString();
		}

		//	region Parcelable, serialization

		@SuppressLint("ParcelClassLoader")
		public Itinerary ( Parcel source )
		{
			// A written 0 stands for a missing time, and any value not above 0 restores as null.
			long start = source.readLong();
			if ( start > 0 )
				startTime = new Date(start);

			long end = source.readLong();
			if ( end > 0 )
				endTime = new Date(end);

			// Read order must mirror writeToParcel exactly: times, four strings, cols, then legs.
			// routeNames and styledText are not parcelled, so they are null after restoring.
			walkTime = (String) source.readValue( null );
			startAndEndText = (String) source.readValue( null );
			firstBusTime = (String) source.readValue( null );
			durationText = (String) source.readValue( null );
			cols = (int[]) source.readValue( null );

			legs = new ArrayList<Leg>();
			source.readList( legs, Leg.class.getClassLoader() );
		}

		@Override
		public int describeContents ()
		{
			return 0;
		}

		@Override
		public void writeToParcel ( Parcel dest, int flags )
		{
			if ( null != startTime )
				dest.writeLong( startTime.getTime() );
			else
				dest.writeLong( 0 );

			if ( null != endTime )
				dest.writeLong( endTime.getTime() );
			else
				dest.writeLong( 0 );

			dest.writeValue( walkTime );
			dest.writeValue( startAndEndText );
			dest.writeValue( firstBusTime );
			dest.writeValue( durationText );
			dest.writeValue( cols );
			dest.writeList( legs );
		}

		public static final Parcelable.Creator<Itinerary> CREATOR = new Parcelable.Creator<Itinerary>()
		{
			@Override
			public Itinerary createFromParcel ( Parcel source )
			{
				return new Itinerary( source );
			}

			@Override
			public Itinerary[] newArray ( int size )
			{
				return new Itinerary[size];
			}
		};

		/**
		 * Writes routeNames under the key headers; startTime and endTime must be non-null, since
		 * getTime is called on them.
		 */
		public static class ItinerarySerializer implements JsonSerializer<Itinerary>
		{
			@Override
			public JsonElement serialize ( Itinerary itinerary, Type type, JsonSerializationContext context )
			{
				JsonObject jsonItin = new JsonObject();

				jsonItin.add( "legs", context.serialize( itinerary.legs ) );
				jsonItin.addProperty( "startTime", itinerary.startTime.getTime() );
				jsonItin.addProperty( "endTime", itinerary.endTime.getTime() );
				jsonItin.addProperty( "walkTime", itinerary.walkTime );
				jsonItin.addProperty( "startAndEndText", itinerary.startAndEndText );
				jsonItin.addProperty( "firstBusTime", itinerary.firstBusTime );
				jsonItin.addProperty( "durationText", itinerary.durationText );
				jsonItin.add( "cols", context.serialize( itinerary.cols, int[].class ) );
				jsonItin.add( "headers", context.serialize( itinerary.routeNames, String[].class ) );

				return jsonItin;
			}
		}
		public static class ItineraryDeserializer implements JsonDeserializer<Itinerary>
		{
			@Override
			public Itinerary deserialize ( JsonElement json, Type type, JsonDeserializationContext context )
			{
				JsonObject jobject = (JsonObject) json;
				Itinerary itinerary = new Itinerary();

				Leg[] legs = context.deserialize( jobject.get( "legs" ), Leg[].class );
				Collections.addAll( itinerary.legs, legs );

				// Every key the serializer writes is expected here; a missing one makes get return
				// null and the getAs call throw NullPointerException.
				itinerary.startTime = new Date (jobject.get( "startTime" ).getAsLong() );
				itinerary.endTime = new Date( jobject.get( "endTime" ).getAsLong() );
				itinerary.walkTime = jobject.get( "walkTime" ).getAsString();
				itinerary.startAndEndText = jobject.get( "startAndEndText" ).getAsString();
				itinerary.firstBusTime = jobject.get( "firstBusTime" ).getAsString();
				itinerary.durationText = jobject.get( "durationText" ).getAsString();
				itinerary.cols = context.deserialize( jobject.get( "cols" ), int[].class );
				itinerary.routeNames = context.deserialize( jobject.get( "headers" ), String[].class );

				return itinerary;
			}
		}
	}

	/**
	 * Wrapper class for an itinerary leg
	 */
	public static class Leg implements Parcelable
	{
		/**
		 * Non-null exactly when the leg's mode was bus; the rest of the code treats a null bus as
		 * a walking leg.
		 */
		public BusStop bus = null;
		/**
		 * Seconds, as the division by 60 in computeSummary and formatDistance shows.
		 */
		public double duration;
		public Date startTime;
		public Date endTime;
		public String polyline = null;
		/**
		 * Meters; formatDistance converts it to miles.
		 */
		public double distance;
		public String title;
		/**
		 * Start and end character offsets of the from and to stop names inside title, set only for
		 * bus legs and used by buildStyledText to bold them.
		 */
		public int[] fromRange = null;
		public int[] toRange = null;

		/**
		 * Held weakly so the leg does not keep a map marker alive; getMarker returns null once the
		 * marker is collected or if none was set.
		 */
		private WeakReference<Marker> markerRef;
		private String distanceText;
		private SpannableString styledText;

		public Leg ()
		{
		}

		/**
		 * Returns null when a checked key is missing or a bus leg lacks stop data; keys not
		 * checked first, such as from, to and their names, throw JSONException instead.
		 */
		public static Leg parseLeg ( JSONObject json ) throws JSONException
		{
			if ( !json.has( "duration" ) || !json.has( "mode" ) || !json.has( "legGeometry" ) || !json.has( "startTime" ) || !json
					.has( "endTime" ) || !json.has( "distance" ) )
				return null;

			JSONObject geom = json.getJSONObject( "legGeometry" );
			if ( !geom.has( "points" ) ) return null;

			Leg leg = new Leg();

			leg.polyline = geom.getString( "points" );
			leg.duration = json.getDouble( "duration" );
			if ( json.getString( "mode" ).equalsIgnoreCase( "bus" ) )
			{
				BusStop stop = BusStop.parseBusStop( json );
				if ( null == stop ) return null;
				leg.bus = stop;
			}

			leg.startTime = new Date(json.getLong( "startTime" ));
			leg.endTime = new Date(json.getLong( "endTime" ));
			leg.distance = json.getDouble( "distance" );

			// The boarding stop's departure is the leg's own start time.
			if ( null != leg.bus )
				leg.bus.departure = leg.startTime;

			JSONObject fromObject = json.getJSONObject( "from" );
			JSONObject toObject = json.getJSONObject( "to" );

			String fromName = StringSanitizer.stripQuotes( fromObject.getString( "name" ) );
			String toName = StringSanitizer.stripQuotes( toObject.getString( "name" ) );
			StringBuilder builder = new StringBuilder();

			// Offsets are taken from the builder length just before each name is appended: for
			// route 30 from "Main St" to "Oak Ave" the title is "30 from Main St to Oak Ave",
			// fromRange is [8, 15] and toRange is [19, 26].
			if ( null != leg.bus )
			{
				leg.fromRange = new int[2];
				leg.toRange = new int[2];

				builder.append( leg.bus.shortName.trim() ).append( " from " );
				leg.fromRange[0] = builder.length();
				leg.fromRange[1] = leg.fromRange[0] + fromName.length();

				builder.append( fromName ).append( " to " );
				leg.toRange[0] = builder.length();
				leg.toRange[1] = leg.toRange[0] + toName.length();

				builder.append( toName );
				leg.title = builder.toString();
			}
			else
				leg.title = "Walk from " + fromName.split( "#" )[0].trim() + " to " + toName.split( "#" )[0].trim();

			return leg;
		}

		public Marker getMarker ()
		{
			if ( null != markerRef )
				return markerRef.get();
			else
				return null;
		}

		public void setMarker ( Marker marker )
		{
			markerRef = new WeakReference<Marker>( marker );
		}

		/**
		 * Lazy.
		 *
		 * @return The formatted distance and duration string, cached once computed
		 */
		public String formatDistance ()
		{
			if ( null == distanceText )
			{
				//	To miles
				double dist = distance * 0.000621371;
				// duration is cast to int before dividing and one minute is added, so 30 seconds
				// gives 1 min and 125 seconds gives 3 min.
				int mins = ( (int) duration / 60 ) + 1;

				// Below 0.01 miles the raw meters print with no decimals: 5 m is about 0.0031 mi,
				// so a 30-second leg shows "5m, 1 min", while 1609.34 m shows "1.00mi".
				String units = dist < 0.01 ? "%.0fm, %d min" : "%.2fmi, %d min";
				//	Short distances stay in meters
				if ( dist < 0.01 )
					dist = distance;

				// Locale.US keeps the decimal separator a period whatever the device locale.
				distanceText = String.format( Locale.US, units, dist, mins );
			}

			return distanceText;
		}

		/**
		 * Built once and cached; bold spans are added only when both ranges are set, so walking
		 * legs and legs restored from JSON, which carry no ranges, stay plain.
		 */
		public Spanned buildStyledText ()
		{
			if ( null == styledText )
			{
				styledText = new SpannableString(title);
				if ( null != fromRange && null != toRange )
				{
					styledText.setSpan( new StyleSpan( android.graphics.Typeface.BOLD ), fromRange[0], fromRange[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
					styledText.setSpan( new StyleSpan( android.graphics.Typeface.BOLD ), toRange[0], toRange[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
				}
			}

			return styledText;
		}

		public String toString ()
		{
			return "Start: " + startTime + "\nEnd: " + endTime + "\nDist: " + distance + "\nPoly: " + polyline + "\nduration: " + duration + "\nBus\n" + bus + "\n\n";
		}

		@SuppressLint("ParcelClassLoader")
		public Leg ( Parcel source )
		{
			// Reads must follow writeToParcel's order exactly: duration, bus, polyline, the two
			// times, distance, title, then the two ranges.
			duration = source.readDouble();
			bus = (BusStop) source.readValue( BusStop.class.getClassLoader() );
			polyline = (String) source.readValue( String.class.getClassLoader() );

			long start = source.readLong();
			long end = source.readLong();

			// A 0 written for a missing time restores as null.
			if ( 0 != start )
				startTime = new Date(start);
			if ( 0 != end )
				endTime = new Date(end);

			distance = source.readDouble();
			title = (String) source.readValue( null );
			fromRange = (int[]) source.readValue( null );
			toRange = (int[]) source.readValue( null );
		}

		@Override
		public int describeContents ()
		{
			return 0;
		}

		@Override
		public void writeToParcel ( Parcel dest, int flags )
		{
			dest.writeDouble( duration );
			dest.writeValue( bus );
			dest.writeValue( polyline );

			if ( null != startTime )
				dest.writeLong( startTime.getTime() );
			else
				dest.writeLong( 0 );

			if ( null != endTime )
				dest.writeLong( endTime.getTime() );
			else
				dest.writeLong( 0 );

			dest.writeDouble( distance );
			dest.writeValue( title );
			dest.writeValue( fromRange );
			dest.writeValue( toRange );
		}

		public static final Parcelable.Creator<Leg> CREATOR = new Parcelable.Creator<Leg>()
		{
			@Override
			public Leg createFromParcel ( Parcel source )
			{
				return new Leg( source );
			}

			@Override
			public Leg[] newArray ( int size )
			{
				return new Leg[size];
			}
		};

		/**
		 * Writes duration, bus when present, polyline, times, distance and title only; startTime
		 * and endTime must be non-null.
		 */
		public static class LegSerializer implements JsonSerializer<Leg>
		{
			@Override
			public JsonElement serialize ( Leg leg, Type type, JsonSerializationContext context )
			{
				JsonObject json = new JsonObject();

				json.addProperty( "duration", leg.duration );
				if ( null != leg.bus )
					json.add( "bus", context.serialize( leg.bus ) );
				json.addProperty( "polyline", leg.polyline );
				json.addProperty( "start", leg.startTime.getTime() );
				json.addProperty( "end", leg.endTime.getTime() );
				json.addProperty( "distance", leg.distance );
				json.addProperty( "ufTitle", leg.title );

				return json;
			}
		}
		public static class LegDeserializer implements JsonDeserializer<Leg>
		{
			@Override
			public Leg deserialize ( JsonElement json, Type type, JsonDeserializationContext context )
			{
				Leg leg = new Leg();
				JsonObject jobject  = (JsonObject) json;

				leg.duration = jobject.get( "duration" ).getAsDouble();
				// A missing bus key restores as a walking leg with a null bus.
				if ( jobject.has( "bus" ))
					leg.bus = context.deserialize( jobject.get( "bus" ), BusStop.class );
				leg.polyline = jobject.get( "polyline" ).getAsString();
				leg.startTime = new Date (jobject.get( "start" ).getAsLong());
				leg.endTime = new Date (jobject.get( "end" ).getAsLong());
				leg.distance = jobject.get( "distance" ).getAsDouble();
				leg.title = jobject.get( "ufTitle" ).getAsString();

				return leg;
			}
		}
	}

	/**
	 * Wrapper class for bus stop information
	 */
	public static class BusStop implements Parcelable
	{
		public int stopId;
		public String stopName;
		public String shortName;
		public String busName;
		public Date departure;
		public LatLng location;
		/**
		 * True when location holds coordinates; buildPolylineOptions fills location from the leg's
		 * first point only while this is false.
		 */
		public boolean locationSet = false;

		private String label;

		public BusStop ()
		{
		}

		/**
		 * Needs from, headsign and routeShortName on the leg, and name, stopId, lat and lon on
		 * from, with stopId an object holding id; any gap returns null, which makes parseLeg
		 * reject the leg.
		 */
		public static BusStop parseBusStop ( JSONObject json ) throws JSONException
		{
			if ( !json.has( "from" ) || !json.has( "headsign" ) || !json.has( "routeShortName" ) )
				return null;

			JSONObject fromObject = json.getJSONObject( "from" );
			if ( !fromObject.has( "name" ) || !fromObject.has( "stopId" ) || !fromObject.has( "lat" ) || !fromObject.has( "lon" ) )
				return null;

			JSONObject stopInfo = fromObject.getJSONObject( "stopId" );
			if ( !stopInfo.has( "id" ) )
				return null;

			BusStop result = new BusStop();
			result.stopId = stopInfo.getInt( "id" );

			result.setStopName( fromObject.getString( "name" ) );

			result.location = new LatLng( fromObject.getDouble( "lat" ), fromObject.getDouble( "lon" ) );
			result.locationSet = true;

			String headsign = json.getString( "headsign" );
			String routeName = json.getString( "routeShortName" );

			//	Route 10 is named by its headsign alone
			if ( routeName.equalsIgnoreCase( "10" ) )
				result.busName = StringSanitizer.stripQuotes( headsign );
			else
				result.busName = routeName + ' ' + StringSanitizer.stripQuotes( headsign );

			result.shortName = routeName;
			return result;
		}

		/**
		 * Keeps only the text before the first '#', then strips quotes; a name without '#' is kept
		 * whole.
		 */
		public void setStopName ( String name )
		{
			stopName = StringSanitizer.stripQuotes( name.split( "#" )[0] );
		}

		public String getBusName ()
		{
			return busName;
		}

		/**
		 * Built once and cached, so the label keeps the stop name, id and formatted departure from
		 * the first call even if they change later.
		 */
		public String buildLabel ( Context context )
		{
			if ( null == label )
			{
				StringBuilder builder = new StringBuilder();
				builder.append( stopName ).append( " #" ).append( stopId ).append( ", scheduled " ).append( getFormatter( context ).format( departure ) );

				label = builder.toString();
			}

			return label;
		}

		@Override
		public String toString ()
		{
			StringBuilder build = new StringBuilder();

			build.append( "\tloc: " ).append( location ).append( "\n" );
			build.append( "\tstop: " ).append( stopId ).append( "\n" );
			build.append( "\tdeparture: " ).append( departure ).append( "\n" );
			build.append( "\t" ).append( stopName ).append( " : " ).append( shortName ).append( " : " ).append( busName ).append( "\n" );

			return build.toString();
		}

		//	region Parcelable, serialization

		@SuppressLint("ParcelClassLoader")
		public BusStop ( Parcel source )
		{
			// Reads mirror writeToParcel: id, three strings, departure millis, latitude then
			// longitude, and locationSet as one byte.
			stopId = source.readInt();
			stopName = (String) source.readValue( null );
			shortName = (String) source.readValue( null );
			busName = (String) source.readValue( null );
			departure = new Date(source.readLong());
			location = new LatLng( source.readDouble(), source.readDouble() );
			locationSet = source.readByte() == 1;
		}

		@Override
		public int describeContents ()
		{
			return 0;
		}

		@Override
		public void writeToParcel ( Parcel dest, int flags )
		{
			dest.writeInt( stopId );
			dest.writeValue( stopName );
			dest.writeValue( shortName );
			dest.writeValue( busName );
			// departure and location must be non-null here, since their members are read directly.
			dest.writeLong( departure.getTime() );
			dest.writeDouble( location.latitude );
			dest.writeDouble( location.longitude );
			dest.writeByte( ( byte ) ( locationSet ? 1 : 0 ) );
		}

		public static final Parcelable.Creator<BusStop> CREATOR = new Parcelable.Creator<BusStop>()
		{
			@Override
			public BusStop createFromParcel ( Parcel source )
			{
				return new BusStop( source );
			}

			@Override
			public BusStop[] newArray ( int size )
			{
				return new BusStop[size];
			}
		};

		public static class BusStopSerializer implements JsonSerializer<BusStop>
		{
			@Override
			public JsonElement serialize ( BusStop stop, Type type, JsonSerializationContext context )
			{
				JsonObject json = new JsonObject();

				json.addProperty( "stopID", stop.stopId );
				json.addProperty( "stopName", stop.stopName );
				json.addProperty( "shortName", stop.shortName );
				json.addProperty( "busName", stop.busName );
				// departure must be non-null; location is optional and written as two separate
				// keys only when present.
				json.addProperty( "departure", stop.departure.getTime() );
				if ( null != stop.location )
				{
					json.addProperty( "locationLat", stop.location.latitude );
					json.addProperty( "locationLon", stop.location.longitude );
				}

				json.addProperty( "coordinateSet", stop.locationSet );

				return json;
			}
		}
		public static class BusStopDeserializer implements JsonDeserializer<BusStop>
		{
			@Override
			public BusStop deserialize ( JsonElement json, Type type, JsonDeserializationContext context )
			{
				BusStop stop = new BusStop();
				JsonObject jobject  = (JsonObject) json;

				stop.stopId = jobject.get( "stopID" ).getAsInt();
				stop.stopName = jobject.get( "stopName" ).getAsString();
				stop.shortName = jobject.get( "shortName" ).getAsString();
				stop.busName = jobject.get( "busName" ).getAsString();
				stop.departure = new Date(jobject.get( "departure" ).getAsLong());
				// Coordinates are read only when locationLat exists, and locationLon is then
				// expected as well.
				if ( jobject.has( "locationLat" ))
				{
					double lat = jobject.get( "locationLat" ).getAsDouble();
					double lon = jobject.get( "locationLon" ).getAsDouble();
					stop.location = new LatLng( lat, lon );
				}

				stop.locationSet = jobject.get( "coordinateSet" ).getAsBoolean();

				return stop;
			}
		}
		//	endregion
	}

	//	endregion
}
