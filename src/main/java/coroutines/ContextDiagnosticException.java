package coroutines;

import kotlin.coroutines.CoroutineContext;

/**
 * Attached as a suppressed exception to tell which context an uncaught exception came from. It
 * carries no stack trace of its own.
 */
final class ContextDiagnosticException extends RuntimeException {
    /**
     * Transient, so serializing the exception leaves the context out.
     */
    private final transient CoroutineContext context;

    ContextDiagnosticException(CoroutineContext context) {
        this.context = context;
    }

    @Override
    public String getLocalizedMessage() {
        // The message is the context's text, or "null" when there is no context.
        return String.valueOf(this.context);
    }

    @Override
    public synchronized Throwable fillInStackTrace() {
        // An empty trace limits the suppressed entry to the context text.
        setStackTrace(new StackTraceElement[0]);
        return this;
    }
}
