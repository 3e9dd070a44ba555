/*
 * Supplies a list view with one row per recent Stop. Each row shows the stop's name above its
 * "Stop #" title. The adapter keeps the caller's list by reference, so the owner edits that list
 * in place and then calls notifyDataSetChanged. Row views are recycled through a holder stored in
 * each view's tag.
 */
package app.recents;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brimenex.mctstracker.R;

import java.util.List;

public class RecentsAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Assigned directly from the constructor argument, so later changes the caller makes to the
     * list show up here.
     */
    private List<Stop> stops;

    public RecentsAdapter(final Context context, final List<Stop> stops) {
        this.inflater = LayoutInflater.from(context);
        this.stops = stops;
    }

    public int getCount() {
        return (this.stops != null) ? this.stops.size() : 0;
    }

    public Object getItem(final int position) {
        // A position at or past the end yields null instead of throwing.
        return (this.stops != null && this.stops.size() > position) ? this.stops
                .get(position) : null;
    }

    public long getItemId(final int position) {
        return 0; // Not supported
    }

    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;
        final ViewHolder holder;
        // A row is inflated only when no recycled view is passed in. Its holder goes into the tag
        // so reused rows skip the findViewById lookups.
        if (view == null) {
            view = this.inflater.inflate(R.layout.cell_favorite_list_item, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else
            holder = (ViewHolder) view.getTag();
        holder.bind(this.stops.get(position));

        return view;
    }

    private static class ViewHolder {
        TextView subtitle;
        TextView title;

        public ViewHolder(final View view) {
            this.title = view
                    .findViewById(R.id.favoriteTitle);
            this.subtitle = view
                    .findViewById(R.id.favoriteSubtitle);
        }

        public void bind(final Stop stop) {
            this.title.setText(stop.getName());
            this.subtitle.setText(stop.getTitle());
        }
    }
}
