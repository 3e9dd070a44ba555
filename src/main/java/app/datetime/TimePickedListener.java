package app.datetime;

import java.util.Calendar;

/**
 * A callback interface defining a callback method.
 *
 */
public interface TimePickedListener {
    /**
     * msg is the display summary; mode is 0 for depart and 1 for arrive.
     */
    public void onDateTimeChosen(String msg, Calendar time, int mode);
}
