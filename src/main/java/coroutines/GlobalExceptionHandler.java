/*
 * Last-resort delivery for coroutine exceptions. Every ExceptionHandler found through
 * ServiceLoader gets the exception first. It then goes to the current thread's uncaught-exception
 * handler, with the context attached as a suppressed diagnostic.
 */
package coroutines;

import kotlin.sequences.SequencesKt;
import kotlin.coroutines.CoroutineContext;
import kotlin.ExceptionsKt;
import app.functional.Result;
import app.functional.ResultKt;
import kotlin.Unit;

import java.util.List;
import java.util.ServiceLoader;

public final class GlobalExceptionHandler {
    private static final List<ExceptionHandler> handlers;

    static {
        // Loaded once, at class initialization, with the interface's own class loader, so service
        // handlers registered afterwards are not seen.
        handlers = SequencesKt.toList(SequencesKt.asSequence(ServiceLoader.load(ExceptionHandler.class, ExceptionHandler.class.getClassLoader()).iterator()));
    }

    public static final void handleUncaught(CoroutineContext context, Throwable exception){
        for (ExceptionHandler handler : handlers) {
            try {
                handler.handleException(context, exception);
            } catch (Throwable e) {
                Thread currentThread = Thread.currentThread();
                // A failing service handler is reported separately, combined with the original,
                // and the loop continues with the next handler.
                currentThread.getUncaughtExceptionHandler().uncaughtException(currentThread, CoroutineExceptions.combineExceptions(exception, e));
            }
        }
        Thread currentThread = Thread.currentThread();
        try {
            ExceptionsKt.addSuppressed(exception, new ContextDiagnosticException(context));
            Result.create(Unit.INSTANCE);
        } catch (Throwable e) {
            Result.create(ResultKt.createFailure(e));
        }
        currentThread.getUncaughtExceptionHandler().uncaughtException(currentThread, exception);
    }
}
