package app.datetime;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.lang.ref.WeakReference;
import java.util.Calendar;

/**
 * The fragment containing the time picker dialog we should display when the user presses the time button.
 *
 */
public class TimePickerFragment extends DialogFragment implements
        android.app.TimePickerDialog.OnTimeSetListener {

	/**
	 * Same calendar object as the parent's; read once to seed the picker, never written here.
	 */
	private Calendar date;
    private WeakReference<Context> context;
    private WeakReference<TimePickerDialog> parent;
    
    /**
     * Creates a new instance of the fragment, allowing the callback passed to it to receive events.
     *
     * @param date - the date to start with
     * @param context - the context from which to construct the dialog
     * @param parent - the parent dialog
     * @return a new fragment that can be shown as a dialog
     */
    public static TimePickerFragment newInstance(Calendar date, Context context, TimePickerDialog parent) {
        // Only instances built here have date and context set; onCreateDialog needs both.
        TimePickerFragment frag = new TimePickerFragment();
        frag.date = date;
        frag.context = new WeakReference<Context>(context);
        frag.parent = new WeakReference<TimePickerDialog>(parent);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A copy the system rebuilds, as after a rotation, lacks what newInstance set, so it closes.
        if (this.date == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	final int hour = this.date.get(Calendar.HOUR_OF_DAY);
        final int minute = this.date.get(Calendar.MINUTE);
        // The 12 or 24 hour display follows the system setting; onTimeSet still receives hours
        // 0-23.
        return new android.app.TimePickerDialog(this.context.get(), this, hour, minute, DateFormat.is24HourFormat(this.context.get())); 
    }

	@Override
	public void onTimeSet(TimePicker view, int hour, int minute) {
		// A cleared or absent parent drops the chosen time.
		if (parent != null) {
			final TimePickerDialog dialog = parent.get();
			if (dialog != null) 
				dialog.setTime(hour, minute);
		}
	}
}
