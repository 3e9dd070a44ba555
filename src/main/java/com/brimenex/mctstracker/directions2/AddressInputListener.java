package com.brimenex.mctstracker.directions2;

/**
 * Forwards search results to the given input controller.
 */
public final class AddressInputListener implements SearchCallback
{
  public final AddressInputController controller;

  public AddressInputListener(AddressInputController controller) {
    this.controller = controller;
  }

}
