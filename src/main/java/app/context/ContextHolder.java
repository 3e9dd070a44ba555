package app.context;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Holds the current context and fans each attach out to every registered listener.
 */
public final class ContextHolder {
    private volatile Context context;
    private final Set<OnContextAvailableListener> listeners = new CopyOnWriteArraySet<>();

    // A listener added after a context is attached is notified right away. Synchronized with
    // attach, so a listener added meanwhile hears the context once, from one of the two.
    public synchronized void addListener(OnContextAvailableListener listener) {
        Context context = this.context;
        if (context != null) {
            listener.onContextAvailable(context);
        }
        this.listeners.add(listener);
    }

    public synchronized void attach(Context context) {
        // Stored before notifying, so the context is already visible here while listeners run.
        this.context = context;
        for (OnContextAvailableListener contextListener : this.listeners) {
            contextListener.onContextAvailable(context);
        }
    }

    public void detach() {
        // Listeners stay registered. One added after this is not notified until the next attach.
        this.context = null;
    }
}
