/*
 * Tests the project's coroutine runtime: context elements, dispatchers, coroutine start, exception
 * handling and a run-once handler, using plain threads and JUnit. Two fixtures are shared.
 * InlineDispatcher runs each task on the calling thread and counts the dispatches. Handler is an
 * ExceptionHandler context element that either records what it gets or throws a given failure. The
 * tests themselves use no Android API; the runner is there for the reason in the class comment.
 */
package coroutines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Under Robolectric although no Android is needed: kotlin's addSuppressed looks for
 * android.os.Build by reflection, and on a plain JVM with android-all on the class path that breaks
 * the Robolectric tests run after it in the same JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CoroutinesTest {
    /** Runs each task at once on the caller's thread, counting them. */
    static class InlineDispatcher extends TaskDispatcher {
        /**
         * Counts dispatch calls; the start test expects exactly one.
         */
        final AtomicInteger dispatched = new AtomicInteger();

        @Override
        public void dispatch(CoroutineContext context, Runnable runnable) {
            dispatched.incrementAndGet();
            // Running inline means the work is done before dispatch returns, so tests can assert
            // right after the call.
            runnable.run();
        }
    }

    /** An ExceptionHandler element that records what it gets, or throws. */
    static class Handler extends ContextElement implements ExceptionHandler {
        final List<Throwable> handled = new ArrayList<>();
        /**
         * When non-null, handleException throws this instead of recording, to test a handler that
         * fails.
         */
        final RuntimeException failure;

        Handler(RuntimeException failure) {
            // Registered under ExceptionHandler.KEY, so lookups by that key find it.
            super(ExceptionHandler.KEY);
            this.failure = failure;
        }

        @Override
        public void handleException(CoroutineContext context, Throwable throwable) {
            if (failure != null) throw failure;
            handled.add(throwable);
        }
    }

    @Test
    public void elementIsFoundByItsOwnKeyAndTheRootKeyAndRemovedByMinusKey() {
        InlineDispatcher dispatcher = new InlineDispatcher();
        // Adding one element to the empty context gives back that element itself, acting as a
        // one-element context, as the last assertion shows.
        CoroutineContext context = EmptyContext.INSTANCE.plus(dispatcher);

        assertSame(dispatcher, context.get(TaskDispatcher.KEY));
        // A TaskDispatcher is also found through kotlin's ContinuationInterceptor key.
        assertSame(dispatcher, context.get(ContinuationInterceptor.Key));
        assertNull(context.get(ExceptionHandler.KEY));
        // Removing the only element gives kotlin's EmptyCoroutineContext. Removing a key that is
        // not there returns the same element.
        assertSame(EmptyCoroutineContext.INSTANCE, context.minusKey(TaskDispatcher.KEY));
        assertSame(dispatcher, context.minusKey(ExceptionHandler.KEY));
    }

    @Test
    public void startCoroutineRunsTheBlockThroughTheDispatcherAndResumesTheCompletion() {
        InlineDispatcher dispatcher = new InlineDispatcher();
        List<Object> results = new ArrayList<>();
        // The completion's context is the dispatcher itself, so the started block is dispatched
        // through it.
        Continuation<String> completion = new Continuation<String>() {
            @Override
            public CoroutineContext getContext() {
                return dispatcher;
            }

            @Override
            public void resumeWith(Object result) {
                results.add(result);
            }
        };

        // The block returns at once without suspending, and the completion receives the plain
        // value hello bus.
        CoroutineStarter.startCoroutine((String who, Continuation<? super String> c) -> "hello " + who, "bus", completion);

        assertEquals(Arrays.asList("hello bus"), results);
        assertEquals(1, dispatcher.dispatched.get());
    }

    @Test
    public void handlerInTheContextTakesPrecedenceAndItsFailureIsCombinedWithTheException() {
        List<Throwable> uncaught = new ArrayList<>();
        Thread thread = Thread.currentThread();
        // The thread's handler is swapped so the fallback path lands in uncaught, and it is
        // restored in finally.
        Thread.UncaughtExceptionHandler previous = thread.getUncaughtExceptionHandler();
        thread.setUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        try {
            IllegalStateException original = new IllegalStateException("original");
            Handler handler = new Handler(null);
            // A handler in the context receives the exception, and the thread's handler is not
            // called.
            CoroutineExceptions.handleCoroutineException(handler, original);
            assertEquals(Arrays.asList(original), handler.handled);
            assertTrue(uncaught.isEmpty());

            RuntimeException failure = new RuntimeException("handler failed");
            // When the context handler throws, the thread's handler gets one new exception. Its
            // cause is the handler's failure, and the original is attached as suppressed.
            CoroutineExceptions.handleCoroutineException(new Handler(failure), original);
            assertEquals(1, uncaught.size());
            Throwable combined = uncaught.get(0);
            assertSame(failure, combined.getCause());
            assertSame(original, combined.getSuppressed()[0]);
        } finally {
            thread.setUncaughtExceptionHandler(previous);
        }
    }

    @Test(timeout = 10000)
    public void limitedDispatcherNeverRunsMoreThanItsLimitAtOnce() throws Exception {
        // A six-thread pool could run six tasks at once; limitedParallelism(2) must hold them to
        // two.
        ExecutorService pool = Executors.newFixedThreadPool(6);
        TaskDispatcher wide = new TaskDispatcher() {
            @Override
            public void dispatch(CoroutineContext context, Runnable runnable) {
                pool.execute(runnable);
            }
        };
        TaskDispatcher limited = wide.limitedParallelism(2);
        AtomicInteger running = new AtomicInteger();
        AtomicInteger most = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(12);
        for (int i = 0; i < 12; i++) {
            limited.dispatch(EmptyContext.INSTANCE, () -> {
                // most keeps the highest number of tasks seen running together.
                most.accumulateAndGet(running.incrementAndGet(), Math::max);
                try {
                    // The 20 ms sleep keeps tasks overlapping, so any third concurrent run would
                    // be counted.
                    Thread.sleep(20);
                } catch (InterruptedException ignored) {
                }
                running.decrementAndGet();
                done.countDown();
            });
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        pool.shutdown();
        // Exactly 2 shows the limit was reached as well as kept.
        assertEquals(2, most.get());
    }

    @Test(expected = IllegalArgumentException.class)
    public void limitedParallelismRejectsZero() {
        // A limit of zero is rejected with IllegalArgumentException.
        new InlineDispatcher().limitedParallelism(0);
    }

    @Test
    public void onceHandlerCallsItsHandlerOnceFromTwoThreads() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // The handler is a Kotlin function type, so the Java lambda must return Unit.INSTANCE.
        OnceHandler once = new OnceHandler(e -> {
            calls.incrementAndGet();
            return Unit.INSTANCE;
        });
        // The barrier releases both threads together, so the two invoke calls race.
        CyclicBarrier start = new CyclicBarrier(2);
        Runnable call = () -> {
            try {
                start.await();
            } catch (Exception ignored) {
            }
            once.invoke(new RuntimeException());
        };
        Thread other = new Thread(call);
        other.start();
        // The test thread is the second caller.
        call.run();
        other.join();
        // Only one of the two racing calls reaches the handler.
        assertEquals(1, calls.get());
    }
}
