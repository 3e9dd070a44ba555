/*
 * Adapter whose row positions map one-for-one onto a boolean selection array, with toggle keeping
 * row 0 checked exactly when no route row is. The array passed in is used and changed in place,
 * and getSelection returns that same live array, so a caller that keeps it must copy it.
 * RouteEntry carries a route between screens as a Parcelable, with a description filled in later
 * from the stop database.
 */
package com.brimenex.mctstracker.nearby;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brimenex.mctstracker.R;

import java.util.List;

/**
 * The checkable rows of the route filter: row 0 is "All routes", row i is entries[i - 1]. The
 * selection has the same layout, so it is what NearbyMapFragment.applyFilter reads.
 */
public class RouteFilterList extends BaseAdapter {

    /**
     * A route found among the nearby stops, with its description from the stop database.
     */
    public static class RouteEntry implements Parcelable {
        public final String name;
        public String description;

        public RouteEntry(String name) {
            this.name = name;
        }

        /**
         * Fields are read in the order writeToParcel writes them; the description may be null.
         */
        protected RouteEntry(Parcel in) {
            name = in.readString();
            description = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(description);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<RouteEntry> CREATOR = new Creator<RouteEntry>() {
            @Override
            public RouteEntry createFromParcel(Parcel in) {
                return new RouteEntry(in);
            }

            @Override
            public RouteEntry[] newArray(int size) {
                return new RouteEntry[size];
            }
        };
    }

    private final LayoutInflater inflater;
    private final String allRoutes;
    private final List<RouteEntry> entries;
    private final boolean[] selected;

    public RouteFilterList(Context context, List<RouteEntry> entries, boolean[] selected) {
        inflater = LayoutInflater.from(context);
        allRoutes = context.getString(R.string.nearbyFilterAllRoutes);
        this.entries = entries;
        this.selected = selected;
    }

    /**
     * Checking "All routes" unchecks every route; checking a route unchecks "All routes", and
     * unchecking the last route checks it again.
     */
    public void toggle(int position) {
        // Tapping "All routes" when it is already checked leaves it checked, so the selection can
        // never end up empty.
        if (position == 0) {
            for (int i = 1; i < selected.length; i++) {
                selected[i] = false;
            }
            selected[0] = true;
        } else {
            // Example: [true, false, false] and a tap on row 1 gives [false, true, false]; a
            // second tap on row 1 finds no route checked and gives [true, false, false].
            selected[position] = !selected[position];
            boolean any = false;
            for (int i = 1; i < selected.length; i++) {
                any |= selected[i];
            }
            selected[0] = !any;
        }
        // Redraws the rows so every checkbox shows the new flags, including row 0 changed as a
        // side effect.
        notifyDataSetChanged();
    }

    public boolean[] getSelection() {
        return selected;
    }

    @Override
    public int getCount() {
        // One extra row for "All routes" at position 0.
        return entries.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Row 0 stands for no single route, so it has no item.
        return (position == 0) ? null : entries.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A reused row keeps the previous row's text, visibility and check state, so each of them
        // is set again below.
        if (view == null) {
            view = inflater.inflate(R.layout.cell_route_filter, parent, false);
        }
        final TextView name = view.findViewById(R.id.routeFilterName);
        final TextView description = view.findViewById(R.id.routeFilterDescription);
        final CheckBox check = view.findViewById(R.id.routeFilterCheck);
        if (position == 0) {
            name.setText(allRoutes);
            // Hidden here so a recycled route row cannot show its old description under "All
            // routes".
            description.setVisibility(View.GONE);
        } else {
            final RouteEntry entry = entries.get(position - 1);
            name.setText(entry.name);
            description.setText(entry.description);
            // Routes missing from the stop database have no description, and then only the name is
            // shown.
            description.setVisibility((entry.description == null) ? View.GONE : View.VISIBLE);
        }
        // Relies on the selection array having at least getCount() flags, which the activity
        // ensures before building the adapter.
        check.setChecked(selected[position]);
        return view;
    }
}
