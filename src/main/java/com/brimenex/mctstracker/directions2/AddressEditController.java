package com.brimenex.mctstracker.directions2;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

/**
 * Controller that connects an address edit text to an AddressEditListener. abstract methods are
 * used to perform actions that need extra information found in the children of this class.
 */
abstract public class AddressEditController
    implements View.OnKeyListener, View.OnFocusChangeListener, TextWatcher {

  /**
   * The most recently entered text; used to prevent reporting the same text twice.
   */
  private CharSequence lastText;

  /**
   * true if the edit text has focus.
   */
  private boolean hasFocus;

  /**
   * Flag to prevent reporting a text change when the text is set internally.
   */
  private boolean suppressNextChange;

  private EditText editText;

  public AddressEditListener listener;

  /**
   * constructor for any child classes.
   *
   * @param editText the edit text that this controller is controlling.
   */
  AddressEditController(EditText editText) {
    // The edit text must be assigned before setListening, which attaches this controller to it.
    this.editText = editText;
    setListening(true);
  }

  /**
   * Drop the focus if it is active.
   */
  private void finishEditing() {
    // Nothing to drop when the field is not focused; this also keeps onClearRequested from firing
    // when the field is not being edited.
    if (!hasFocus) {
      return;
    }
    // let the child react, then drop the focus.
    onClearRequested();
    editText.clearFocus();
  }

  abstract void displaySuggestion(AddressSuggestion suggestion);

  abstract void onClearRequested();

  abstract AddressSuggestion getSuggestion();

  /**
   * Set whether this controller listens to its edit text.
   *
   * @param listening true to attach the listeners to the view. false removes the key, focus and
   *                  text listeners and drops the listener of this controller.
   */
  private void setListening(boolean listening) {
    // set both listeners to the listening view.
    editText.setOnKeyListener(listening ? this : null);
    // The focus and key listeners and the text watcher are all detached on false.
    editText.setOnFocusChangeListener(listening ? this : null);
    if (listening) {
      editText.addTextChangedListener(this);
    } else {
      editText.removeTextChangedListener(this);
    }

    // if not listening, remove the handler so this controller can be disposed of.
    if (!listening) {
      // Dropping the listener makes onKey ignore keys and onTextChanged skip reports afterwards.
      listener = null;
    }
  }

  /**
   * show a suggestion in the edit field: its title if the suggestion is not null; if the suggestion
   * is null, the text will be blank.
   *
   * @param suggestion the suggestion to show to the user
   */
  private void showSuggestion(AddressSuggestion suggestion) {
    int color = Color.BLACK;
    String title = "";

    // get a color for the suggestion (or black if there is no suggestion).
    if (suggestion != null) {
      color = SuggestionColors.colorFor(suggestion);
      String suggestionTitle = suggestion.title;

      // set the text title to the suggestion's title
      if (suggestionTitle != null) {
        title = suggestionTitle;
      }
    }

    // suppress the text change notification, set the color and text, and update the last text.
    suppressNextChange = true;
    editText.setTextColor(color);
    editText.setText(title);
    // Recording the shown title as the last text means the same text typed back is not reported as
    // a change.
    lastText = title;
  }

  /**
   * commit is fired when enter was hit in the text field: searches for the current text and drops
   * the focus.
   */
  public void commit() {
    // search for the current text.
    searchCurrentText();
    // Search runs before the focus is dropped, so the listener sees the text as typed.
    finishEditing();
  }

  /**
   * Perform a search using the current string in the edit text field associated with this controller.
   */
  public void searchCurrentText() {
    String text = editText.getText()
        .toString();
    // No null check here: calling this with no listener bound throws.
    listener.searchForText(text);
  }

  /**
   * lock in a suggestion: hands it to the child, shows it in the text field and drops the focus.
   *
   * @param suggestion the suggestion to set the controller to.
   */
  public void setSuggestion(AddressSuggestion suggestion) {
    // The child records the suggestion first, then the field shows it; the field is cleared when
    // the suggestion is null.
    displaySuggestion(suggestion);
    showSuggestion(suggestion);
    finishEditing();
  }

  /**
   * Tracks the focus of the text field and tells the listener when editing starts.
   *
   * @param v          The view that the event fired from.
   * @param hasFocus   true if the edit text field has focus, otherwise false.
   */
  @Override
  public void onFocusChange(View v, boolean hasFocus) {
    // focus lost: just record it.
    if (!hasFocus) {
      this.hasFocus = false;
      return;
    }

    // clear the shown suggestion while editing.
    showSuggestion(null);

    // tell the listener that editing started, along with the current suggestion.
    if (listener != null) {
      listener.didStartEditing(getSuggestion(), this);
    }

    // if no listener is bound, clear the suggestion in the child.
    else {
      displaySuggestion(null);
    }

    // Set last, so the listener callback above still sees the field as not focused.
    this.hasFocus = true;
  }

  /**
   * The pressed key detector.
   *
   * @param v       the view that generated the key event.
   * @param keyCode the code of the pressed key; this method is only interested in enter.
   * @param event   the complete description of the key event; only key-up events are handled.
   * @return true if the event is consumed, false if it continues to travel through the event listening system.
   */
  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event) {
    if (listener == null) {
      return false;
    }
    // Only the key-up of enter commits; the key-down falls through, so one press commits once.
    if (KeyEvent.ACTION_UP != event.getAction() || KeyEvent.KEYCODE_ENTER != keyCode) {
      return false;
    }
    commit();
    return true;
  }

  /**
   * Receives callbacks whenever the text is changed and tells the listener about new text.
   *
   * @param s      the current text.
   * @param start  ignored
   * @param before ignored
   * @param count  ignored
   */
  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    // skip one change that was made internally.
    if (suppressNextChange) {
      // Consumes exactly one change; a second internal setText without resetting the flag would be
      // reported.
      suppressNextChange = false;
      return;
    }

    // no text means that there is nothing to do here.
    if (null == s) {
      return;
    }

    // don't bother if there is no set listener, or the text hasn't actually changed.
    if (listener != null && !TextUtils.equals(s, lastText)) {

      // inform the event listener of the change.
      listener.textDidChange(s.toString());

      // remember a copy of the text, since the edit text keeps changing the same buffer.
      lastText = s.toString();
    }
  }

  /**
   * Detach the controller from its view. this is usually the last thing performed before disposal.
   */
  public void detach() {
    setListening(false);
  }

    /* unused methods of TextWatcher interface */

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void afterTextChanged(Editable s) {
  }
}
