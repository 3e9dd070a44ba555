/*
 * Wraps a weak context reference without keeping the context itself alive.
 */
package app.data.update;

import android.content.Context;

import java.lang.ref.WeakReference;

public class ContextRef {
    private WeakReference<Context> contextRef;

    public ContextRef(WeakReference<Context> contextRef_) {
        contextRef = contextRef_;
    }
}
