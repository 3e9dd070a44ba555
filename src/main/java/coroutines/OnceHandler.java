/*
 * Wraps a Kotlin function as a FunctionHandlerBase that forwards only the first exception it
 * receives and ignores every later call.
 */
package coroutines;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/**
 * Passes the exception to the handler at most once.
 */
final class OnceHandler extends FunctionHandlerBase {
    /**
     * The updater requires _invoked to stay a volatile int whose name matches this string.
     */
    private static final AtomicIntegerFieldUpdater INVOKED_UPDATER =
            AtomicIntegerFieldUpdater.newUpdater(OnceHandler.class, "_invoked");
    private final Function1<Throwable, Unit> handler;
    private volatile int _invoked;

    public OnceHandler (Function1<? super Throwable, Unit> handler) {
        this.handler = (Function1<Throwable, Unit>) handler;
        this._invoked = 0;
    }

    @Override
    public Object invoke(Object o) {
        callHandler((Throwable) o);
        return Unit.INSTANCE;
    }

    @Override
    public void callHandler(Throwable exception) {
        // Only the one caller that flips 0 to 1 runs the handler, even when calls race.
        if (INVOKED_UPDATER.compareAndSet(this, 0, 1)) {
            this.handler.invoke(exception);
        }
    }
}
