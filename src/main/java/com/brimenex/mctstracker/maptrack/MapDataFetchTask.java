/*
 * Fetches live bus positions for one route on a background thread and parses them into marker data
 * that use the given bitmap descriptor. If the first request finds no buses, it retries once with
 * the route's alternate number from RouteAliases. Cancellation is checked before and after each
 * network fetch. onCancelled clears the callback, and AsyncTask skips onPostExecute for a
 * cancelled task, so a cancelled fetch does not report. The descriptor is held weakly; once it is
 * collected, responses are no longer parsed.
 */
package com.brimenex.mctstracker.maptrack;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.BitmapDescriptor;

import bus.map.ApiConfig;
import bus.map.BusMarkerData;
import bus.map.RouteParser;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import net.HttpFetcher;
import routedata.RouteAliases;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public final class MapDataFetchTask extends AsyncTask<String, Void, List<? extends BusMarkerData>> {

    /**
     * Strong reference to the receiver, cleared after delivery or on cancellation.
     */
    private DataCallback callback;
    private WeakReference<BitmapDescriptor> descriptorRef;
    public MapDataFetchTask( BitmapDescriptor bmDescriptor, DataCallback cb ) {
        super();
        Intrinsics.checkNotNullParameter(bmDescriptor, "bmDescriptor");
        Intrinsics.checkNotNullParameter(cb, "callback");
        this.callback = cb;
        this.descriptorRef = new WeakReference<BitmapDescriptor>(bmDescriptor);
    }

    public interface DataCallback {
        void onDataReady(List<? extends BusMarkerData> busMarkerData);
    }

    @Override
    protected List<BusMarkerData> doInBackground(String... params) {
        Intrinsics.checkNotNullParameter(params, "params");
        // Only the first parameter is used as the route number; an empty array or a null first
        // value gives a null result.
        if(params.length == 0)
            return null;
        String routeNumber = ArraysKt.first(params);
        if(routeNumber == null)
            return null;
        String url = this.buildUrl(routeNumber);
        if(this.isCancelled() == true)
            return null;

        String responseString = HttpFetcher.fetch(url, ApiConfig.getRequestTimeout());

        if(this.isCancelled() == true)
            return null;

        List<BusMarkerData> busList = null;
        // A null or empty response, or a collected descriptor, skips parsing and leaves busList
        // null, and the alternate route is then tried.
        if(responseString != null
                && !Intrinsics.areEqual("", responseString)
                && this.descriptorRef != null
                &&  this.descriptorRef.get() != null) {
            busList = RouteParser.parseBuses(responseString, this.descriptorRef.get());
            // A non-empty list returns at once; an empty list from the parser still leads to the
            // alternate lookup and is kept as the fallback result.
            if(busList != null && !busList.isEmpty())
                return busList;
        }
        //No buses found: retry with the route's alternate number, if it has one.
        String altRouteNo = RouteAliases.INSTANCE.alternateRoute(routeNumber);
        // Only an alternate that differs from the original number is fetched, so a route aliased
        // to itself is not requested twice.
        if(altRouteNo != null && !(Intrinsics.areEqual(routeNumber, altRouteNo))) {
            if(this.isCancelled() == true)
                return busList; //return whatever null or not we may or may not have from above.
            responseString = HttpFetcher.fetch(buildUrl(altRouteNo), ApiConfig.getRequestTimeout());
            if(this.isCancelled() == true)
                return busList;
            if(responseString != null && !Intrinsics.areEqual(responseString, "")
                    && this.descriptorRef != null
                    &&  this.descriptorRef.get() != null) {
                // The alternate's parse result replaces the first one even if it is empty; a null
                // or empty alternate response keeps the first list.
                busList = RouteParser.parseBuses(responseString, this.descriptorRef.get());
            }
        }
        return busList;
    }
    @Override
    protected void onPostExecute(List<? extends BusMarkerData> busData) {
        super.onPostExecute(busData);

        // Reaching onPostExecute with no callback throws a NullPointerException instead of
        // returning silently.
        if ( null == this.callback ) {
            throw new NullPointerException("MapBusDataFetcher#callbackRef");
        }
        if(this.callback != null) {
            this.callback.onDataReady(busData);
        }
        this.callback = null;
    }
    @Override
    protected void onCancelled() {
        this.callback = null;
        super.onCancelled();
    }

    private final String buildUrl(String routeNumber) {
        // Fills the format from ApiConfig with the route number and a new random double on each
        // call; Locale.US fixes number formatting regardless of the device locale.
        String url = String.format(Locale.US, ApiConfig.getBusesUrlFormat(), new Object[]{routeNumber, Double.valueOf(Math.random())});
        Intrinsics.checkNotNullExpressionValue(url, "format(locale, format, *args)");
        return url;
    }
}
