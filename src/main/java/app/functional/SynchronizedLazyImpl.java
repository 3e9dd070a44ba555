package app.functional;

import java.io.Serializable;

final class SynchronizedLazyImpl<T> implements StopListDelegate<T>, Serializable {
    @Override
    public T getValue() {
        // Fast path: reads the volatile field once, without locking.
        Object current = this._value;
        UninitializedValue uninitialized = UninitializedValue.INSTANCE;
        T result;
        if (current != uninitialized) {
            result = (T) current;
        } else {
            Object lock = this.lock;
            synchronized(lock){
                // Checked again under the lock, so the initializer runs at most once across
                // threads.
                result = (T) this._value;
                if (result == UninitializedValue.INSTANCE) {
                    functions.Initializer<? extends T> initializer = this.initializer;
                    internal.Intrinsics.checkNotNull(initializer);
                    // If the initializer throws, _value stays uninitialized and the next call
                    // retries.
                    result = initializer.invoke();
                    this._value = result;
                    // The initializer is dropped only after the value is published.
                    this.initializer = null;
                }

                return result;
            }
        }

        return result;
    }

    public boolean isInitialized() {
        return this._value != UninitializedValue.INSTANCE;
    }

    @Override
    public String toString() {
        // Never triggers initialization.
        return this.isInitialized() ? String.valueOf(this.getValue()) : "Lazy value not initialized yet.";
    }

    private functions.Initializer<? extends T> initializer;
    private volatile Object _value;
    private final Object lock;

    public SynchronizedLazyImpl(functions.Initializer<? extends T> initializer, Object lock) {
        internal.Intrinsics.checkNotNullParameter(initializer, "initializer");
        this.initializer = initializer;
        this._value = UninitializedValue.INSTANCE;
        // A null lock means locking on this instance.
        this.lock = lock != null ? lock : this;
    }

    // bit 2 of the mask leaves the lock at its default
    public SynchronizedLazyImpl(functions.Initializer initializer, Object lock, int mask, internal.DefaultConstructorMarker marker) {
        this(initializer, (mask & 2) != 0 ? null : lock);
    }
}
