/*
 * Runs address autocomplete by tying text fields, a suggestion list, a cache-and-remote repository
 * and a debounce timer together. When a field starts editing it becomes the current input and the
 * list shows every cached suggestion. Each text change filters the cache and passes the match
 * count to the timer, whose firing asks the current field to search, which leads back into
 * searchForText and a remote query. A chosen suggestion is checked out and completed by the
 * repository; on the main thread it is then written into the current field, or that field is
 * cleared and the error listener is told.
 */
package com.brimenex.mctstracker.directions2;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

import tracker.ui.StringUtils;

public class AddressInputController implements AddressEditListener, SuggestionSelectionListener, DebounceTimer.TimerListener {

    /**
     * Repository callbacks are posted through this handler, so list and field updates run on the
     * main looper's thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Held weakly so this controller does not keep the listener alive; each use reads get() and
     * checks it for null.
     */
    private final WeakReference<PlaceErrorListener> mDelegateRef;
    private final AddressSuggestionRepo mSuggestionRepo;
    private final SuggestionListController mListController;
    private final List<AddressEditController> mTextControllers;
    private final DebounceTimer mTimer;

    /**
     * The field being edited. didStartEditing sets it and setCompleteSuggestion and destroy clear
     * it; timer searches and completed suggestions go to it.
     */
    private AddressEditController mCurrentTextInput;

    AddressInputController(AddressSuggestionRepo repo, SuggestionListController listController,
                           DebounceTimer debounceTimer, PlaceErrorListener delegate) {
        mSuggestionRepo = repo;
        mTextControllers = new LinkedList<>();
        mListController = listController;
        mDelegateRef = new WeakReference<>(delegate);
        mTimer = debounceTimer;
        // Registering as both timer and list listener means debounce firings and list picks both
        // come back to this instance.
        mTimer.setListener(this);
        listController.setListener(this);
    }

    public void addTextController(AddressEditController addressEditController) {
        // A controller that is already registered is skipped, so adding it twice neither
        // duplicates it nor reassigns its listener.
        if (!mTextControllers.contains(addressEditController)) {
            mTextControllers.add(addressEditController);
            addressEditController.listener = this;
        }
    }

    public void destroy() {
        // Clearing the current input first means a completion or timer callback still queued
        // afterwards finds null and does nothing.
        mCurrentTextInput = null;
        for (AddressEditController controller : mTextControllers) {
            if (controller != null) {
                controller.detach();
            }
        }
        mTextControllers.clear();
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    private void displayAllCachedSuggestions() {
        List<AddressSuggestion> all = mSuggestionRepo.getAllCachedSuggestions();
        mListController.setSuggestions(all);
    }

    /**
     * Runs from a main-thread post. It hides the list, fills the field, then ends the edit so
     * later timer firings search nothing.
     */
    private void setCompleteSuggestion(AddressSuggestion suggestion) {
        setListVisible(false);
        if (mCurrentTextInput != null) {
            mCurrentTextInput.setSuggestion(suggestion);
            mCurrentTextInput = null;
        }
    }

    /**
     * Like setCompleteSuggestion, it clears only a field still under edit when the post runs.
     */
    private void setCompleteSuggestionsNull() {
        setListVisible(false);
        if (mCurrentTextInput != null) {
            mCurrentTextInput.setSuggestion(null);
        }
        if (mDelegateRef.get() != null) {
            mDelegateRef.get().onPlaceSuggestionError();
        }
    }

    private void setSuggestion(AddressSuggestion suggestion) {
        mListController.clearSuggestions();
        // The repository fills in the suggestion and calls back with null when it cannot; each
        // outcome is posted to the main thread before touching views.
        mSuggestionRepo.ensureSuggestionIsComplete(suggestion, (complete) -> {
            if (complete == null) {
                mMainHandler.post(this::setCompleteSuggestionsNull);
            } else {
                mMainHandler.post(() -> setCompleteSuggestion(complete));
            }
        });
    }

    /* ---------- AddressEditListener ---------- */

    @Override
    public void didStartEditing(AddressSuggestion suggestionOrNull, AddressEditController controller) {
        // The field's previous suggestion, possibly null, is checked back into the repository
        // before the full cached list is shown.
        mCurrentTextInput = controller;
        mSuggestionRepo.checkInSuggestion(suggestionOrNull);
        displayAllCachedSuggestions();
        setListVisible(true);
    }

    @Override
    public void searchForText(String text) {
        // Cancelling first stops a pending debounce from starting a second search for the same
        // text.
        mTimer.cancel();
        // Empty text skips the remote query and sends null through the same completion path as a
        // list selection.
        if (StringUtils.isEmpty(text)) {
            setSuggestion(null);
        } else {
            mListController.clearSuggestions();
            mSuggestionRepo.getRemoteSuggestionsForText(text, this::postRemoteResults);
        }
    }

    @Override
    public void selectedSuggestion(AddressSuggestion suggestion) {
        mSuggestionRepo.checkOutSuggestion(suggestion);
        setSuggestion(suggestion);
    }

    @Override
    public void textDidChange(String text) {
        // Clearing the text cancels any pending search and restores the full cached list, as when
        // editing starts.
        if (StringUtils.isEmpty(text)) {
            mTimer.cancel();
            displayAllCachedSuggestions();
        } else {
            List<AddressSuggestion> cacheResults = mSuggestionRepo.getCachedSuggestionsForText(text);
            // A null cache result counts as zero matches; for example, three cached hits for "ma"
            // pass 3 to the timer and show those three.
            int count = cacheResults == null ? 0 : cacheResults.size();
            mTimer.onCachedMatchCount(count);
            mListController.showSuggestions(cacheResults);
        }
    }

    /* ---------- TimerListener ---------- */

    @Override
    public void timerFired() {
        // The timer can fire after the edit has ended or the controller was destroyed, so a
        // missing field is ignored.
        if (mCurrentTextInput != null) {
            mCurrentTextInput.searchCurrentText();
        }
    }

    /* ---------- results ---------- */

    private void showRemoteResults(List<AddressSuggestion> results) {
        mListController.showRemoteSuggestions(results);
    }

    // Hands remote results over to the main thread
    void postRemoteResults(List<AddressSuggestion> results) {
        mMainHandler.post(() -> showRemoteResults(results));
    }

    private void setListVisible(boolean visible) {
        mListController.setVisible(visible);
    }

    /* ---------- PlaceErrorListener ---------- */

    public interface PlaceErrorListener {
        void onPlaceSuggestionError();
    }

}
