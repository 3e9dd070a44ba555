/*
 * Screen where the user types a stop number. The keyboard's Done or Next action, or the Enter key,
 * calls submitStopNumber. That method shows a dialog for empty or non-numeric input; otherwise it
 * records the stop in stopNumberEvent and starts ArrivalTimes for it. The input is moved over the
 * bus image whenever the layout changes, and its text is cleared on resume.
 */
package tracker.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.TextKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.analytics.ItemClickHandler;
import app.analytics.StopNumberEvent;

import com.brimenex.mctstracker.ArrivalTimes;
import com.brimenex.mctstracker.R;

/**
 * Allows the user to enter a stop number
 **/
public class StopPickerFragment extends Fragment implements ScreenLifecycle, ItemClickHandler {
    public DrawerLayout drawerLayout;
    public ListView stopList;

    /**
     * One event object per fragment, also used by submitStopNumber to record the chosen stop.
     */
    private final StopNumberEvent stopNumberEvent = new StopNumberEvent();

    /**
     * Factory that only stores the drawer and list references on a new fragment; no arguments
     * bundle is set.
     */
    public static StopPickerFragment newInstance(DrawerLayout drawerLayout, ListView stopList) {
        StopPickerFragment fragment = new StopPickerFragment();
        fragment.drawerLayout = drawerLayout;
        fragment.stopList = stopList;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_stop_picker, container, false /* attachToRoot */);
        final EditText stopNumberText = (EditText) rootView.findViewById(R.id.stop_number_text);

        stopNumberText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the action unconsumed, so the editor still applies its
                // default handling after submitting.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    submitStopNumber();
                }

                return false;
            }
        });

        stopNumberText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN submits, and Enter is consumed, so a single Enter press does
                // not also submit on key up or through the editor's Done action.
                if (keyCode == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    submitStopNumber();
                }

                // Any other key returns false, so typing and deleting still reach the EditText.
                return keyCode == KeyEvent.KEYCODE_ENTER;
            }
        });

        // Called whenever the root's layout bounds change, so the input follows the bus image's
        // current height.
        rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                alignStopInput();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getView() != null) {
            final EditText stopNumberText = (EditText) getView().findViewById(R.id.stop_number_text);

            if (stopNumberText != null) {
                // onResume already runs on the UI thread, so runOnUiThread executes the clear at
                // once; a number typed before leaving is gone on return.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Removes the text together with the key listener's input state stored on
                        // the Editable.
                        TextKeyListener.clear(stopNumberText.getText());
                    }
                });
            }
        }
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        // Guards against calls that arrive before the view exists or after the fragment is
        // detached.
        if (isAdded() && getView() != null) {
            // Dismiss an opened software keyboard: clear focus from all views and then explicitly
            // hide the keyboard via InputMethodManager.
            if (isVisible) {
                View stopNumberView = getView().findViewById(R.id.stop_number_text);
                if (stopNumberView != null) {
                    stopNumberView.clearFocus();
                    getView().clearFocus();
                    InputMethodManager imm =
                            (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // No flags, so a keyboard the user opened by tapping the input is hidden too.
                    imm.hideSoftInputFromWindow(stopNumberView.getWindowToken(), 0);
                }
            }
        }
    }

    /**
     * Keep the input occurring over the bus graphic.
     */
    public void alignStopInput() {
        final View root = getView();

        if (root == null) {
            return;
        }

        ImageView busImage = (ImageView) root.findViewById(R.id.bus_image);

        if (busImage == null) {
            return;
        }

        EditText stopNumberText = (EditText) root.findViewById(R.id.stop_number_text);

        if (stopNumberText == null) {
            return;
        }

        // Puts the input's top at a fixed fraction of the image height. For a 400-pixel image,
        // setY gets 400 × 0.17493426 ≈ 69.97.
        stopNumberText.setY((float) (busImage.getHeight() * 0.17493426));
    }

    public void submitStopNumber() {
        // The key and editor callbacks can fire while the fragment is detached or its activity is
        // finishing; the check also ensures getActivity below is non-null.
        if (!FragmentUtils.isFragmentActive(this)) {
            return;
        }

        EditText stopNumberTextInput = (EditText) getView().findViewById(R.id.stop_number_text);
        CharSequence editableStopText = stopNumberTextInput.getText();

        // Empty input shows the no-stop dialog and stays on this screen, with nothing tracked.
        if (editableStopText == null || editableStopText.length() == 0) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.noStopInfoHeadline))
                    .setMessage(getResources().getString(R.string.noStopInfoDetail))
                    .setNegativeButton(getString(android.R.string.ok), null)
                    .show();
        } else {
            // retrieve the contents of the edittext and go to the next screen
            int stopNumber;

            try {
                // Trimming lets stray spaces pass: " 1234 " parses to 1234. "12a4", or a value
                // above Integer.MAX_VALUE, throws NumberFormatException and shows the dialog
                // below.
                String stopNumberString = editableStopText.toString().trim();

                stopNumber = Integer.parseInt(stopNumberString);
            } catch (Exception e) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Bad stop number")
                        .setMessage("It looks like you enetered some text in the stop number input - " +
                                "please only enter digits for the stop number!")
                        .setNegativeButton(getString(android.R.string.ok), null)
                        .show();
                // Returning keeps the user on this screen with the typed text intact for
                // correction.
                return;
            }

            // The intent is built first, then the selection is recorded, then navigation starts,
            // so the event is recorded even if startActivity throws.
            Intent nextIntent = ArrivalTimes.newIntent(getActivity(), stopNumber);

            stopNumberEvent.trackStopSelected(stopNumber);

            startActivity(nextIntent);
        }
    }

    @Override
    public void viewDidAppear() {
        // Screen-shown and screen-hidden events go to the same stopNumberEvent instance.
        stopNumberEvent.start();
    }

    @Override
    public void viewWillDisappear() {
        stopNumberEvent.stop();
    }
}
