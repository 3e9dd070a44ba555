/*
 * Static helpers for resources: color state lists come through ContextCompat, and drawables
 * through the appcompat resource manager singleton.
 */
package app.resources;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.ContextCompat;

@SuppressLint("RestrictedAPI")
public final class ResourceCompat {
    public static ColorStateList getColorStateList(Context context, int id) {
        return ContextCompat.getColorStateList(context, id);
    }

    public static Drawable getDrawable(Context context, int id) {
        // The class-level lint suppression covers this restricted appcompat call.
        return ResourceManagerInternal.get().getDrawable(context, id);
    }
}
