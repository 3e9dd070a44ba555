/*
 * Starts a suspend lambda that has a receiver. It creates the coroutine without interception,
 * wraps it with the interceptor from the completion's context, and resumes it with Unit so it runs
 * until it first suspends or completes.
 */
package coroutines;

import app.functional.Result;
import kotlin.Unit;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

public final class CoroutineStarter {
    public static final <R, T> void startCoroutine(Function2<? super R, ? super Continuation<? super T>, ? extends Object> block, R receiver, Continuation<? super T> completion) {
        Continuation created = IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion);
        // Intercepting before the first resume makes even the first step run through the context's
        // dispatcher.
        Continuation intercepted = IntrinsicsKt.intercepted(created);
        intercepted.resumeWith(Result.create(Unit.INSTANCE));
    }
}
