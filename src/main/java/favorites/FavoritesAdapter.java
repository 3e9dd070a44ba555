/*
 * Backs the favorites list with two lists: items, which is shown, and allItems, the source that
 * search reads. setItems and renameItem refill both, renameItem straight from the host's database.
 * The filter from getFilter snapshots allItems, matches titles on a worker thread and copies the
 * matches back into items. Checked rows are tracked by position in a sparse array, which
 * deleteChecked walks from the highest position down, removing each row from both lists and from
 * the database. The host is held weakly, so deletes and renames do nothing once it is gone, not
 * added or not ready.
 */
package favorites;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.brimenex.mctstracker.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * items is the list that is displayed. allItems is the full source list that the search filter
 * reads from.
 */
class FavoritesAdapter extends BaseAdapter implements Filterable
{
    private LayoutInflater inflater;
    private List<FavoriteItem> items;
    private List<FavoriteItem> allItems;
    /**
     * Held weakly so the adapter does not keep its owner alive; deleteChecked and renameItem both
     * test it for null before use.
     */
    private WeakReference<FavoritesHost> host;

    public FavoritesAdapter(Context context, FavoritesHost host)
    {
        inflater = LayoutInflater.from(context);
        items = new ArrayList<>();
        allItems = new ArrayList<>();
        this.host = new WeakReference<>(host);
    }

    /**
     * Maps a list position to its checked flag. An unchecked row keeps its key with the value
     * false, so readers test valueAt and not just the key's presence.
     */
    private SparseBooleanArray checkedItems = new SparseBooleanArray();

    @Override
    public int getCount()
    {
        if(items == null)
            return 0;
        return items.size();
    }

    /**
     * Every row reports id 0, so rows are told apart by position only.
     */
    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    /**
     * Does not call notifyDataSetChanged; the caller does that after finishing the action mode.
     */
    public void deleteChecked()
    {
        if(host.get() == null)
            return;
        if(!host.get().isAdded())
            return;

        FavoritesDatabase database = host.get().getDatabase();
        // SparseBooleanArray keeps keys in ascending order, so this walks from the highest
        // position down and a removal never shifts a checked row still to come. E.g. with rows 1
        // and 3 checked, row 3 goes first and row 1 is still at index 1.
        for(int i = checkedItems.size() - 1; i >= 0; i--) {
            if(checkedItems.valueAt(i))
            {
                FavoriteItem item = items.get(checkedItems.keyAt(i));
                items.remove(item);
                // The search source keeps every other item, also those an active filter hides.
                allItems.remove(item);
                // The database row is found by the stop id that deleteByLabel parses out of the
                // "Stop #<id>" subtitle.
                database.deleteByLabel(item.subtitle);
            }
        }
    }

    /**
     * Returns the lowest checked position, or -1 when nothing was checked or every stored entry
     * has since been unchecked.
     */
    public int getFirstCheckedPosition()
    {
        for(int i = 0; i < checkedItems.size(); i++)
        {
            if(checkedItems.valueAt(i))
                return checkedItems.keyAt(i);
        }

        return -1;
    }

    public String getTitle(int position)
    {
        // The -1 from getFirstCheckedPosition yields null here instead of an index error.
        if(position >= 0)
            return items.get(position).title;

        return null;
    }

    public void renameItem(String newTitle, int position)
    {
        if(host.get() == null)
            return;
        if(!host.get().isReady())
            return;

        // The label is read while position still indexes the current displayed list, before both
        // lists are rebuilt.
        String label = items.get(position).subtitle;

        FavoritesDatabase database = host.get().getDatabase();
        database.renameFavorite(label, newTitle);

        // Both lists are rebuilt from the database, which returns favorites sorted by title, so an
        // active filter is dropped and the renamed item may move to a new position.
        this.items.clear();
        allItems.clear();
        allItems.addAll(database.getFavorites());
        items.addAll(allItems);

        notifyDataSetChanged();
    }

    private static class ViewHolder
    {
        TextView titleView;
        TextView subtitleView;
    }

    /**
     * The passed list becomes items itself while allItems gets its own copy, so the filter's later
     * clear and refill of items also changes the list the caller passed.
     */
    public void setItems(List<FavoriteItem> items, boolean notifyListener)
    {
        this.items = items;
        allItems.clear();
        allItems.addAll(this.items);

        if(notifyListener)
            notifyDataSetChanged();
    }

    /**
     * Copies whatever is displayed right now into the search source.
     */
    public void resetAllItems()
    {
        allItems.clear();
        allItems.addAll(this.items);
    }

    @Override
    public FavoriteItem getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        // A row view is inflated only when no recycled view is given; the holder stored as its tag
        // spares the findViewById calls on reuse.
        if(convertView == null)
        {
            convertView = inflater.inflate(R.layout.cell_favorite_list_item, parent, false);

            holder = new ViewHolder();
            holder.titleView = (TextView)convertView.findViewById(R.id.favoriteTitle);
            holder.subtitleView = (TextView)convertView.findViewById(R.id.favoriteSubtitle);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }

        FavoriteItem item = items.get(position);
        holder.titleView.setText(item.title);
        holder.subtitleView.setText(item.subtitle);

        return convertView;
    }

    public void clearChecked()
    {
        checkedItems.clear();
    }

    /**
     * Unchecking stores false rather than removing the key.
     */
    public void setChecked(int position, boolean checked)
    {
        checkedItems.put(position, checked);
    }

    @Override
    public Filter getFilter()
    {
        // Taken on the UI thread, so the filter thread never reads a list that a delete or rename
        // is refilling.
        final List<FavoriteItem> source = new ArrayList<>(allItems);
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // The query, each title and each word are lower-cased with the default locale, so
                // matching ignores case.
                String filterString = constraint.toString().toLowerCase(Locale.getDefault());

                FilterResults results = new FilterResults();

                if (filterString.length() > 0) {
                    // An item matches only if its title contains every word of the query
                    String[] filters = filterString.split(" ");
                    List<FavoriteItem> filteredTitles = new ArrayList<>();
                    String title;
                    boolean allSucceeded;

                    for (FavoriteItem item : source) {
                        allSucceeded = true;
                        // E.g. the query "main st" splits into "main" and "st": the title "Main
                        // Street" contains both and matches, while "Oak St" fails on "main". Two
                        // spaces in a row give an empty word, which every title contains.
                        for (String filter : filters) {
                            title = item.title.toLowerCase(Locale.getDefault());
                            allSucceeded = title.contains(filter.toLowerCase(Locale.getDefault()));
                            if (!allSucceeded)
                                break;
                        }
                        if (allSucceeded)
                            filteredTitles.add(item);
                    }

                    results.values = filteredTitles;
                    results.count = filteredTitles.size();
                }
                else {
                    // An empty query returns the allItems list itself rather than the snapshot.
                    results.values = allItems;
                    results.count = allItems.size();
                }

                return results;
            }

            // publishResults runs on the UI thread, so items is only cleared and refilled there.
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Results are copied into items rather than assigned. results.values can be
                // allItems itself, and assigning it would make both fields the same list.
                items.clear();

                for(FavoriteItem item : (List<FavoriteItem>)results.values)
                    items.add(item);

                notifyDataSetChanged();
            }
        };
    }
}
