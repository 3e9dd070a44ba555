package coroutines2;

import app.functional.Result;
import app.functional.Unit;

import functions.BinaryFunction;

import intrinsics.CoroutineFactory;

public final class CoroutineStarter {
    public static final <R, T> void startCoroutine(BinaryFunction<? super R, ? super Continuation<? super T>, ? extends Object> block, R r, Continuation<? super T> completion) {
        Continuation created = CoroutineFactory.create(block, r, completion);
        // Intercepting before the first resume lets the context's interceptor decide where the
        // body starts running.
        Continuation intercepted = CoroutineFactory.intercept(created);
        Result.Companion companion = Result.Companion;
        // Resuming with Unit starts the body from its beginning.
        intercepted.resumeWith(Result.success(Unit.INSTANCE));
    }
}
