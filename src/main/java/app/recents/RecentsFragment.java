/*
 * Shows the recently viewed stops as a list and opens arrival times when a stop is tapped.
 * onCreate builds an empty list that it shares with the adapter. Each onResume reloads that list
 * from the recents database and refreshes the view. The previous contents stay in place if the
 * fragment is inactive, the activity or database name is missing, or the query returns null. Stop
 * selections are reported to a visibility tracker, which the appear and disappear callbacks start
 * and stop.
 */
package app.recents;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import app.analytics.ItemClickHandler;
import app.analytics.VisibilityTracker;

import com.brimenex.mctstracker.ArrivalTimes;
import com.brimenex.mctstracker.BusTrackerApp;
import com.brimenex.mctstracker.R;

import tracker.ui.FragmentUtils;

import java.util.ArrayList;
import java.util.List;

public class RecentsFragment extends ListFragment implements
        ItemClickHandler {
    private List<Stop> recents;
    private RecentsAdapter adapter;
    private final VisibilityTracker visibilityTracker = new VisibilityTracker();

    /**
     * Creates a new instance of this fragment
     */
    public static RecentsFragment newInstance() {
        return new RecentsFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This same list object is handed to the adapter, so every later clear or addAll on it
        // changes what the list view displays.
        this.recents = new ArrayList<>();
        this.adapter = new RecentsAdapter(this.getActivity(), this.recents);

        this.setListAdapter(this.adapter);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_recents, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!FragmentUtils.isFragmentActive(this))
            return;

        final FragmentActivity activity = this.getActivity();
        if (activity == null)
            return;

        final String databaseName = BusTrackerApp.getDatabaseName(activity);
        if (databaseName == null)
            return;

        // A new helper is built on each resume. getRecents closes the database itself and returns
        // null on any error.
        final RecentsDatabase recentsData = new RecentsDatabase(activity, databaseName);
        final List<Stop> stops = recentsData.getRecents();
        if (stops == null)
            return;

        // The list is refilled in place instead of being replaced, because the adapter holds this
        // exact list. Rows arrive newest first, since getRecents orders by descending _id.
        this.recents.clear();
        this.recents.addAll(stops);

        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position,
                                final long id) {
        super.onListItemClick(l, v, position, id);

        // Ignores a position that lies past the end of the current list.
        if (this.recents == null || this.recents.size() <= position)
            return;

        if (!this.isAdded() || this.getActivity() == null || this.getActivity().isFinishing())
            return;

        final int stopId = this.recents.get(position).getStopId();

        // Generate and open the intent
        final Intent intent = ArrivalTimes.newIntent(this
                .getActivity(), stopId);
        // The chosen stop ID is tracked before the arrival times screen is started.
        this.visibilityTracker.trackStopSelected(stopId);
        this.startActivity(intent);
    }

    @Override
    public void viewDidAppear() {
        this.visibilityTracker.start();
    }

    @Override
    public void viewWillDisappear() {
        this.visibilityTracker.stop();
    }
}
