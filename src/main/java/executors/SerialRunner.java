package executors;

import app.tasks.WorkerTask;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the tasks given to it one at a time, in order, on executor. running is set while a task
 * runs.
 */
public final class SerialRunner implements Executor {

    public final Executor executor;
    public final ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<>();
    public final AtomicBoolean running = new AtomicBoolean(false);

    public SerialRunner(Executor executor) {
        this.executor = executor;
    }

    /**
     * Queues the task and posts a pass (WorkerTask kind 11) that runs the next queued task.
     */
    @Override
    public void execute(Runnable task) {
        queue.offer(task);
        executor.execute(new WorkerTask(11, this));
    }
}
