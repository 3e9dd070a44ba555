/*
 * Inflates one stop row from the item layout, finds its name and stop-number text views, and
 * stores them in an ItemViewHolder as the row's tag, which the adapter later reads to fill the
 * row.
 */
package routeui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brimenex.mctstracker.R;

public final class StopItemFactory {
    private static final View inflateItemView(ViewGroup parent, LayoutInflater inflater) {
        // Passing false gives the row the parent's layout parameters but leaves attaching it to
        // the list.
        View view = inflater.inflate(R.layout.simple_item, parent, false);
        if (view == null) {
            return null;
        } else {
            View nameText = view.findViewById(R.id.nameText);
            TextView nameView = (TextView) (nameText instanceof TextView ? nameText : null);
            if (nameView == null) {
                return null;
            } else {
                View stopText = view.findViewById(R.id.stopText);
                TextView stopView = (TextView) (stopText instanceof TextView ? stopText : null);
                if (stopView == null) {
                    return null;
                } else {
                    ItemViewHolder holder = new ItemViewHolder(nameView, stopView);
                    // A missing or non-TextView child makes this return null instead, so a
                    // returned view always carries a holder.
                    view.setTag(holder);
                    return view;
                }
            }
        }
    }

    public static View createStopView(
            ViewGroup parent,
            LayoutInflater inflater
    ) {
        return inflateItemView(parent, inflater);
    }
}
