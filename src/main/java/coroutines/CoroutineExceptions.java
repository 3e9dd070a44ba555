/*
 * Routes a coroutine exception to the ExceptionHandler stored in its context. It falls back to
 * GlobalExceptionHandler when the context has none, or when that handler itself throws.
 */
package coroutines;

import kotlin.ExceptionsKt;
import kotlin.coroutines.CoroutineContext;

public final class CoroutineExceptions {
    public static final void handleCoroutineException(CoroutineContext context, Throwable exception){
        try {
            ExceptionHandler handler = context.get(ExceptionHandler.KEY);
            if (handler != null) {
                handler.handleException(context, exception);
                return;
            }
        } catch (Throwable e) {
            GlobalExceptionHandler.handleUncaught(context, combineExceptions(exception, e));
            return;
        }
        GlobalExceptionHandler.handleUncaught(context, exception);
    }

    public final static Throwable combineExceptions(Throwable e1, Throwable e2){
        // The same instance means the handler rethrew the original, so wrapping it would only
        // duplicate it.
        if (e1 == e2) {
            return e1;
        }
        // The handler's failure becomes the cause and the original is attached as suppressed, so
        // both stack traces survive.
        RuntimeException combined = new RuntimeException("Exception while trying to handle coroutine exception", e2);
        ExceptionsKt.addSuppressed(combined, e1);
        return combined;
    }
}
