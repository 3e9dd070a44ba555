/*
 * A singleton coroutine context with no elements, reached through INSTANCE because the constructor
 * is private. Lookups return null, removing a key returns the context itself, fold returns the
 * initial value, and plus returns the other context unchanged.
 */
package coroutines;

import java.io.Serializable;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

public final class EmptyContext implements CoroutineContext, Serializable {
    public static final EmptyContext INSTANCE = new EmptyContext();

    private EmptyContext() {
    }

    @Override
    public <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key) {
        return null;
    }

    @Override
    public int hashCode() {
        // A fixed hash of 0, since this context holds no elements.
        return 0;
    }

    @Override
    public CoroutineContext minusKey(CoroutineContext.Key<?> key) {
        return this;
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        // Adding any context to the empty one yields that context itself, so adding it to c gives
        // c.
        return context;
    }

    @Override
    public <R> R fold(R initial, Function2<? super R, ? super CoroutineContext.Element, ? extends R> operation) {
        // There are no elements to visit, so the operation is never called.
        return initial;
    }

    @Override
    public String toString() {
        return "EmptyCoroutineContext";
    }
}
