package com.brimenex.mctstracker.directions2;

import com.google.android.gms.maps.model.LatLng;

/**
 * <p>Description:  Token pairing a selected suggestion with the repository callback it belongs to. </p>
 */
public final class SelectedSuggestion implements AddressSearcher.SearchToken {
  /**
   * Both fields are final, so a token always refers to the pair it was built with.
   */
  public final AddressSuggestionRepo.SuggestionCallback callback;
  public final AddressSuggestion suggestion;

  /**
   * Token that manages suggestion selection.
   *
   * @param callback   The repository callback associated with the selected suggestion.
   * @param suggestion The selected suggestion
   */
  public SelectedSuggestion(AddressSuggestionRepo.SuggestionCallback callback, AddressSuggestion suggestion) {
    this.callback = callback;
    this.suggestion = suggestion;
  }

  @Override
  public void onLocationFound(LatLng location) {
    if (location != null) {
      suggestion.setLocation(location.latitude, location.longitude);
    }
    callback.onSuggestionResolved(location != null ? suggestion : null);
  }
}
