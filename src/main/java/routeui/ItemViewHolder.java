/*
 * Holds the name and stop-number text views of one stop row, so a recycled row is refilled without
 * another lookup.
 */
package routeui;

import android.widget.TextView;

final class ItemViewHolder {
    private final TextView nameView;
    private final TextView stopView;

    public ItemViewHolder(TextView nameText, TextView stopText) {
        this.nameView = nameText;
        this.stopView = stopText;
    }

    public TextView getNameView() { return nameView; }
    public TextView getStopView() { return stopView; }
}
