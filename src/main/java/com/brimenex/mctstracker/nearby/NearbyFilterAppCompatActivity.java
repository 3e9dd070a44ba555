/*
 * Builds the route filter screen from the routes in the launching intent, shows them through a
 * RouteFilterList and hands every change straight back as the screen's result. The selection comes
 * from the saved state first, then the intent, and falls back to only "All routes" checked. Each
 * tap republishes the result, so whatever way the screen closes, the caller receives the latest
 * choices.
 */
package com.brimenex.mctstracker.nearby;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.brimenex.mctstracker.BusTrackerApp;
import com.brimenex.mctstracker.R;

import java.util.ArrayList;

/**
 * Lets the user pick the routes whose nearby stops are shown. Takes the routes found
 * (NAMES_EXTRA) and the current selection (SELECTED_EXTRA: index 0 = all routes, i = route i - 1),
 * and returns the new selection under SELECTED_EXTRA; back keeps the choices made so far.
 */
public class NearbyFilterAppCompatActivity extends AppCompatActivity {
    public static final String NAMES_EXTRA = "com.brimenex.mctstracker.nearbyfilteractivity.names_extra";
    public static final String SELECTED_EXTRA = "com.brimenex.mctstracker.nearbyfilteractivity.selected_extra";

    private RouteFilterList routeList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby_filter);
        setTitle(R.string.nearbyFilterTitle);

        ArrayList<RouteFilterList.RouteEntry> entries = getIntent().getParcelableArrayListExtra(NAMES_EXTRA);
        if (entries == null) {
            entries = new ArrayList<>();
        }
        // Saved state wins over the intent, so after a rotation the user's taps survive instead of
        // the selection first passed in.
        boolean[] selected = (savedInstanceState != null)
                ? savedInstanceState.getBooleanArray(SELECTED_EXTRA)
                : getIntent().getBooleanArrayExtra(SELECTED_EXTRA);
        // The array needs one flag per route plus the "All routes" flag; with 3 routes a length
        // other than 4 is replaced by [true, false, false, false].
        if ((selected == null) || (selected.length != entries.size() + 1)) {
            selected = new boolean[entries.size() + 1];
            selected[0] = true;
        }
        // The adapter toggles its own copy, leaving the array read from the intent or the saved
        // bundle untouched.
        routeList = new RouteFilterList(this, entries, selected.clone());

        final ListView list = findViewById(R.id.nearbyFilterList);
        list.setAdapter(routeList);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                routeList.toggle(position);
                publishSelection();
            }
        });
        findViewById(R.id.nearbyFilterDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Publishing once up front makes the result RESULT_OK with the starting selection even if
        // the user taps nothing.
        publishSelection();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusTrackerApp.onActivityResumed(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, ahead of the intent's selection.
        outState.putBooleanArray(SELECTED_EXTRA, routeList.getSelection());
    }

    /**
     * Makes the current selection the screen's result.
     */
    private void publishSelection() {
        // A copy, because the adapter keeps editing its live array and later taps must not change
        // a result already set.
        setResult(RESULT_OK, new Intent().putExtra(SELECTED_EXTRA, routeList.getSelection().clone()));
    }
}
