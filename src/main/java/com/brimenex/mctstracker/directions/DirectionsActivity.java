package com.brimenex.mctstracker.directions;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brimenex.mctstracker.BusTrackerApp;
import com.brimenex.mctstracker.R;
import com.brimenex.mctstracker.directions.models.OTPResults;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import pathstyle.PathStyle;
import tracker.ui.FragmentUtils;

/**
 * One itinerary chosen in ItinerarySelectionActivity: its legs as a list (path piece in the leg's
 * colour, title, distance and time, bus label) under a map with its path and a marker at each
 * stop where a bus is boarded. Tapping a bus leg shows its stop on the map.
 */
public class DirectionsActivity extends AppCompatActivity
        implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback, AdapterView.OnItemClickListener {

    /**
     * The extra ItinerarySelectionActivity puts the chosen OTPResults.Itinerary under.
     */
    public static final String EXTRA_ITINERARY = "com.brimenex.mctstracker.directions.selectedItinMange";

    private static final int WALKING_COLOR = 0xffbcbcbc;

    private OTPResults.Itinerary itinerary;
    private MapView mapView;
    private GoogleMap map;
    private PolylineOptions[] polylines;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_directions);

        itinerary = getIntent().getParcelableExtra(EXTRA_ITINERARY);
        if (itinerary == null) {
            finish();
            return;
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.directions_title);
            getSupportActionBar().setSubtitle(itinerary.startAndEndText);
        }

        // Also sets the itinerary's start and end locations and the boarding stops' positions.
        polylines = itinerary.buildPolylineOptions(FragmentUtils.getDisplayDensity(this));

        ListView legList = (ListView) findViewById(R.id.directionsLegList);
        legList.setAdapter(new LegAdapter(this, itinerary));
        legList.setOnItemClickListener(this);

        MapsInitializer.initialize(this);
        mapView = (MapView) findViewById(R.id.directionsMap);
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        for (PolylineOptions options : polylines) {
            map.addPolyline(options);
        }
        for (OTPResults.Leg leg : itinerary.legs) {
            if (leg.bus != null && leg.bus.location != null) {
                Marker marker = map.addMarker(new MarkerOptions()
                        .position(leg.bus.location)
                        .title(leg.bus.getBusName())
                        .snippet(leg.bus.buildLabel(this)));
                leg.setMarker(marker);
            }
        }
        // The camera fits the path once the map has its size.
        map.setOnMapLoadedCallback(this);
    }

    @Override
    public void onMapLoaded() {
        LatLngBounds.Builder bounds = LatLngBounds.builder()
                .include(itinerary.startLocation)
                .include(itinerary.endLocation);
        for (PolylineOptions options : polylines) {
            for (LatLng point : options.getPoints()) {
                bounds.include(point);
            }
        }
        int padding = Math.round(FragmentUtils.getDisplayDensity(this) * 32);
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), padding));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Marker marker = itinerary.legs.get(position).getMarker();
        if (map == null || marker == null) {
            return;
        }
        marker.showInfoWindow();
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 16f));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mapView != null) mapView.onResume();
        BusTrackerApp.onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        if (mapView != null) mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mapView != null) mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) mapView.onLowMemory();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) mapView.onSaveInstanceState(outState);
    }

    /**
     * One row a leg. The first leg starts the path, a later bus leg is a transfer, the last leg
     * ends it; each row's piece of the path takes its leg's colour.
     */
    static class LegAdapter extends BaseAdapter {
        private final Context context;
        private final LayoutInflater inflater;
        private final OTPResults.Itinerary itinerary;

        LegAdapter(Context context, OTPResults.Itinerary itinerary) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.itinerary = itinerary;
        }

        @Override
        public int getCount() {
            return itinerary.legs.size();
        }

        @Override
        public OTPResults.Leg getItem(int position) {
            return itinerary.legs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        int pathType(int position) {
            OTPResults.Leg leg = getItem(position);
            int type = 0;
            if (position == 0) {
                type |= PathStyle.flags[0];
            } else if (leg.bus != null) {
                type |= PathStyle.flags[2];
            }
            if (position == getCount() - 1) {
                type |= PathStyle.flags[3];
            }
            return type == 0 ? PathStyle.flags[1] : type;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_directions_leg, parent, false);
            }
            OTPResults.Leg leg = getItem(position);

            ListPathView path = (ListPathView) convertView.findViewById(R.id.legPath);
            int[] cols = itinerary.cols;
            path.setColor(cols != null && position < cols.length ? cols[position] : WALKING_COLOR);
            path.setType(pathType(position));
            path.invalidate();

            ((TextView) convertView.findViewById(R.id.legTitle)).setText(leg.buildStyledText());

            String distance = leg.formatDistance();
            if (leg.startTime != null && leg.endTime != null) {
                distance = context.getString(R.string.directions_leg_detail, distance,
                        OTPResults.getFormatter(context).format(leg.startTime),
                        OTPResults.getFormatter(context).format(leg.endTime));
            }
            ((TextView) convertView.findViewById(R.id.legDistance)).setText(distance);

            TextView busLabel = (TextView) convertView.findViewById(R.id.legBusLabel);
            if (leg.bus != null) {
                busLabel.setText(leg.bus.buildLabel(context));
                busLabel.setVisibility(View.VISIBLE);
            } else {
                busLabel.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
}
