/*
 * Shows the saved favorites in a list with a search box in the options menu, a modal multi-select
 * action bar for delete, select-all and rename, and a banner ad when ads are enabled. onCreateView
 * creates the adapter and database and loads the list without notifying. onActivityCreated then
 * attaches the adapter and the multi-choice listener, and each onResume reloads from the database,
 * resyncs the search source and clears the query. Query text goes to the adapter's filter, and a
 * tapped row has its stop id parsed from its label to open arrival times. The fragment is also the
 * adapter's host, giving it the database and readiness checks.
 */
package favorites;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.ListFragment;

import com.brimenex.mctstracker.ArrivalTimes;
import com.brimenex.mctstracker.BusTrackerApp;
import com.brimenex.mctstracker.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ads.AdRequestFactory;
import app.analytics.FavoritesEvent;
import app.analytics.ItemClickHandler;
import tracker.ui.FragmentUtils;
import tracker.ui.ScreenLifecycle;

public class FavoritesFragment extends ListFragment implements ScreenLifecycle, FavoritesHost, SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener, ItemClickHandler {
    /**
     * Suffix for the action-mode title, e.g. "3 " followed by this text; read from resources in
     * onCreateView.
     */
    private String selectedLabel;
    /**
     * Both menu references are weak and set to null when no menu is given, so users check the
     * reference and its target.
     */
    private WeakReference<SearchView> searchView;
    private WeakReference<MenuItem> searchMenuItem;
    private FavoritesAdapter adapter;
    private FavoritesDatabase database;
    /**
     * Static, so a single event tracker is shared by every instance of this fragment.
     */
    private static final FavoritesEvent tracker = new FavoritesEvent();

    /**
     * Keeps the action-mode title and the adapter's check map in step with the list view's
     * selection.
     */
    private class MultiChoiceListener implements AbsListView.MultiChoiceModeListener {
        private FavoritesAdapter adapter;
        private ActionMode actionMode;
        private FavoritesFragment fragment;
        /**
         * Null means no check change has been seen since the mode was last destroyed; the title
         * then shows the one-selected string.
         */
        private Integer checkedCount = null;

        public MultiChoiceListener(FavoritesAdapter adapter, FavoritesFragment fragment) {
            this.adapter = adapter;
            this.fragment = fragment;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (!isAdded())
                return false;

            switch (item.getItemId()) {
                case R.id.delete:
                    // Kept in a field so the dialog buttons, which run later, can finish this
                    // mode.
                    this.actionMode = mode;
                    // If the fragment is not active no dialog appears and the mode stays open.
                    if (FragmentUtils.isFragmentActive(FavoritesFragment.this))
                        new AlertDialog.Builder(getActivity())
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.deleteHeadline)
                                .setMessage(R.string.deleteDetail)
                                .setPositiveButton(R.string.deleteYes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Delete comes before finish: finishing the mode runs
                                        // onDestroyActionMode, which clears the checks that
                                        // deleteChecked reads.
                                        adapter.deleteChecked();
                                        actionMode.finish();
                                        adapter.notifyDataSetChanged();
                                    }

                                })
                                .setNegativeButton(R.string.deleteNo, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        actionMode.finish();
                                    }
                                }).show();
                    return true;

                case R.id.selectAll:
                    fragment.selectAll();
                    return true;

                case R.id.cancelErasure:
                    mode.finish();
                    return true;

                case R.id.rename:
                    renameSelected(mode);
                    return true;

                default:
                    return false;
            }
        }

        private void renameSelected(ActionMode mode) {
            if (FragmentUtils.isFragmentActive(FavoritesFragment.this)) {
                // The position is captured before mode.finish() clears the checks.
                int position = adapter.getFirstCheckedPosition();
                String stopName = adapter.getTitle(position);

                tracker.pause();
                RenameFavoriteDialog
                        .newInstance(stopName, position, adapter)
                        .show(FavoritesFragment.this.getActivity().getSupportFragmentManager(), null);
            }
            // The mode is finished whether or not the dialog was shown.
            mode.finish();
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            adapter.clearChecked();
            this.checkedCount = null;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // The first change after a reset sets 1 whatever its direction. Later checks add one
            // and unchecks subtract one, but never below 1: check, check, uncheck gives 1, 2, 1.
            if (checkedCount == null) {
                checkedCount = 1;
            } else if (!checked && (checkedCount - 1) == 0) {
                checkedCount = 1;
            } else if (!checked) {
                checkedCount--;
            } else {
                checkedCount++;
            }

            mode.setTitle(checkedCount + " " + selectedLabel);
            // The adapter keeps its own check map, read by delete and rename, apart from the list
            // view's.
            adapter.setChecked(position, checked);
            // Runs onPrepareActionMode again, so Rename follows the new count.
            mode.invalidate();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            if (checkedCount == null)
                mode.setTitle(R.string.oneSelected);
            else {
                mode.setTitle(checkedCount + " " + selectedLabel);
            }

            // Renaming is only offered while a single item is selected
            if (checkedCount == null || checkedCount == 1)
                menu.findItem(R.id.rename).setVisible(true);
            else
                menu.findItem(R.id.rename).setVisible(false);

            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.favorites_list_context_menu, menu);

            // Returning true lets the action mode start.
            return true;
        }
    }

    /**
     * getCheckedItemPositions gives false for positions never stored, so those rows are checked
     * here as well.
     */
    public void selectAll()
    {
        AbsListView list = getListView();
        SparseBooleanArray checked = list.getCheckedItemPositions();

        for(int i = 0; i < adapter.getCount(); i++)
        {
            if(!checked.get(i))
                list.setItemChecked(i, true);
        }
    }

    private AdView adView;

    /**
     * Sorted by title, case-sensitively, before both adapter lists are replaced; notifyListener is
     * false while no list is attached yet.
     */
    public void reloadFavorites(boolean notifyListener) {
        ArrayList<FavoriteItem> favorites = database.getFavorites();

        Collections.sort(favorites, new Comparator<FavoriteItem>() {
            @Override
            public int compare(FavoriteItem o1, FavoriteItem o2) {
                return o1.title.compareTo(o2.title);
            }
        });

        adapter.setItems(favorites, notifyListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With no favorites, the empty label is shown in place of the list until a reload on
        // resume fills the adapter.
        if (adapter.getCount() == 0) {
            View view = getView();
            if (view == null)
                return;

            view = view.findViewById(R.id.nothingHereLabel);
            if (view == null)
                return;
            view.setVisibility(View.VISIBLE);
            getListView().setEmptyView(view);
        }
        setListAdapter(adapter);
        AbsListView listView = getListView();
        registerForContextMenu(listView);
        // A long press starts a contextual action mode in which taps toggle checks, reported to
        // MultiChoiceListener.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new MultiChoiceListener(adapter, this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this onCreateOptionsMenu is never called and search is never wired up.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // With no menu both search references are dropped so later code finds null.
        if (menu == null) {
            searchMenuItem = null;
            searchView = null;
            return;
        }

        MenuItem searchIcon = menu.findItem(R.id.favoritesSearcher);
        if (searchIcon == null)
            return;
        searchMenuItem = new WeakReference<>(searchIcon);

        // If the action view is not an androidx SearchView the cast throws, search stays unwired,
        // and the icon is still made visible.
        try {
            SearchView searchView = (SearchView) searchIcon.getActionView();
            this.searchView = new WeakReference<>(searchView);
            searchView.setOnQueryTextListener(this);
            searchIcon.setOnActionExpandListener(this);
        } catch (Exception e) {
        }

        searchIcon.setVisible(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorites_list, container, false);

        // onAdLoaded below makes the banner visible only once an ad has loaded.
        if (BusTrackerApp.adsEnabled()) {
            adView = (AdView) view.findViewById(R.id.favoritesAdView);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (adView != null && adView.getVisibility() != View.VISIBLE) {
                        adView.setVisibility(View.VISIBLE);
                    }
                }
            });
            AdRequest adRequest = AdRequestFactory.newBuilder(getActivity()).build();
            adView.loadAd(adRequest);
        }

        Resources resources = getResources();
        selectedLabel = resources.getString(R.string.contextSelected);

        // Created here, before onActivityCreated uses the adapter; the database file name comes
        // from the app.
        adapter = new FavoritesAdapter(getActivity(), this);
        database = new FavoritesDatabase(getActivity(), BusTrackerApp.getDatabaseName(getActivity()));

        // No notify is needed since no list is attached yet.
        reloadFavorites(false);
        return view;
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            // The field is cleared so onPause, onResume and the ad listener see null afterwards.
            adView.destroy();
            adView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onVisibilityChanged(boolean enabled) {

    }

    @Override
    public boolean onQueryTextChange(String text) {
        if(adapter != null) {
            if (TextUtils.isEmpty(text)) {
                // TextUtils.isEmpty also treats null as empty; an empty query makes the filter
                // return every item.
                adapter.getFilter().filter("");
            } else {
                adapter.getFilter().filter(text);
            }
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String text) {
        // Clearing focus hides the keyboard; true marks the submit as handled, false lets the
        // default handling run when no view is held.
        if (searchView != null && searchView.get() != null) {
            searchView.get().clearFocus();
            return true;
        } else
            return false;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Collapsing the search clears the filter so the full list comes back.
        onQueryTextChange("");
        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
    }

    @Override
    public void onPause() {
        if(adView != null)
            adView.pause();

        super.onPause();
    }

    @Override
    public void viewDidAppear() {
        tracker.start();
    }

    @Override
    public void viewWillDisappear() {
        tracker.stop();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if(adView != null)
            adView.resume();

        // The reload refills both adapter lists from the database and notifies the list;
        // resetAllItems then copies the displayed list into the search source again.
        reloadFavorites(true);

        if(adapter != null)
            adapter.resetAllItems();

        if(searchView != null && searchView.get() != null)
        {
            SearchView sv = searchView.get();
            // Clears any search text left in the box from before.
            sv.setQuery("", true);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (!FragmentUtils.isFragmentActive(this))
            return;

        FavoriteItem item = adapter.getItem(position);
        try {
            // The subtitle is "Stop #<id>"
            int stopNumber = Integer.parseInt(item.subtitle.substring(6));
            // E.g. "Stop #1234" opens stop 1234; a label without a number after the prefix throws
            // and the tap is silently dropped.
            Intent intent = ArrivalTimes.newIntent(getActivity(), stopNumber);
            tracker.trackStopOpened(stopNumber);
            startActivity(intent);
        } catch (Exception exception) {}
    }

    public static FavoritesFragment newInstance() {
        return new FavoritesFragment();
    }

    @Override
    public boolean isReady() {
        // renameItem needs this, while deleteChecked checks isAdded instead.
        return FragmentUtils.isFragmentActive(this);
    }

    @Override
    public FavoritesDatabase getDatabase() {
        return database;
    }
}
