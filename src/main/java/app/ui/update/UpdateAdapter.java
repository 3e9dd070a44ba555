/*
 * Feeds a list of data updaters to a list view, one row per updater, and reuses each row's view
 * holder through the view tag. A null list shows as empty.
 */
package app.ui.update;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brimenex.mctstracker.R;

import java.lang.ref.WeakReference;
import java.util.List;

import app.update.DataUpdater;

public class UpdateAdapter extends BaseAdapter {
    private List<DataUpdater> items;
    private LayoutInflater inflater;

    private WeakReference<Activity> activityRef;

    public UpdateAdapter(Activity activity, List<DataUpdater> items) {
        this.items = items;
        this.inflater = LayoutInflater.from(activity);
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public int getCount() {
        return (items != null ? items.size() : 0);
    }

    @Override
    public Object getItem(int position) {
        // Positions past the end give null rather than throwing.
        if (items == null || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UpdateViewHolder holder;
        // Only a newly inflated row gets a new holder; a recycled row keeps its holder in the tag
        // and is rebound to the updater at this position.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cell_update, parent, false);

            holder = new UpdateViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (UpdateViewHolder) convertView.getTag();
        }
        holder.bind(items.get(position), activityRef);
        return convertView;
    }



}
