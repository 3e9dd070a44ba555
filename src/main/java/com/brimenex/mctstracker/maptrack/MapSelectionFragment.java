/*
 * Shows the route list from MapRepository in a ListView whose rows have a coloured route badge and
 * a title. Tapping a row opens SelectedTrackerActivity for that route and records the selection
 * for analytics. The fragment's mapRows is the same list object the adapter holds, so a reload
 * replaces the list's contents on the UI thread and then notifies the adapter. A receiver for
 * ACTION_RELOAD_MAPS is registered on the application context in onCreate and removed in
 * onDestroy. Each broadcast reloads the rows off the UI thread, and analytics tracking starts and
 * stops with the screen visibility callbacks.
 */
package com.brimenex.mctstracker.maptrack;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;

import com.brimenex.mctstracker.R;

import app.analytics.ItemClickHandler;
import app.analytics.MapTrackSelectionEvent;
import tracker.ui.FragmentUtils;
import tracker.ui.ScreenLifecycle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MapSelectionFragment extends ListFragment implements ScreenLifecycle, ItemClickHandler {
    /**
     * Reads line1 of each row as the route number and line2 as the title.
     */
    private static class MapAdapter extends BaseAdapter {

        private static class RowViewHolder {
            TextView routeView;
            GradientDrawable routeBackground;
            TextView titleView;

        }

        /**
         * Weak, so the adapter does not keep the activity alive; colours are skipped once it is
         * gone.
         */
        private WeakReference<Context> contextRef;
        private List<Map<String, String>> mapRows;
        private final float density;
        private LayoutInflater inflater;

        public MapAdapter(Context context, List<Map<String, String>> mapRows) {
            this.mapRows = mapRows;
            this.density = context.getResources().getDisplayMetrics().density;
            this.inflater = LayoutInflater.from(context);
            this.contextRef = new WeakReference<Context>(context);
        }

        /**
         * Sets the badge text to 28 scaled pixels, the unit of TextView.setTextSize(float), when
         * the holder, its route view and the context are all present.
         */
        private void resizeLongLabel(String label, RowViewHolder row, Context context) {
            if (row != null && row.routeView != null && context != null) {
                row.routeView.getTextSize();
                label.length();
                row.routeView.setTextSize(28);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            RowViewHolder holder;
            // A new row is inflated and its child views cached in a holder on the tag; recycled
            // rows reuse that holder, so each field below is set again on every call.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_tracking_option, parent, false);

                holder = new RowViewHolder();
                holder.routeView = convertView.findViewById(R.id.route);
                // The cast requires the layout's route view to have a shape drawable as its
                // background.
                holder.routeBackground = (GradientDrawable) holder.routeView.getBackground();
                holder.titleView = convertView.findViewById(R.id.title);
                convertView.setTag(holder);

            } else {
                holder = (RowViewHolder) convertView.getTag();
            }

            Map<String, String> row = mapRows.get(position);
            String routeNum = row.get("line1");
            String title = row.get("line2");
            Context context = contextRef.get();

            MapRepository.RouteColor color = null;
            if (null != context) {
                color = MapRepository.getRouteColor(context, routeNum);
            }
            // Without a colour (context gone or route absent from the colours file), the badge
            // keeps the colours it already has.
            if (color != null) {
                // Level 180 or below gets white text and above 180 black, the same threshold as
                // RouteColor.isHighLevel.
                holder.routeView.setTextColor((color.level <= 180) ? Color.WHITE : Color.BLACK);
                int rgba = Color.rgb(color.red, color.green, color.blue);
                holder.routeBackground.setColor(rgba);
            }


            holder.routeView.setText(routeNum);

            holder.titleView.setText(title);

            // Route numbers longer than three characters, e.g. "123A", get the fixed text size.
            if (routeNum != null && routeNum.length() > 3) {
                resizeLongLabel(routeNum, holder, context);
            }

            holder.routeView.invalidate();

            return convertView;
        }

        @Override
        public int getCount() {
            return (mapRows != null) ? mapRows.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return (mapRows != null && position < mapRows.size()) ? mapRows.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Each position is its own view type, so a recycled convertView only comes from the same
         * position.
         */
        @Override
        public int getItemViewType(int pos) {
            return pos;
        }

        @Override
        public int getViewTypeCount() {
            // The type count follows the row count, with 1 for a null list, because a count of
            // zero is not a valid view type count.
            return (mapRows != null) ? mapRows.size() : 1;
        }
    }

    /**
     * Broadcast, within the app, after a maps update has reset MapRepository's caches.
     */
    public static final String ACTION_RELOAD_MAPS = "com.brimenex.mctstracker.maptrack.RELOAD_MAPS";

    private final MapTrackSelectionEvent mapTracker = new MapTrackSelectionEvent();
    private final BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The reload reads files, so it runs on a background thread; the list the adapter
            // shows changes on the UI thread, together with the adapter notification.
            android.os.AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    reloadMaps();
                }
            });
        }
    };
    /**
     * The same list object the adapter holds; it is changed in place so the adapter sees updates.
     */
    private List<Map<String, String>> mapRows;
    private MapAdapter mapAdapter;

    public static MapSelectionFragment newInstance(AppCompatActivity activity) {
        return new MapSelectionFragment();
    }

    /**
     * Runs on a background thread; returns early while FragmentUtils reports the fragment
     * inactive.
     */
    private void reloadMaps() {
        if (!FragmentUtils.isFragmentActive(this)) {
            return;
        }
        Activity activity = getActivity();
        // MapRepository returns its cached list, which can be mapRows itself, so it is copied;
        // clearing mapRows would otherwise empty both.
        List<Map<String, String>> freshRows = new ArrayList<>(MapRepository.getMapRows(activity));

        // The list replacement and notifyDataSetChanged run together on the UI thread so the
        // adapter never sees its list change between layout passes.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mapRows.clear();
                mapRows.addAll(freshRows);
                mapAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the fragment's whole life and unregistered in onDestroy.
        Context appContext = requireContext().getApplicationContext();
        IntentFilter filter = new IntentFilter(ACTION_RELOAD_MAPS);
        // From API 33 a receiver flag is required; RECEIVER_NOT_EXPORTED accepts only broadcasts
        // from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(reloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(reloadReceiver, filter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.fragment_map_selection, container, false);

        // On first use this loads both repository files on the UI thread.
        mapRows = MapRepository.getMapRows(getActivity());

        mapAdapter = new MapAdapter(getActivity(), mapRows);
        this.setListAdapter(mapAdapter);
        return inflatedView;
    }

    @Override
    public void onDestroy() {
        // Removal uses the application context, the same one used for registration in onCreate.
        Context context = this.getActivity();
        if (context == null) {
            return;
        } else {
            if (context.getApplicationContext() == null) {
                return;
            }
            context.getApplicationContext().unregisterReceiver(reloadReceiver);
            super.onDestroy();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (FragmentUtils.isFragmentActive(this)) {
            // position indexes mapRows, the list the adapter displays; the route number goes to
            // SelectedTrackerActivity under the SELECTED_EXTRA key.
            Map<String, String> rowAtPos = mapRows.get(position);
            String routeNum = rowAtPos.get("line1");
            Intent intent = new Intent(getActivity(), SelectedTrackerActivity.class);
            intent.putExtra("com.brimenex.mctstracker.SELECTED_EXTRA", routeNum);
            mapTracker.trackSelection(routeNum);
            startActivity(intent);
        }
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        return;
    }

    @Override
    public void viewDidAppear() {
        // Analytics tracking runs while the screen is shown and stops when it goes away.
        mapTracker.start();
    }

    @Override
    public void viewWillDisappear() {
        mapTracker.stop();
    }
}
