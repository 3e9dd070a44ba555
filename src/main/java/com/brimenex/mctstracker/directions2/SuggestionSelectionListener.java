package com.brimenex.mctstracker.directions2;

/**
 * Callback for suggestion selection.
 */
public interface SuggestionSelectionListener {

  /**
   * inform the delegate that a specific suggestion has been selected for entry.
   *
   * @param suggestion the specific suggestion selected.
   */
  public void selectedSuggestion(AddressSuggestion suggestion);
}
