/*
 * Makes a button open a time picker and writes the chosen time and arrive-by flag into a shared
 * RoutePlan. attachTouchListener must be called to hook up the button. After that, touches swap
 * its background between the selected and normal shapes, and lifting the finger opens the picker
 * seeded with the plan's current values. The picker reports back through onDateTimeChosen, which
 * updates the plan and the button's label. The button and the fragment are held weakly, so events
 * after either is gone do nothing.
 */
package com.brimenex.mctstracker.directions2;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brimenex.mctstracker.R;

import app.datetime.TimePickedListener;
import app.datetime.TimePickerDialog;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import tracker.ui.FragmentUtils;

public final class TimeButtonBinder implements TimePickedListener
{
  /**
   * Shared with the caller; this binder writes the chosen time and flag into it.
   */
  private final RoutePlan state;
  private final WeakReference<Fragment> fragmentRef;
  private final WeakReference<Button> buttonRef;

  @Override
  public void onDateTimeChosen(String displayText, Calendar date, int arriveBy) {
    Button button = buttonRef.get();
    if (button == null) {
      return;
    }
    // A null date leaves both the plan and the label unchanged.
    if (date == null) {
      return;
    }

    state.setDepartureTime(date);
    // The picker reports arrive-by as an int, and only 1 counts as true.
    state.setArriveBy(1 == arriveBy);

    // Padding is captured before the text change and applied again after it, keeping the button's
    // insets as they were.
    int pT = button.getPaddingTop();
    int pB = button.getPaddingBottom();
    int pL = button.getPaddingLeft();
    int pR = button.getPaddingRight();

    button.setText(displayText != null ? displayText : "");

    button.setPadding(pL, pT, pR, pB);
  }

  public TimeButtonBinder(final Button button, final Fragment fragment, final RoutePlan state) {
    this.fragmentRef = new WeakReference<>(fragment);
    this.state = state;
    this.buttonRef = new WeakReference<>(button);
  }

  private static final boolean onTouch(final TimeButtonBinder binder, final View view, final MotionEvent event) {
    Fragment fragment = binder.fragmentRef.get();
    if(fragment == null)
      return false;

    // An inactive fragment gets no picker and no background change.
    if(!FragmentUtils.isFragmentActive(fragment))
      return false;

    FragmentActivity activity = fragment.getActivity();
    if(activity == null)
      return false;


    // Padding is read before each background swap and restored after it, because setting a new
    // background drawable can change a view's padding.
    int pL = view.getPaddingLeft();
    int pR = view.getPaddingRight();
    int pT = view.getPaddingTop();
    int pB = view.getPaddingBottom();
    int action = event.getAction();
    switch(action) {
      case MotionEvent.ACTION_HOVER_ENTER:
        view.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.button_route_selected_shape));
        view.setPadding(pL, pT, pR, pB);
        break;
      case MotionEvent.ACTION_DOWN:
        view.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.button_route_selected_shape));
        view.setPadding(pL, pT, pR, pB);
        break;
      case MotionEvent.ACTION_UP:
        view.performClick();
        // show time picker
        TimePickerDialog dialog = TimePickerDialog.newInstance(fragment, binder, binder.state.getDepartureTime(), binder.state.isArriveBy());
        dialog.show(activity.getSupportFragmentManager(), null);

        view.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.button_route_shape));
        view.setPadding(pL, pT, pR, pB);
        break;
      case MotionEvent.ACTION_HOVER_EXIT:
        view.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.button_route_shape));
        view.setPadding(pL, pT, pR, pB);
        break;
      default:
        break;

    }
    // Returning false lets the button's own touch handling run after this one.
    return false;
  }

  public final boolean attachTouchListener() {
    Button button = buttonRef.get();
    if (button == null) {
      return false;
    }
    // The lambda holds this binder strongly, so the button keeps the binder alive for as long as
    // the listener is set.
    button.setOnTouchListener((view, event) -> onTouch(this, view, event));
    return true;
  }
}
