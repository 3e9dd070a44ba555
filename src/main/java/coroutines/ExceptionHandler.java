/*
 * Declares a context element that receives coroutine exceptions, looked up through the single
 * shared KEY; GlobalExceptionHandler also loads implementations of it as services.
 */
package coroutines;

import kotlin.coroutines.CoroutineContext;

import java.lang.reflect.InvocationTargetException;

public interface ExceptionHandler extends CoroutineContext.Element {
    ExceptionHandlerKey KEY = ExceptionHandlerKey.INSTANCE;

    void handleException(CoroutineContext context, Throwable throwable) throws IllegalAccessException, InvocationTargetException;

    final class ExceptionHandlerKey implements CoroutineContext.Key<ExceptionHandler> {
        static final ExceptionHandlerKey INSTANCE = new ExceptionHandlerKey();

        private ExceptionHandlerKey() {
        }
    }
}
