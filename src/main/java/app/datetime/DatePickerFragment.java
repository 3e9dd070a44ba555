package app.datetime;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.lang.ref.WeakReference;
import java.util.Calendar;

/**
 * The fragment containing the date picker dialog we should display when the user presses the date button.
 *
 */
public class DatePickerFragment extends DialogFragment implements
        DatePickerDialog.OnDateSetListener {

    /**
     * Same calendar object the parent dialog edits, not a copy; only read here to seed the picker.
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
    public static DatePickerFragment newInstance(Calendar date, Context context, TimePickerDialog parent) {
        DatePickerFragment frag = new DatePickerFragment();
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
    	final int year = this.date.get(Calendar.YEAR);
        final int month = this.date.get(Calendar.MONTH);
        final int day = this.date.get(Calendar.DAY_OF_MONTH);
        // Only works on an instance built by newInstance, since date and context are otherwise
        // null. Calendar.MONTH and the picker both count months from 0, so values pass straight
        // through.
        return new DatePickerDialog(this.context.get(), this, year, month, day);
    }
    
    
    
    
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
    	// The chosen date goes to the parent, which may reject a past date and reset itself to
    	// now; if the parent is cleared, the pick is dropped.
    	if (this.parent != null) {
    		TimePickerDialog parent = this.parent.get();
    		if (parent != null) {
    			parent.setDate(year, month, day);
    		}
    	}
    }
}
