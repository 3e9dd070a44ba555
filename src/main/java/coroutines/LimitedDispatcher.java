package coroutines;

import kotlin.coroutines.CoroutineContext;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs tasks on the dispatcher it wraps, never more than parallelism of them at once. Each worker
 * sent to the wrapped dispatcher takes tasks from one shared queue until the queue is empty.
 */
final class LimitedDispatcher extends TaskDispatcher implements Runnable {
    private final TaskDispatcher dispatcher;
    private final int parallelism;
    private final ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<>();
    private final Object workerAllocationLock = new Object();
    /**
     * Guarded by workerAllocationLock, and never raised above parallelism.
     */
    private int runningWorkers;

    LimitedDispatcher(TaskDispatcher dispatcher, int parallelism) {
        this.dispatcher = dispatcher;
        this.parallelism = parallelism;
    }

    @Override
    public void dispatch(CoroutineContext coroutineContext, Runnable runnable) {
        // Queued before the count is checked. A worker about to exit then finds it when it checks
        // the queue again under the lock.
        this.queue.add(runnable);
        synchronized (this.workerAllocationLock) {
            // All workers busy: one of them takes the task when it is done with its own.
            if (this.runningWorkers >= this.parallelism) {
                return;
            }
            this.runningWorkers++;
        }
        // Sent outside the lock. This object is both the context passed and the worker that runs.
        this.dispatcher.dispatch(this, this);
    }

    @Override
    public void run() {
        while (true) {
            Runnable task = this.queue.poll();
            if (task != null) {
                try {
                    task.run();
                } catch (Throwable e) {
                    // A failing task is reported, and the worker goes on to the next one.
                    CoroutineExceptions.handleCoroutineException(EmptyContext.INSTANCE, e);
                }
                continue;
            }
            synchronized (this.workerAllocationLock) {
                // Checked again under the lock, so a task queued since the poll is not left behind:
                // its dispatch either sees this worker still counted or finds the queue non-empty here.
                if (this.queue.isEmpty()) {
                    this.runningWorkers--;
                    return;
                }
            }
        }
    }
}
