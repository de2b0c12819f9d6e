/*
 * Serialises tasks onto an executor. enqueue adds a task to a FIFO queue and schedules drain only
 * when none is active. drain polls and runs tasks until the queue is empty. The running flag,
 * guarded by this object's monitor, keeps at most one drain active.
 */
package norterex;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

/**
 * Runs tasks one at a time, in order, on the host's executor.
 */
final class TaskQueue
{
    private final Executor executor;
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private boolean running;

    TaskQueue(@NotNull Executor executor)
    {
        super();
        this.executor = executor;
    }

    /**
     * @return true while a task runs or waits.
     */
    synchronized boolean isBusy()
    {
        return running;
    }

    void enqueue(@NotNull Runnable task)
    {
        synchronized (this) {
            tasks.add(task);
            if (running) {
                return;
            }
            running = true;
        }
        executor.execute(this::drain);
    }

    private void drain()
    {
        try {
            while (true) {
                Runnable task;
                synchronized (this) {
                    task = tasks.poll();
                }
                if (task == null) {
                    return;
                }
                // The task runs without the lock held, so it can enqueue further tasks.
                task.run();
            }
        }
        finally {
            // If a task throws, this block still clears running, or schedules a new drain when
            // tasks remain.
            synchronized (this) {
                running = false;
                if (!tasks.isEmpty()) {
                    running = true;
                    executor.execute(this::drain);
                }
            }
        }
    }
}
