/*
 * Connects a ListView to a SuggestionAdapter and reports taps on real suggestions to a selection
 * listener. Local and remote results treat an empty list differently: an empty local list shows
 * "Searching...", while an empty remote list shows "No results found". After detach, visibility
 * changes and taps are ignored, but the adapter methods still update the list.
 */
package com.brimenex.mctstracker.directions2;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

public class SuggestionListController implements AdapterView.OnItemClickListener
{
  private SuggestionAdapter adapter;
  private ListView listView;

  private SuggestionSelectionListener listener;

  public SuggestionListController(ListView listView, Context context) {
    this.listView = listView;
    this.adapter = new SuggestionAdapter(context);
    this.listView.setAdapter(adapter);
    this.listView.setOnItemClickListener(this);
  }

  public void detach() {
    if(this.listView != null) {
      this.listView.setOnItemClickListener(null);
    }

    // The adapter stays set on the list; only the click hook and the references are dropped.
    this.listView = null;
    this.listener = null;
  }

  public void showSuggestions(List<AddressSuggestion> suggestions) {
    if (suggestions == null || suggestions.size() == 0) {
      adapter.showSearching();
    }
    else {
      adapter.setSuggestions(suggestions);
    }
  }

  public void setVisible(boolean visible) {
    if(this.listView == null) {
      return;
    }
    this.listView.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  public void showRemoteSuggestions(List<AddressSuggestion> suggestions) {
    if (suggestions == null || suggestions.size() == 0) {
      adapter.showNoResults();
    }
    else {
      adapter.setSuggestions(suggestions);
    }
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    if(this.listener == null) {
      return;
    }
    // A tap on the single status row is ignored because no suggestion stands behind it.
    if(this.adapter.isShowingSuggestions()) {
      AddressSuggestion suggestion = this.adapter.getSuggestion(position);
      listener.selectedSuggestion(suggestion);
    }
  }

  public void setSuggestions(List<AddressSuggestion> suggestions) {
    // Unlike the show methods, this passes null or empty input straight through, which gives an
    // empty list in list mode.
    adapter.setSuggestions(suggestions);
  }

  public void setListener(SuggestionSelectionListener listener) {
    this.listener = listener;
  }

  public void clearSuggestions() {
    adapter.showSearching();
  }
}
