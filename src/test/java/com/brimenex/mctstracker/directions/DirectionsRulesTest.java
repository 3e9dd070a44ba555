/*
 * Checks directions logic that runs without the network: the suggestion repo's word matching and
 * ordering, persisted suggestion storage, parsing of two trip-plan JSON formats into OTPResults,
 * and Parcelable round trips. The GOOGLE and OTP fixtures describe the same walk-then-bus trip
 * over the LINE geometry, so both parsers are expected to give the bus leg the same title.
 * unparcel writes a value into a fresh Parcel, rewinds it and rebuilds it with the given CREATOR.
 * The storage test waits with waitFor because storage reads report back through a callback.
 */
package com.brimenex.mctstracker.directions;

import static com.brimenex.mctstracker.directions2.AddressInputFragmentTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.data.update.DownloadResource;
import app.update.AssetCopier;
import com.brimenex.mctstracker.directions.models.DirectionsJsonParser;
import com.brimenex.mctstracker.directions.models.OTPResults;
import com.brimenex.mctstracker.directions2.AddressSearcher;
import com.brimenex.mctstracker.directions2.AddressSuggestion;
import com.brimenex.mctstracker.directions2.AddressSuggestionRepo;
import com.brimenex.mctstracker.directions2.AddressSuggestionRepoStorage;
import com.brimenex.mctstracker.nearby.StopDatabaseHelper;
import com.google.android.gms.maps.model.LatLng;
import directionsloader.RouteParams;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Suggestion cache and storage, trip plan parsing (Google and OTP formats), parcels. */
@RunWith(RobolectricTestRunner.class)
public class DirectionsRulesTest {
    /**
     * Application context from Robolectric, shared by the tests that need no activity.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every step and leg in both fixtures uses this one encoded polyline, so any point expected
     * after parsing comes from it.
     */
    private static final String LINE = "'_p~iF~ps|U_ulLnnqC'"; // (38.5,-120.2) to (40.7,-120.95)
    /**
     * Google-format response with two routes: a walk plus a bus ride in the first, one driving
     * step in the second. Times are in seconds: the walk leaves at 1700000000 and lasts 150 s, so
     * the walk leg is expected to end at 1700000150000 ms. The expected walk title drops the text
     * after the comma and turns &amp; into &.
     */
    private static final String GOOGLE = "{'status':'OK','routes':[{'legs':[{'departure_time':{'value':1700000000},"
            + "'steps':[{'travel_mode':'WALKING','html_instructions':'Walk to Wisconsin &amp; 35th, Milwaukee',"
            + "'polyline':{'points':" + LINE + "},'duration':{'value':150},'distance':{'value':160}},"
            + "{'travel_mode':'TRANSIT','polyline':{'points':" + LINE + "},'duration':{'value':600},"
            + "'distance':{'value':3200},'transit_details':{'departure_stop':{'name':'Wisconsin & 35th',"
            + "'location':{'lat':43.0384,'lng':-87.9585}},'arrival_stop':{'name':'Wisconsin & Water'},"
            + "'line':{'short_name':'30'},'headsign':'East','departure_time':{'value':1700000300},"
            + "'arrival_time':{'value':1700000900}}}]}]},"
            + "{'legs':[{'departure_time':{'value':1700000000},'steps':[{'travel_mode':'DRIVING',"
            + "'polyline':{'points':" + LINE + "},'duration':{'value':60},'distance':{'value':900}}]}]}]}";
    /**
     * OTP-format plan with times in milliseconds: a walk leg and a bus leg in the first itinerary,
     * then a second itinerary flagged walkLimitExceeded with no legs. The headsign holds literal
     * double quotes, which the expected bus name "30 East" does not have.
     */
    private static final String OTP = "{'plan':{'itineraries':[{'walkLimitExceeded':false,'legs':["
            + "{'mode':'WALK','duration':60,'distance':80,'startTime':1700000000000,'endTime':1700000060000,"
            + "'legGeometry':{'points':" + LINE + "},'from':{'name':'Origin'},'to':{'name':'Wisconsin & 35th'}},"
            + "{'mode':'BUS','duration':600,'distance':3000,'startTime':1700000300000,'endTime':1700000900000,"
            + "'legGeometry':{'points':" + LINE + "},'headsign':'\"East\"','routeShortName':'30',"
            + "'from':{'name':'Wisconsin & 35th #1541','stopId':{'id':1541},'lat':43.0384,'lon':-87.9585},"
            + "'to':{'name':'Wisconsin & Water'}}]},{'walkLimitExceeded':true,'legs':[]}]}}";


    @Test
    public void cacheMatchesEveryWordOfAvailableSuggestionsMostRecentFirst() {
        // Built from the searcher alone; the storage test below also passes an
        // AddressSuggestionRepoStorage.
        AddressSuggestionRepo repo = new AddressSuggestionRepo(new AddressSearcher(context));
        AddressSuggestion ave = new AddressSuggestion("Main Ave", "Milwaukee");
        AddressSuggestion station = new AddressSuggestion("Main St Station", "Milwaukee");
        AddressSuggestion park = new AddressSuggestion("Park St", "");
        repo.checkInSuggestion(ave);
        repo.checkInSuggestion(station);
        repo.checkInSuggestion(park);
        // Only station matches "St main": the words may come in any order and "main" matches
        // "Main", but "Main Ave" has no "st" and "Park St" has no "main".
        assertEquals(List.of(station), repo.getCachedSuggestionsForText("St main"));
        // The full list is newest check-in first and ends with the location suggestion, which was
        // never checked in.
        assertEquals(List.of(park, station, ave, AddressSuggestion.getLocationSuggestion()), repo.getAllCachedSuggestions());
        repo.checkOutSuggestion(station);
        // Station was the only match for these words, so after the check-out they match nothing.
        assertEquals(List.of(), repo.getCachedSuggestionsForText("main st"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void storageKeepsChosenPlacesWithCoordinates() throws Exception {
        // The storage is given a set-up activity rather than the application context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AddressSuggestionRepoStorage storage = new AddressSuggestionRepoStorage(activity);
        // One-element array so the callback lambda can store its result, since locals a lambda
        // captures must be effectively final.
        List<AddressSuggestion>[] read = new List[1];
        // The repo stores only chosen places that have coordinates.
        AddressSuggestionRepo repo = new AddressSuggestionRepo(new AddressSearcher(activity), storage);
        AddressSuggestion forum = new AddressSuggestion("Fiserv Forum", "Milwaukee", "place-2");
        forum.setLocation(43.0451, -87.9172);
        repo.checkOutSuggestion(new AddressSuggestion("Nowhere", ""));
        repo.checkOutSuggestion(forum);
        // The read answers through its callback; waitFor idles the main looper until read[0] is
        // filled, failing after about five seconds.
        storage.read(s -> read[0] = s);
        waitFor(() -> read[0] != null);
        assertEquals(List.of(forum), read[0]);
        // The coordinates survive the write and read back as the same LatLng.
        assertEquals(new LatLng(43.0451, -87.9172), read[0].get(0).getLocation());
    }

    @Test
    public void parsesGooglePlanMatchingStopIdsInTheDatabase() {
        // Copies the asset listed under "nearby" into place before StopDatabaseHelper opens it, so
        // the parser has stop data to match against.
        DownloadResource nearby = DownloadResource.find("nearby");
        new AssetCopier(context, nearby.getAssetName(), nearby.getTargetName()).installForced(true);
        OTPResults results = DirectionsJsonParser.parseDirections(GOOGLE, context, StopDatabaseHelper.openDatabase(context));
        assertEquals(OTPResults.Status2.OK, results.status);
        assertEquals(1, results.itins.size()); // the driving route is dropped
        OTPResults.Itinerary itinerary = results.itins.get(0);
        assertEquals("Walk to Wisconsin & 35th", itinerary.legs.get(0).title);
        assertEquals(1700000150000L, itinerary.legs.get(0).endTime.getTime());
        OTPResults.Leg bus = itinerary.legs.get(1);
        // The Google JSON has no stop id; 1541 must come from matching the departure stop against
        // the database, and the title below then shows "#1541".
        assertEquals(1541, bus.bus.stopId);
        assertEquals("30 from Wisconsin & 35th #1541 to Wisconsin & Water", bus.title);
        // 15 min equals the 900 s between the leg's departure_time 1700000000 and the bus
        // arrival_time 1700000900; the step durations 150 + 600 would give only 12.5 min.
        assertEquals("15 min", itinerary.durationText);

        // A non-OK status gives Error, while OK with an empty route list gives NoResults; null is
        // passed as the database in both.
        assertEquals(OTPResults.Status2.Error, DirectionsJsonParser.parseDirections("{'status':'ZERO_RESULTS','routes':[]}", context, null).status);
        assertEquals(OTPResults.Status2.NoResults, DirectionsJsonParser.parseDirections("{'status':'OK','routes':[]}", context, null).status);
    }

    @Test
    public void parsesOtpPlan() {
        // No database is passed here; the OTP bus leg carries its stop id itself.
        OTPResults results = OTPResults.parseOTPString(OTP, context);
        assertEquals(1, results.itins.size()); // over the walk limit is dropped
        List<OTPResults.Leg> legs = results.itins.get(0).legs;
        assertEquals("Walk from Origin to Wisconsin & 35th", legs.get(0).title);
        assertEquals("30 from Wisconsin & 35th #1541 to Wisconsin & Water", legs.get(1).title);
        // The bus name joins routeShortName and the headsign without its quotes, while stopName is
        // the from name without its " #1541" ending.
        assertEquals("30 East", legs.get(1).bus.busName);
        assertEquals("Wisconsin & 35th", legs.get(1).bus.stopName);
        assertEquals(1541, legs.get(1).bus.stopId);
        // A body with an error object and no plan gives Error status.
        assertEquals(OTPResults.Status2.Error, OTPResults.parseOTPString("{'error':{'msg':'none'}}", context).status);
    }

    @Test
    public void routeParamsAndItineraryTravelAsParcels() {
        RouteParams params = new RouteParams();
        params.date = new Date(1700000000000L);
        // arriveBy set to 1, the value the directions page test expects after choosing Arrive By.
        params.arriveBy = 1;
        params.startLocation = new LatLng(43.0386, -87.9585);
        params.endLocation = new LatLng(43.0415, -87.9097);
        RouteParams back = unparcel(params, RouteParams.CREATOR);
        assertEquals(params.date, back.date);
        assertEquals(1, back.arriveBy);
        assertEquals(params.startLocation, back.startLocation);
        assertEquals(params.endLocation, back.endLocation);

        // Null database: only titles, times and geometry are compared here.
        OTPResults.Itinerary itinerary = DirectionsJsonParser.parseDirections(GOOGLE, context, null).itins.get(0);
        // Colors are assigned before parceling so cols has values for the comparison below.
        itinerary.assignBusColors(context.getResources(), context);
        OTPResults.Itinerary copy = unparcel(itinerary, OTPResults.Itinerary.CREATOR);
        assertEquals(itinerary.startAndEndText, copy.startAndEndText);
        assertArrayEquals(itinerary.cols, copy.cols);
        assertEquals(itinerary.legs.get(1).title, copy.legs.get(1).title);
        // Index 3 is 2 × 1 + 1, the same pattern the map test uses to find a bus leg's colored
        // line; point 1 is the second point decoded from LINE.
        assertEquals(new LatLng(40.7, -120.95), copy.buildPolylineOptions(1f)[3].getPoints().get(1));
    }

    private static <T extends Parcelable> T unparcel(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Rewinds to the start; without it createFromParcel would read from the end of the written
        // data.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }
}
