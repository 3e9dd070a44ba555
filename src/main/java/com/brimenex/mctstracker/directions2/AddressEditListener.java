package com.brimenex.mctstracker.directions2;

/**
 * <p>Description: listener for the events of an address edit field: when editing begins, when a search is requested and
 * when the text changes. </p>
 */
public interface AddressEditListener {

  /**
   * declares that a user has begun editing the field.
   *
   * @param suggestion the most recently set suggestion
   * @param controller the controller this originated from
   */
  void didStartEditing(AddressSuggestion suggestion, AddressEditController controller);

  /**
   * a search query with the associated string.
   *
   * @param query the search query
   */
  public void searchForText(String query);

  /**
   * informs the listener that the text has changed.
   *
   * @param text the text entered.
   */
  public void textDidChange(String text);
}
