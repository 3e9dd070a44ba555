/*
 * Adapts a Kotlin one-argument function into a FunctionHandlerBase that runs the function on every
 * call.
 */
package coroutines;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

final class FunctionHandler extends FunctionHandlerBase {
    private final Function1<Throwable, Unit> handler;

    public FunctionHandler(Function1<? super Throwable, Unit> handler) {
        this.handler = (Function1<Throwable, Unit>) handler;
    }

    @Override
    public Object invoke(Object o) {
        // The cast throws ClassCastException for any argument that is not a Throwable.
        callHandler((Throwable) o);
        return Unit.INSTANCE;
    }

    @Override
    public void callHandler(Throwable exception) {
        this.handler.invoke(exception);
    }
}
