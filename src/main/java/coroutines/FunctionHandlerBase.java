package coroutines;

import kotlin.jvm.functions.Function1;

/**
 * Base of FunctionHandler and OnceHandler: a function of the exception that passes it on to
 * callHandler.
 */
abstract class FunctionHandlerBase implements Function1<Object, Object>, Wrapped {
    /**
     * Redeclared abstract, so each subclass must supply the handling itself.
     */
    @Override
    public abstract void callHandler(Throwable exception);
}
