/*
 * Base class for coroutine dispatchers. It registers itself as the context's
 * ContinuationInterceptor, wraps each intercepted continuation in a DispatchedContinuation bound
 * to this dispatcher, and leaves the actual dispatch to subclasses. isDispatchNeeded defaults to
 * true, and limitedParallelism wraps this dispatcher in a LimitedDispatcher.
 */
package coroutines;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.DebugStringsKt;
import kotlinx.coroutines.internal.LimitedDispatcherKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class TaskDispatcher extends ContextElement implements ContinuationInterceptor {
    /**
     * Polymorphic key, based on ContinuationInterceptor.Key, that uses DispatcherKeyFilter to
     * yield the element only when it is a TaskDispatcher.
     */
    public static final Key KEY = new Key(null);

    public static final class Key extends AbstractKey<ContinuationInterceptor, TaskDispatcher> {

        private Key() {
            super(ContinuationInterceptor.Key, DispatcherKeyFilter.INSTANCE);
        }

        /**
         * The marker argument is ignored; this constructor delegates to the private one.
         */
        public Key(DefaultConstructorMarker marker) {
            this();
        }
    }

    public TaskDispatcher() {
        super(ContinuationInterceptor.Key);
    }

    public abstract void dispatch(CoroutineContext coroutineContext, Runnable runnable);

    public boolean isDispatchNeeded(CoroutineContext coroutineContext) {
        return true;
    }

    @Override
    public <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key) {
        return ContinuationInterceptor.DefaultImpls.get(this, key);
    }

    @Override
    public final <T> Continuation<T> interceptContinuation(Continuation<? super T> continuation) {
        return new DispatchedContinuation<>(this, continuation);
    }

    /**
     * Expects a continuation produced by interceptContinuation; any other type throws
     * ClassCastException on the cast.
     */
    @Override
    public final void releaseInterceptedContinuation(Continuation<?> continuation) {
        ((DispatchedContinuation) continuation).release();
    }

    public TaskDispatcher limitedParallelism(int parallelism) {
        // The value is validated before the LimitedDispatcher is built, so an invalid parallelism
        // creates nothing.
        LimitedDispatcherKt.checkParallelism(parallelism);
        return new LimitedDispatcher(this, parallelism);
    }

    @Override
    public CoroutineContext minusKey(CoroutineContext.Key<?> key) {
        return ContinuationInterceptor.DefaultImpls.minusKey(this, key);
    }

    @Override
    public String toString() {
        return DebugStringsKt.getClassSimpleName(this) + '@' + DebugStringsKt.getHexAddress(this);
    }
}
