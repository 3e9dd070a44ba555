/*
 * Keeps one ordered cache of address suggestions, newest first, that merges stored entries, remote
 * search results and a built-in current-location entry. Checking a suggestion out marks it as in
 * use and hides it from the available list, and checking it in shows it again. The available list
 * is a filter over the full list that is rebuilt only when needed; every change to membership or
 * check-out state clears it. Remote text searches and coordinate lookups go through the
 * AddressSearcher, and persistence goes through an optional storage object that is skipped when
 * null.
 */
package com.brimenex.mctstracker.directions2;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AddressSuggestionRepo {

  public interface SuggestionCallback {

    void onSuggestionResolved(AddressSuggestion suggestion);
  }
  /**
   * Full list, newest first. Entries go in only through addSuggestionIfNeeded, which removes any
   * equal entry first, so each suggestion appears once.
   */
  private final List<AddressSuggestion> mAllSuggestions;
  /**
   * Holds the entries that are not checked out, in full-list order. Null means stale;
   * getAvailableOptions rebuilds it on the next read.
   */
  private List<AddressSuggestion> mAvailableSuggestions;
  private final AddressSearcher mRemoteRepo;
  private final AddressSuggestionRepoStorage mRepoStorage;
  private final AddressSuggestion mCurrentLocationSuggestion;

  /**
   * Entries already present are moved to the front; the list is walked from its end, so its first
   * element ends up first.
   */
  private void addAnyNewSuggestions(List<AddressSuggestion> list) {
    for (int i = list.size() - 1; i >= 0; i--) {
      addSuggestionIfNeeded(list.get(i));
    }
  }

  /**
   * Add a suggestion to the front of the list.
   *
   * @param suggestion The suggestion to add.
   * @return true if the suggestion is new; false if it is not.
   */
  private boolean addSuggestionIfNeeded(AddressSuggestion suggestion) {
    // remove compares with equals and drops the first match, so together with the insert at index
    // 0 this moves an entry to the front. For example, [A,B,C] with B gives [B,A,C] and returns
    // false.
    boolean didRemove = mAllSuggestions.remove(suggestion);
    mAllSuggestions.add(0, suggestion);
    return !didRemove;
  }

  public AddressSuggestionRepo(AddressSearcher remoteRepo) {
    this(remoteRepo, null);
  }

  public AddressSuggestionRepo(AddressSearcher remoteRepository, AddressSuggestionRepoStorage storage) {
    mRemoteRepo = remoteRepository;
    mAllSuggestions = new ArrayList<>();
    mRepoStorage = storage;
    mCurrentLocationSuggestion = AddressSuggestion.getLocationSuggestion();
    // The current-location entry is added before stored entries load, so a stored copy equal to it
    // replaces it and takes its stored place.
    mAllSuggestions.add(mCurrentLocationSuggestion);
    loadSuggestions();
  }

  public void checkInSuggestion(AddressSuggestion suggestion) {
    if (suggestion == null) {
      return;
    }
    suggestion.checkIn();
    addSuggestionIfNeeded(suggestion); // ensure that this suggestion is added
    // A checked-in entry becomes available again, so the cached filter has to be rebuilt. Check-in
    // does not save.
    invalidateAvailableOptions();
  }

  public AddressSuggestion checkOutCurrentLocation() {
    this.checkOutSuggestion(mCurrentLocationSuggestion);
    return mCurrentLocationSuggestion;
  }

  public void checkOutSuggestion(AddressSuggestion suggestion) {
    if (suggestion == null) {
      return;
    }
    suggestion.checkOut();

    // Only a brand-new entry triggers a save. Moving an existing entry to the front is not
    // persisted here.
    if (addSuggestionIfNeeded(suggestion)) {
      this.saveSuggestions();
    }
    invalidateAvailableOptions();
  }

  private static void onLocationResolved(SuggestionCallback callback, AddressSuggestion suggestion, LatLng location) {
    if (location == null) {
      callback.onSuggestionResolved(null);
      return;
    }

    suggestion.setLocation(location.latitude, location.longitude);
    callback.onSuggestionResolved(suggestion);
  }

  public void ensureSuggestionIsComplete(final AddressSuggestion suggestion, final SuggestionCallback callback) {
    if (suggestion == null) {
      callback.onSuggestionResolved(null);
      return;
    }
    if (suggestion.hasLocation()) {
      callback.onSuggestionResolved(suggestion);
      return;
    }

    if (suggestion.cannotFetchCoords()) {
      callback.onSuggestionResolved(null);
      return;
    }

    // The callback runs when the searcher answers. A null location resolves to null; otherwise the
    // coordinates are set on this same suggestion object, which is then passed on.
    mRemoteRepo.select(suggestion, location -> onLocationResolved(callback, suggestion, location));
  }

  public void destroy() {
  }

  public void cancelRemoteRequest() {
    mRemoteRepo.stop();
  }

  public List<AddressSuggestion> getCachedSuggestionsForText(final String text) {
    // Lowercases the text and splits it on single spaces, then keeps the suggestions whose
    // nameContainsAll accepts every part. For example, "Main St" gives ["main","st"].
    String[] searchParts = text.toLowerCase().split(" ");
    List<AddressSuggestion> available = getAvailableOptions();
    List<AddressSuggestion> filtered = new ArrayList<>();
    for (AddressSuggestion suggestion : available) {
      if (suggestion.nameContainsAll(searchParts)) {
        filtered.add(suggestion);
      }
    }
    return filtered;
  }

  public List<AddressSuggestion> getAllCachedSuggestions() {
    // Returns the cached list object itself, not a copy.
    return getAvailableOptions();
  }

  private List<AddressSuggestion> getAvailableOptions() {
    if (mAvailableSuggestions == null) {
      mAvailableSuggestions = new ArrayList<>();
      for (AddressSuggestion suggestion : mAllSuggestions) {
        if (!suggestion.isCheckedOut()) {
          mAvailableSuggestions.add(suggestion);
        }
      }
    }
    return mAvailableSuggestions;
  }

  public void getRemoteSuggestionsForText(String text, SearchCallback callback) {
    mRemoteRepo.search(text, callback);
  }

  private void invalidateAvailableOptions() {
    mAvailableSuggestions = null;
  }

  public void loadSuggestions() {
    if (mRepoStorage == null) {
      return;
    }
    // The read is asynchronous, so stored entries merge in after the constructor returns. The
    // callback arrives on the UI thread.
    mRepoStorage.read(new AddressSuggestionRepoStorage.ReadCallback() {
      @Override
      public void onSuggestionsRead(List<AddressSuggestion> suggestions) {
        if (suggestions == null) {
          return;
        }
        // Walking the list in reverse leaves the first stored entry at the front, ahead of
        // anything added before the read finished.
        addAnyNewSuggestions(suggestions);
        invalidateAvailableOptions();
      }
    });
  }



  public void saveSuggestions() {

    if (mRepoStorage == null) {
      return;
    }
    List<AddressSuggestion> toStore = new LinkedList<>();
    // Walks the list in newest-first order, so the storage's write cap keeps the most recent
    // entries.
    for (AddressSuggestion suggestion : mAllSuggestions) {
      if (suggestion.shouldWriteToStorage()) {
        toStore.add(suggestion);
      }
    }
    mRepoStorage.write(toStore);
  }
}
