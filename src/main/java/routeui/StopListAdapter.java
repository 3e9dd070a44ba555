/*
 * Backs the stop list: it keeps every stop sorted by name, a visible subset chosen by keyword
 * filtering, and first-letter sections for fast scrolling. setStops sorts the stops, resets the
 * visible list to all of them and rebuilds the sections. applyFilter runs StopFilter, whose
 * performFiltering builds the matching list and whose publishResults swaps it in as visibleStops
 * and notifies the list. getCount, getView and getStopAt all read visibleStops, so a row position
 * refers to the filtered list.
 */
package routeui;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import routedata.StopInfo;
import kotlin.text.StringsKt;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class StopListAdapter extends BaseAdapter implements SectionIndexer, Filterable {
    /**
     * Every stop, sorted by name; null until setStops is called.
     */
    private List<StopInfo> allStops;
    /**
     * The stops currently shown; a copy of allStops after setStops, replaced by each published
     * filter result.
     */
    private List<StopInfo> visibleStops;
    private String[] sectionLabels;
    /**
     * Maps a section index to the position of the first stop in that section.
     */
    private SparseIntArray sectionStartPositions;
    /**
     * Maps each position in the sorted list to its section index.
     */
    private SparseIntArray positionSections = new SparseIntArray();

    private final LayoutInflater inflater;

    private final StopFilter stopFilter = new StopFilter();

    private static final class StopFilter extends Filter {
        /**
         * Held weakly, so the filter does not keep the adapter alive; once the reference is
         * cleared, filtering yields empty results and publishing does nothing.
         */
        private WeakReference<StopListAdapter> adapterRef;

        public void setAdapterRef(WeakReference<StopListAdapter> ref) {
            this.adapterRef = ref;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            StopListAdapter adapter = adapterRef != null
                    ? adapterRef.get() : null;

            if (adapter != null) {
                Locale locale = Locale.getDefault();
                // Lowercasing here means every keyword handed to matchesAll is lowercase.
                String lowerConstraint = constraint.toString().toLowerCase(locale);
                FilterResults results = new FilterResults();

                // A single character or empty input shows every stop
                if (lowerConstraint.length() == 1 || TextUtils.isEmpty(constraint) || adapter.allStops == null)  {
                    List<StopInfo> stops = adapter.allStops;
                    if (stops == null) {
                        stops = CollectionsKt.emptyList();
                    }

                    results.values = stops;
                    List<StopInfo> currentStops = adapter.allStops;
                    results.count = currentStops != null ? currentStops.size() : 0;

                    return results;
                } else {
                    // Matches start empty and grow one stop at a time, which keeps the name order
                    // of allStops.
                    List<StopInfo> matches = CollectionsKt.emptyList();
                    String keywordText = lowerConstraint.toLowerCase(Locale.getDefault());
                    // Splits on single spaces, so "main st" becomes the keywords main and st, and
                    // a stop is kept only if matchesAll accepts both; two spaces in a row also
                    // yield an empty keyword.
                    List keywords = StringsKt.split(keywordText, new String[]{" "}, false, 0);

                    for (StopInfo stop : adapter.allStops) {
                        if (stop.matchesAll(keywords)) {
                            matches = CollectionsKt.plus(matches, stop);
                        }
                    }

                    results.values = matches;
                    results.count = matches.size();
                    return results;
                }
            } else {
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            StopListAdapter adapter = adapterRef != null
                    ? adapterRef.get() : null;

            if (adapter == null) return;

            Object values = results.values;
            List list = values instanceof List ? (List)values : null;
            // Results that are not a List, such as the empty results from a cleared adapter
            // reference, are ignored and the current rows stay.
            if (list == null) return;

            adapter.visibleStops = (List)values;
            adapter.notifyDataSetChanged();
        }
    }

    public StopListAdapter(Context c) {
        this(c, null);
    }

    /**
     * Set the initial list of stops
     * @param values the list of stops
     */
    public StopListAdapter(
            Context c, List<StopInfo> values
    ) {
        this.inflater = LayoutInflater.from(c);
        // The filter is a field created before this constructor body runs, so only its back
        // reference needs setting here.
        this.stopFilter.setAdapterRef(new WeakReference<>(this));

        // Without values the adapter stays empty: getCount returns 0 and getView returns null
        // until setStops runs.
        if (values != null) setStops(values);
    }

    /** Builds the fast-scroll sections from the first letter of each stop name */
    private void buildSections() {
        // For sorted names Adams, Ash and Burleigh this gives labels A and B, section starts 0 and
        // 2, and positions 0 and 1 in section 0 with position 2 in section 1.
        List<StopInfo> stops = allStops;
        if (stops == null) return;

        SparseIntArray builderStartPositions = new SparseIntArray();

        Set builderSet = SetsKt.emptySet();

        String[] builderLabels = new String[0];

        // Starts at -1 so the first new letter is pre-incremented to section 0.
        int currentIndex = -1;

        for (
                int i = 0, size = stops.size();
                i < size;
                ++i
        ) {
            StopInfo stop = stops.get(i);

            String letter = String.valueOf(
                    stop.getName().charAt(0)
            ).toUpperCase();

            if (!builderSet.contains(letter)) {
                // The set keeps each uppercase letter to one section, created at the first stop
                // that begins with it.
                builderStartPositions.append(++currentIndex, i);

                builderSet = SetsKt.plus(builderSet, letter);

                builderLabels = ArraysKt.plus(builderLabels, letter);
            }

            positionSections.append(i, currentIndex);
        }

        sectionLabels = builderLabels;
        sectionStartPositions = builderStartPositions;
    }

    public void setStops(List<StopInfo> values) {
        // Sorting comes first so that sections and positions both follow name order.
        List<StopInfo> stopList = CollectionsKt.sortedWith(
                values,
                new StopNameComparator<>()
        );

        allStops = stopList;
        // visibleStops gets its own list, so filter results replace it without touching allStops.
        visibleStops = allStops != null
                ? CollectionsKt.toList(allStops) : null;

        // Sections are rebuilt before notifying, so the list sees section data that matches the
        // new stops.
        buildSections();
        notifyDataSetChanged();
    }

    /**
     * Apply an input filter to the adapter.
     * @param text the text to filter
     */
    public void applyFilter(String text) {
        // A null text leaves the current filter result in place.
        if (text == null) return;

        Filter filter = getFilter();
        if (filter != null) filter.filter(text);
    }

    /**
     * Get the stop at a position, represented by a rowID.
     * @param rowID the rowID of the stop to return
     * @return the stop, or {@code null} if there are no stops
     */
    public StopInfo getStopAt(int rowID) {
        List<StopInfo> stops = visibleStops;

        // rowID is a position in the filtered list; an out-of-range value throws from List.get.
        return stops != null
                ? stops.get(rowID) : null;
    }

    @Override
    public Filter getFilter() {
        return stopFilter;
    }

    @Override
    public int getCount() {
        List<StopInfo> stops = visibleStops;
        return stops != null ? stops.size() : 0;
    }

    @Override
    public Object getItem(int position) { return null; }

    @Override
    public long getItemId(int position) { return 0; }

    @Override
    public int getPositionForSection(int section) {
        SparseIntArray array = sectionStartPositions;

        // An unknown section, or no sections built yet, maps to position 0.
        return array != null
                ? (array.get(section, 0)) : 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Positions never recorded fall back to section 0.
        return positionSections.get(position, 0);
    }

    @Override
    public Object[] getSections() {
        return sectionLabels;
    }

    @Override
    public View getView(int position, View convert, ViewGroup parent) {
        List<StopInfo> stops = visibleStops;
        // Null is returned when there is no list, when the position is past its end, or when the
        // row cannot be inflated or lacks its holder.
        if (stops == null) return null;

        if (stops.size() > position) {
            StopInfo stop = stops.get(position);

            if (convert == null) {
                // A recycled convert view is reused as is; only a fresh row is inflated, and
                // either way the holder comes from the tag StopItemFactory set.
                convert = StopItemFactory.createStopView(parent, inflater);
                if (convert == null) return null;
            }

            Object tag = convert.getTag();
            ItemViewHolder holder = tag instanceof ItemViewHolder
                    ? (ItemViewHolder)tag : null;

            if (holder == null) return null;

            holder.getNameView().setText(stop.getName());
            // The second line reads "Stop #" followed by the stop number, for example Stop #1234.
            holder.getStopView().setText("Stop #" + stop.getNumber());

            return convert;
        } else {
            return null;
        }
    }
}
