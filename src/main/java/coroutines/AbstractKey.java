/*
 * A coroutine context key that can be derived from a base key. It passes the base key and a cast
 * function to Kotlin's AbstractCoroutineContextKey. It also keeps the root of any chain of such
 * keys, so a key matches both itself and that root, and tryCast narrows a general element to E.
 */
package coroutines;

import kotlin.coroutines.AbstractCoroutineContextKey;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;

public abstract class AbstractKey<B extends CoroutineContext.Element, E extends B> extends AbstractCoroutineContextKey<B, E> {
    private final Function1<CoroutineContext.Element, E> safeCast;
    private final CoroutineContext.Key<?> topmostKey;

    public AbstractKey(CoroutineContext.Key<B> baseKey, Function1<? super CoroutineContext.Element, ? extends E> safeCast) {
        super(baseKey, safeCast);
        // An unchecked cast of the same function, stored so that tryCast can call it.
        this.safeCast = (Function1<CoroutineContext.Element, E>)safeCast;
        // If baseKey is itself an AbstractKey, this takes that key's root. In a chain C from B
        // from A, all three report A.
        this.topmostKey = baseKey instanceof AbstractKey ? ((AbstractKey)baseKey).topmostKey : baseKey;
    }

    public final boolean isSubKey(CoroutineContext.Key<?> key) {
        // Compares by identity, against this key and against the root.
        return key == this || this.topmostKey == key;
    }

    public final E tryCast(CoroutineContext.Element element) {
        return this.safeCast.invoke(element);
    }
}
