/*
 * Computes a value on first request under a lock and returns the stored result afterward. Until
 * then the field holds a shared sentinel that marks it empty. The initializer is kept until a run
 * succeeds, so it runs again only if an earlier run threw.
 */
package app.functional;

import java.io.Serializable;

import kotlin.Lazy;
import kotlin.UNINITIALIZED_VALUE;

final class SynchronizedLazyImpl<T> implements Lazy<T>, Serializable {
    @Override
    public T getValue() {
        Object current = this._value;
        UNINITIALIZED_VALUE uninitialized = UNINITIALIZED_VALUE.INSTANCE;
        T result;
        // This fast path reads the volatile field without locking once a value is stored.
        if (current != uninitialized) {
            result = (T) current;
        } else {
            Object lock = this.lock;
            synchronized(lock){
                // Re-reads inside the lock because another thread may have stored the value while
                // this one waited.
                result = (T) this._value;
                if (result == UNINITIALIZED_VALUE.INSTANCE) {
                    kotlin.jvm.functions.Function0<? extends T> initializer = this.initializer;
                    kotlin.jvm.internal.Intrinsics.checkNotNull(initializer);
                    result = initializer.invoke();
                    this._value = result;
                    // Dropping the initializer lets whatever it captured be reclaimed.
                    this.initializer = null;
                }

                return result;
            }
        }

        return result;
    }

    public boolean isInitialized() {
        return this._value != UNINITIALIZED_VALUE.INSTANCE;
    }

    @Override
    public String toString() {
        return this.isInitialized() ? String.valueOf(this.getValue()) : "Lazy value not initialized yet.";
    }

    private kotlin.jvm.functions.Function0<? extends T> initializer;
    private volatile Object _value;
    private final Object lock;

    public SynchronizedLazyImpl(kotlin.jvm.functions.Function0<? extends T> initializer, Object lock) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(initializer, "initializer");
        this.initializer = initializer;
        this._value = UNINITIALIZED_VALUE.INSTANCE;
        // Without a given lock, the instance itself is the monitor.
        this.lock = lock != null ? lock : this;
    }

    // bit 2 of the mask leaves the lock at its default
    public SynchronizedLazyImpl(kotlin.jvm.functions.Function0 initializer, Object lock, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        // For example, mask 2 or 3 passes null, so the lock becomes this, while mask 1 keeps the
        // given lock.
        this(initializer, (mask & 2) != 0 ? null : lock);
    }
}
