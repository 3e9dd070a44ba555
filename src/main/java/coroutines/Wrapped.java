package coroutines;

/**
 * A handler as HandlerHolder holds it: called with the exception to handle.
 */
interface Wrapped {
    /**
     * Implemented by FunctionHandlerBase, whose subclasses supply the handling.
     */
    void callHandler(Throwable exception);
}
