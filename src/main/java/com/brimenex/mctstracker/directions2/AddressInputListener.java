/*
 * Passes remote address search results straight to the input controller, unchanged, so the
 * controller can show them.
 */
package com.brimenex.mctstracker.directions2;

import java.util.List;

public final class AddressInputListener implements SearchCallback
{
  public final AddressInputController controller;

  public AddressInputListener(AddressInputController controller) {
    this.controller = controller;
  }

  @Override
  public void onSuggestionsFound(List<AddressSuggestion> suggestions) {
    controller.postRemoteResults(suggestions);
  }

}
