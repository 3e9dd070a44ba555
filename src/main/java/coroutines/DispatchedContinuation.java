package coroutines;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

/**
 * Wraps a continuation so that each resume runs through the dispatcher, which decides where the
 * code after it runs.
 */
final class DispatchedContinuation<T> implements Continuation<T> {
    private final TaskDispatcher dispatcher;
    private final Continuation<? super T> continuation;

    DispatchedContinuation(TaskDispatcher dispatcher, Continuation<? super T> continuation) {
        this.dispatcher = dispatcher;
        this.continuation = continuation;
    }

    @Override
    public CoroutineContext getContext() {
        // Reports the wrapped continuation's context, so lookups see the same elements.
        return this.continuation.getContext();
    }

    @Override
    public void resumeWith(Object result) {
        // The context is read once and used for both the check and the dispatch.
        CoroutineContext context = this.continuation.getContext();
        // A dispatcher that needs no dispatch resumes right here, on the caller's thread.
        if (this.dispatcher.isDispatchNeeded(context)) {
            // The result is captured here and handed to the continuation later, wherever the
            // dispatcher runs the task.
            this.dispatcher.dispatch(context, () -> this.continuation.resumeWith(result));
        } else {
            this.continuation.resumeWith(result);
        }
    }

    /**
     * Called once the coroutine is done with this continuation. Nothing here is pooled or reused,
     * so there is nothing to hand back.
     */
    void release() {
    }
}
