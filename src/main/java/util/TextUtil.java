package util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Text helpers for the bus predictions list.
 */
public final class TextUtil {

    private TextUtil() {
    }

    /**
     * Turns a prediction's time text as bustime sends it ("yyyyMMdd HH:mm", e.g. "20261214 17:05")
     * into the time the list shows ("5:05 PM"). Any other text is shown as it came, trimmed.
     */
    public static String parseTime(String text) {
        // trim runs before the try, so a null text throws instead of being returned.
        String trimmed = text.trim();
        try {
            // Locale.US keeps the digits and the AM/PM marker the same on every device. The
            // formatters are built per call rather than kept in a field.
            Date time = new SimpleDateFormat("yyyyMMdd HH:mm", Locale.US).parse(trimmed);
            return new SimpleDateFormat("h:mm a", Locale.US).format(time);
        } catch (ParseException pe) {
            return trimmed;
        }
    }
}
