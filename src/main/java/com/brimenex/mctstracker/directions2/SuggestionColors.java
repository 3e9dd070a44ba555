/*
 * Picks the text color an address field uses for a suggestion: blue for Location suggestions,
 * black for any other type.
 */
package com.brimenex.mctstracker.directions2;

import android.graphics.Color;

public class SuggestionColors {

  static public int colorFor(AddressSuggestion suggestion) {
    // The suggestion must not be null; showSuggestion only calls this after checking that.
    switch (suggestion.getType()) {
      case Location:
        return Color.BLUE;

      // everything else is black.
      default:
        return Color.BLACK;
    }
  }
}
