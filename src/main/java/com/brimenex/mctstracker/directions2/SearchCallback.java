package com.brimenex.mctstracker.directions2;

import java.util.List;

/**
 * Callback type passed along with a search.
 */
public interface SearchCallback {

  /**
   * The suggestions found for the searched text; empty when nothing matched, null when the search
   * failed.
   */
  void onSuggestionsFound(List<AddressSuggestion> suggestions);
}
