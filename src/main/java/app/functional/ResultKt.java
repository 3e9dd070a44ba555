package app.functional;

public final class ResultKt {
    /**
     * Creates an instance of the [Failure] class wrapping the exception.
     */
    public static final Object createFailure(Throwable exception) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(exception, "exception");
        return new Result.Failure(exception);
    }

    /**
     * Throws exception if the result is failure.
     */
    public static final void throwOnFailure(Object value) {
        // The throw is inside try so that checked throwables can leave through rethrow without a
        // throws clause.
        try {
            if (value instanceof Result.Failure) {
                throw ((Result.Failure)value).exception;
            }
        }
        catch (Throwable e){
            throw rethrow(e); // rethrows the original exception unchanged
        }
    }

    // throws any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so any Throwable, checked included, propagates unchanged. The
        // return type lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
