package com.brimenex.mctstracker.directions2;

import android.app.Activity;

/**
 * Why a route cannot be asked for yet, shown to the user when the route button is pressed.
 */
public interface HoldupExplanation {
    /**
     * Implementations show their explanation on the given activity.
     */
    void show(Activity activity);
}
