package app.functional;

import java.io.Serializable;

/**
 * Results are stored unwrapped: any object that is not a Failure, null included, counts as
 * success.
 */
public final class Result<T> implements Serializable {
    public static final Companion Companion = new Companion(null);

    /**
     * Wraps a value; the wrapped form is the value itself.
     */
    public static <T> Object create(Object value) {
        // No wrapping takes place; a success is the value itself.
        return value;
    }

    /**
     * Returns the wrapped exception if the value is a failure, or null otherwise.
     */
    public static final Throwable exceptionOrNull(Object value) {
        // Returns null for every success, including one whose value is null.
        return value instanceof Failure ? ((Failure) value).exception : null;
    }

    public static final boolean isFailure(Object value) {
        return value instanceof Failure;
    }

    public static final boolean isSuccess(Object value) {
        return !(value instanceof Failure);
    }

    /**
     * Represents failure with the given [exception].
     * Instances of this class are created by {@link ResultKt#createFailure}.
     */
    public static final class Failure implements Serializable {
        /**
         * Never null; the constructor checks it.
         */
        public final Throwable exception;

        public Failure(Throwable exception) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(exception, "exception");
            this.exception = exception;
        }

        /**
         * Two failures are equal when their exceptions are equal.
         */
        public boolean equals(Object other) {
            return other instanceof Result.Failure && kotlin.jvm.internal.Intrinsics.areEqual(this.exception, ((Result.Failure)other).exception);
        }

        public int hashCode() {
            return this.exception.hashCode();
        }

        public String toString() {
            return "Failure(" + this.exception + ')';
        }
    }

    /**
     * Companion object for [Result] class.
     */
    public static final class Companion {
        private Companion() {
        }

        /**
         * The marker argument is ignored; this only delegates.
         */
        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }
}
