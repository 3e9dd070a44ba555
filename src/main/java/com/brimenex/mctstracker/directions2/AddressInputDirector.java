/*
 * Builds and owns the autocomplete objects for a two-field route form: a repository over a remote
 * searcher and storage, the suggestion list controller, a debounce timer and the root
 * AddressInputController. Two anonymous AddressEditController subclasses bind the start and end
 * fields to the shared RoutePlan, reading the plan's value when asked for a suggestion, writing a
 * shown suggestion back, and telling the delegate after both. Location updates reach both the
 * remote searcher and the current-location suggestion, and controller errors are forwarded to the
 * delegate. onDestroy drops the delegate and tears down what it built.
 */
package com.brimenex.mctstracker.directions2;

import android.app.Activity;
import android.location.Location;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.brimenex.mctstracker.R;

public class AddressInputDirector implements AddressInputController.PlaceErrorListener {

    /**
     * The plan shared with the fragment; the start field reads and writes its start, the end field
     * its end.
     */
    private final RoutePlan mAddressState;

    private AddressInputController mController;
    private AddressSuggestionRepo mRepo;
    private SuggestionListController mListController;
    private AddressSearcher mRemoteRepo;
    /**
     * Set to null in onDestroy; every callback checks it first, so events arriving after teardown
     * reach nobody.
     */
    private DirectorDelegate mDelegate;
    /**
     * The repository's current-location suggestion; it seeds the start field, and
     * onLocationChanged updates its coordinates.
     */
    private AddressSuggestion mLocationSuggestion;

    public interface DirectorDelegate {
        void addressStateChange();
        void hideKeyboard();
        void onPlaceSuggestionError();
    }

    public AddressInputDirector(RoutePlan addressState,
                                DirectorDelegate delegate) {
        mAddressState = addressState;
        mDelegate = delegate;
    }

    private void createAndSetUpTextControllers(View rootView) {
        EditText text = (EditText) rootView.findViewById(R.id.input0);
        AddressEditController controller = new AddressEditController(text) {
            @Override
            AddressSuggestion getSuggestion() {
                // The delegate is told after each take as well as after each set, so the route
                // button and map follow every change to the plan.
                AddressSuggestion suggestion = mAddressState.takeStart();
                if (mDelegate != null) {
                    mDelegate.addressStateChange();
                }
                return suggestion;
            }
            @Override
            void onClearRequested() {
                if (mDelegate != null) {
                    mDelegate.hideKeyboard();
                }
            }
            @Override
            void displaySuggestion(AddressSuggestion suggestion) {
                mAddressState.setStart(suggestion);
                if (mDelegate != null) {
                    mDelegate.addressStateChange();
                }
            }
        };
        // Only the start field is seeded with the current-location suggestion; the end field
        // starts without one.
        controller.setSuggestion(mLocationSuggestion);
        mController.addTextController(controller);

        text = (EditText) rootView.findViewById(R.id.input1);
        controller = new AddressEditController(text) {
            @Override
            AddressSuggestion getSuggestion() {
                AddressSuggestion suggestion = mAddressState.takeEnd();
                if (mDelegate != null) {
                    mDelegate.addressStateChange();
                }
                return suggestion;
            }
            @Override
            void onClearRequested() {
                if (mDelegate != null) {
                    mDelegate.hideKeyboard();
                }
            }
            @Override
            void displaySuggestion(AddressSuggestion suggestion) {
                mAddressState.setEnd(suggestion);
                if (mDelegate != null) {
                    mDelegate.addressStateChange();
                }
            }
        };
        mController.addTextController(controller);
    }

    private void createListController(View rootView, Activity context) {
        ListView list = (ListView) rootView.findViewById(R.id.suggestionList);
        mListController = new SuggestionListController(list, context);
    }

    private void createRepos(Activity context) {
        AddressSuggestionRepoStorage storage = new AddressSuggestionRepoStorage(context);
        // The same searcher is kept separately so location updates and close() can reach it
        // directly.
        mRemoteRepo = new AddressSearcher(context);
        mRepo = new AddressSuggestionRepo(mRemoteRepo, storage);
    }

    private void createRootController(Activity context) {
        DebounceTimer timer = new DebounceTimer(context);
        mController = new AddressInputController(mRepo, mListController, timer, this);
    }

    /* ---------------------------- public interface ---------------------- */

    public void onCreateView(View rootView, Activity context) {
        // The order matters: the root controller needs the repo and list controller, the location
        // suggestion needs the repo, and the text controllers need both the root controller and
        // the location suggestion.
        createRepos(context);
        createListController(rootView, context);
        createRootController(context);
        createLocationSuggestion();
        createAndSetUpTextControllers(rootView);
    }

    public void onDestroy() {
        // The delegate is dropped first so callbacks set off during teardown never reach the
        // fragment.
        mDelegate = null;
        if (mController != null) {
            mController.destroy();
        }
        if (mRemoteRepo != null) {
            mRemoteRepo.close();
        }
        if (mRepo != null) {
            mRepo.destroy();
        }
        if (mListController != null) {
            mListController.detach();
        }
    }

    public void onLocationChanged(Location location) {
        // Both fields used here are created in onCreateView, so that must have run before
        // locations arrive.
        mRemoteRepo.updateLocation(location);
        mLocationSuggestion.setLocation(location);
    }

    /* -------------------------------------- PlaceErrorListener ------------ */

    @Override
    public void onPlaceSuggestionError() {
        if (mDelegate != null) {
            mDelegate.onPlaceSuggestionError();
        }
    }

    private void createLocationSuggestion() {
        mLocationSuggestion = mRepo.checkOutCurrentLocation();
    }

}
