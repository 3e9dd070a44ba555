/*
 * Backs the suggestion list with three display modes kept in state. Mode 0 shows one row per
 * suggestion, mode 1 shows a single red "No results found" row, and mode 2 shows a single
 * "Searching..." row with a spinner. Each mode setter replaces the list and calls
 * notifyDataSetChanged so the ListView redraws. Rows reuse a ViewHolder stored in the view's tag.
 * Recycled rows can come from another mode, so every bind resets the text color, subtitle and
 * spinner.
 */
package com.brimenex.mctstracker.directions2;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brimenex.mctstracker.R;

import java.util.List;

public class SuggestionAdapter extends BaseAdapter {

  /**
   * 0 is list mode, 1 is no results and 2 is searching. Any other value acts like 0.
   */
  private int state;
  private final LayoutInflater inflater;
  private List<AddressSuggestion> suggestions;

  public SuggestionAdapter(Context context) {
    state = 0;
    suggestions = null;
    inflater = LayoutInflater.from(context);
  }

  public AddressSuggestion getSuggestion(int position) {
    // Without a list, or with a position past its end, this returns null instead of throwing.
    return suggestions != null && position < suggestions.size() ? suggestions.get(position) : null;
  }

  public void showSearching() {
    suggestions = null;
    state = 2;
    notifyDataSetChanged();
  }

  public void showNoResults() {
    suggestions = null;
    state = 1;
    notifyDataSetChanged();
  }

  public void setSuggestions(List<AddressSuggestion> list) {
    suggestions = list;
    state = 0;
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    // A status mode always shows exactly one row. List mode shows one row per suggestion, or none
    // when there is no list.
    return state == 1 || state == 2 ? 1
        : (suggestions != null ? suggestions.size() : 0);
  }

  @Override
  public Object getItem(int position) {
    return null;
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View viewHere = convertView;
    ViewHolder holder = null;
    if (viewHere == null) {
      viewHere = inflater.inflate(R.layout.cell_place_suggestion, parent, false);
      holder = new ViewHolder(viewHere);
      // The holder is stored in the tag so recycled rows skip the findViewById lookups.
      viewHere.setTag(holder);
    }
    else {
      holder = (ViewHolder)viewHere.getTag();
    }

    if (state == 1 || state == 2) {
      holder.showState(state);
    } else {
      // Reached only when getCount returned the list's size, so suggestions is non-null here.
      holder.bind(suggestions.get(position));
    }
    return viewHere;
  }

  public boolean isShowingSuggestions() {
    return this.state == 0;
  }

  private static class ViewHolder {
    private final TextView titleView;
    private final TextView subtitleView;
    private final ProgressBar progressSpinner;


    ViewHolder(View boundView) {
      titleView = (TextView) boundView.findViewById(R.id.text1);
      subtitleView = (TextView) boundView.findViewById(R.id.text2);
      progressSpinner = (ProgressBar) boundView.findViewById(R.id.progress_spinner);
    }

    private void showNoResultsState() {
      titleView.setTextColor(Color.RED);
      titleView.setText("No results found");
      // The subtitle is blanked so a recycled row does not keep an old address line.
      subtitleView.setText("");
      this.hideSpinner();
    }

    private void showSearchingState() {
      titleView.setTextColor(Color.BLACK);
      titleView.setText("Searching...");
      subtitleView.setText("");
      this.showSpinner();
    }

    private void showSpinner() {
      progressSpinner.setVisibility(View.VISIBLE);
      progressSpinner.animate();
    }

    private void hideSpinner() {
      progressSpinner.setVisibility(View.GONE);
      progressSpinner.clearAnimation();
    }

    void showState(int state) {
      switch(state) {
        case 1: this.showNoResultsState(); break;
        case 2: this.showSearchingState(); break;
        // An unknown state leaves the row as it was.
        default:
          break;
      }
    }

    void bind(AddressSuggestion suggestion) {
      // The color is set on every bind because status rows turn the title red or black.
      int textColor = SuggestionColors.colorFor(suggestion);
      titleView.setTextColor(textColor);
      titleView.setText(suggestion.title);
      subtitleView.setText(suggestion.subtitle);
      this.hideSpinner();
    }
  }
}
