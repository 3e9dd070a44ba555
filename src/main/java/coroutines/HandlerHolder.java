/*
 * Holds one Wrapped reference in a final public field.
 */
package coroutines;

final class HandlerHolder {
    public final Wrapped wrapped;

    public HandlerHolder(Wrapped wrapped) {
        this.wrapped = wrapped;
    }
}
