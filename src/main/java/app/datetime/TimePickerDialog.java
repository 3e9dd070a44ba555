package app.datetime;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brimenex.mctstracker.R;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Callback dialog with a confirm button and a cancel button.  When pressing the confirm
 * button, a callback is executed.
 * 
 *
 */
public class TimePickerDialog extends DialogFragment {

    /** reference to parent */
    private WeakReference<Fragment> fragment;

    /** button displaying the time */
    private Button timeButton;

    /** button displaying the date */
    private Button dateButton;

    /** callback */
    private WeakReference<TimePickedListener> callback;

    // format of the date shown on the date button
    private SimpleDateFormat dateFormat;
    /**
     * One calendar edited by both child pickers and handed uncopied to the listener on Ok; setDate
     * and setNow may replace it with a new instance.
     */
    private Calendar calendar;
    // time format
    private DateFormat timeFormat;

    // inflater to use to inflate the dialog view
    private LayoutInflater inflater;
    private Locale locale;

    /**
     * Only seeds the spinner; after that, mode holds the choice.
     */
    private boolean arriveBy;
    
    /**
     * Spinner position, written by its listener: 0 is "Depart At", 1 is "Arrive By".
     */
    public int mode = 0;

    /**
     * Refresh labels from the date format
     */
    private void refreshLabels() {
    	// Both labels are formatted from one Date snapshot.
    	final Date time = this.calendar.getTime();
        this.setDateText(time);
        this.setTimeText(time);
    }

    /**
     * The owner fragment must still be referenced, since the spinner adapter uses its activity.
     */
    private void bindViews(final View v) {
    	this.timeButton = (Button) v.findViewById(R.id.time_button);
        this.dateButton = (Button) v.findViewById(R.id.date_button);

        this.timeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // -2 and 3 are the codes showPicker expects.
                showPicker(-2);
            }
        });
        this.dateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showPicker(3);
            }
        });
        // Both buttons must be bound above, since refreshLabels writes to them.
        this.refreshLabels();
        v.findViewById(R.id.now_button).setOnClickListener(new View.OnClickListener() {

        	@Override  
        	public void onClick(View v) {
        		TimePickerDialog.this.setNow();
        	}
        });
        final Spinner dropdown = (Spinner) v.findViewById(R.id.dropdown);
        dropdown.setAdapter(new ArrayAdapter<String>(fragment.get().getActivity(), android.R.layout.simple_list_item_1, new String[] {"Depart At", "Arrive By"}));
        // false turns off the selection animation; index 1 is "Arrive By".
        dropdown.setSelection(arriveBy ? 1 : 0, false);
        dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mode = position;
			}
		});
    }

    /**
     * Creates the dialog for the given owner fragment and listener.
     *
     * @param owner - the fragment showing the dialog
     * @param callback - the listener told about the chosen time
     * @param date - the date to start with, or null for now
     * @param arriveBy - whether "Arrive By" is selected at first
     */
    public static TimePickerDialog newInstance(
			Fragment owner,
			TimePickedListener callback,
			Calendar date,
			boolean arriveBy) {
    	// A null date means now; a given calendar is used directly and later mutated.
    	date = date != null ? date : Calendar.getInstance();
        TimePickerDialog dialog = new TimePickerDialog();
        FragmentActivity activity = owner.getActivity();
        dialog.callback = new WeakReference<TimePickedListener>(callback);
        dialog.fragment = new WeakReference<Fragment>(owner);
        // The inflater and the time format are built from the owner's activity at creation time.
        dialog.inflater = LayoutInflater.from(activity);
        dialog.calendar = date;
        dialog.locale = Locale.getDefault();
        dialog.arriveBy = arriveBy;
        // the date is always this format
        dialog.dateFormat = new SimpleDateFormat("MM/dd/yy", dialog.locale);
        // but the time will pick up the user's preferences
        dialog.timeFormat = android.text.format.DateFormat.getTimeFormat(activity);
        return dialog;
	}
    
    /**
     * Pops open the appropriate date picker dialog
     * 
     * @param type - the type of picker we want: -2 for the time, 3 for the date
     */
    public void showPicker(int type) {
    	// Does nothing once the owner fragment is gone or inactive; types other than -2 and 3 are
    	// ignored.
    	if (this.fragment != null && this.fragment.get() != null && tracker.ui.FragmentUtils.isFragmentActive(this.fragment.get())) {
    		final Fragment f = this.fragment.get();
    		FragmentActivity activity = f.getActivity();
    		switch (type) {
    			case -2:
    				// Children get this dialog as parent and write back through setTime or
    				// setDate.
    				TimePickerFragment.newInstance(this.calendar, activity, this).show(f.getFragmentManager(), null);
    				break;
    			case 3:
    				DatePickerFragment.newInstance(this.calendar, activity, this).show(f.getFragmentManager(), null);
    				break;
    		}
    	}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A copy the system rebuilds, as after a rotation, lacks what newInstance set, so it closes.
        if (this.fragment == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @SuppressLint("InflateParams")
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.get().getActivity());
		builder.setMessage("Select Time");
		// The root is null because the AlertDialog supplies the parent; the lint suppression above
		// covers this.
		final View v = this.inflater.inflate(R.layout.dialog_time_picker, null, false);
		this.bindViews(v);
		builder.setView(v);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	    		@Override
	    		public void onClick(DialogInterface di, int position) {
				// If the listener has been cleared, Ok just closes the dialog.
				if (TimePickerDialog.this.callback != null && TimePickerDialog.this.callback.get() != null) {
			    		// gets the listener out of its weak reference
			    		final TimePickedListener listener = TimePickerDialog.this.callback.get();
			    		// prepare message
			    		final StringBuilder msg = new StringBuilder();
			    		// Any mode other than 0 reads as "Arrive".
			    		if (TimePickerDialog.this.mode == 0) msg.append("Depart ");
			    		else                                 msg.append("Arrive ");
			    		final Date time = TimePickerDialog.this.calendar.getTime();
			    		msg.append(TimePickerDialog.this.dateFormat.format(time));
			    		msg.append(", ");
			    		msg.append(TimePickerDialog.this.timeFormat.format(time));
			    		// notify the listener
			    		listener.onDateTimeChosen(msg.toString(), TimePickerDialog.this.calendar, mode);
					}
				}
		});
		// A null listener makes Cancel only dismiss.
		builder.setNegativeButton("Cancel", null);
		return builder.create();
    }

    /**
     * This is the method called to update the date value from 
     * the {@linkplain DatePickerFragment}. A date before the current
     * one resets the dialog to now.
     * 
     * @param year - the year chosen
     * @param month - the month chosen
     * @param day - the day chosen
     */
    public void setDate(final int year, final int month, final int day) {
    	final Calendar today = Calendar.getInstance();
    	final int cYear = today.get(Calendar.YEAR);
    	final int cMonth = today.get(Calendar.MONTH);
    	final int cDay = today.get(Calendar.DAY_OF_MONTH);
        // Compares (year, month, day) in order against today's date. For example, picking day 14
        // while today is day 15 of the same month resets it.
        if (year < cYear || (year == cYear && month < cMonth) || (year == cYear && month == cMonth && day < cDay)) {
            // The reset replaces the object and refreshes both labels, discarding any time already
            // chosen.
            this.calendar = Calendar.getInstance();
            this.refreshLabels();
        } else {
            this.calendar.set(Calendar.YEAR, year);
            this.calendar.set(Calendar.MONTH, month);
            this.calendar.set(Calendar.DAY_OF_MONTH, day);
            // Only the date label changes; the time part is kept.
            this.setDateText(this.calendar.getTime());
        }
    }

    /**
     * This is the method called to update the time value from
     * the {@linkplain TimePickerFragment}.
     * 
     * @param hour - the hour chosen
     * @param minute - the minute chosen
     */
    public void setTime(final int hour, final int minute) {
	    // HOUR_OF_DAY takes 0-23, matching the picker's callback values whatever the display
	    // format.
	    this.calendar.set(Calendar.HOUR_OF_DAY, hour);
	    this.calendar.set(Calendar.MINUTE, minute);
	    this.setTimeText(this.calendar.getTime());
    }
    
    /**
     * Set the time to right now
     */
	public void setNow() {
		// Uses the locale captured in newInstance.
		this.calendar = Calendar.getInstance(locale);
		this.refreshLabels();
	}
    
    /**
     * Set the date text from a date
     * @param date the date object to format
     */
    private void setDateText(final Date date) {
    	this.dateButton.setText(this.dateFormat.format(date));
    }

    /**
     * Set the time text from a time
     * @param time the time object to format
     */
    private void setTimeText(final Date time) {
    	this.timeButton.setText(this.timeFormat.format(time));
    }

	
}
