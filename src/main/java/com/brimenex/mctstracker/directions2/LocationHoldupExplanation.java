package com.brimenex.mctstracker.directions2;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.brimenex.mctstracker.R;

/**
 * The current location has no fix yet: a dialog says it is still being found, with the words
 * "current location" in the colour its suggestion is shown in.
 */
public class LocationHoldupExplanation implements HoldupExplanation {

    /**
     * The colour used for the words "current location", as a colour int.
     */
    private final int color;

    public LocationHoldupExplanation(int color) {
        this.color = color;
    }

    @Override
    public void show(Activity activity) {
        // A finishing activity can no longer host a dialog, so nothing is shown.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        String name = activity.getString(R.string.holdup_location_name);
        String text = activity.getString(R.string.holdup_location_message, name);
        SpannableString message = new SpannableString(text);
        // The message is formatted around the name, so the span covers the first place the name
        // occurs.
        int at = text.indexOf(name);
        message.setSpan(new ForegroundColorSpan(color), at, at + name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        new AlertDialog.Builder(activity)
                .setTitle(R.string.holdup_location_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
