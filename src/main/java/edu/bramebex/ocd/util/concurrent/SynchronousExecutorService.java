/*
 * Runs each submitted task directly on the thread that calls execute, inside one shared monitor,
 * so tasks from different threads run one at a time. The terminated flag is read and written only
 * under that same monitor. As a result, shutdown waits for a running task to return, and every
 * later execute call is rejected.
 */
package edu.bramebex.ocd.util.concurrent;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Executor service that executes the task on behalf of the calling thread.
 */
public class SynchronousExecutorService extends AbstractExecutorService {
    private class SpinLock {
        AtomicBoolean locked = new AtomicBoolean(false);

        /**
         * Spins on a plain read and attempts the compare-and-set only when the flag reads false,
         * so waiting threads mostly just read.
         */
        void lock() {
            while(true) {
                if (locked.get()) {
                    continue;
                }
                if (locked.compareAndSet(false, true)) {
                    break;
                }
            }
        }

        void unlock() {
            locked.lazySet(false);
        }
    }

    private class AdaptiveLock {
        private final ReentrantLock lock = new ReentrantLock();

        public void lock() {
            while(true) {
                if(lock.tryLock()) {
                    break;
                }
            }
        }

        public void unlock() {
            lock.unlock();
        }
    }

    private boolean terminated = false;
    /**
     * The executor synchronizes on this object's monitor in shutdown, isShutdown, isTerminated and
     * execute.
     */
    private final AdaptiveLock lock = new AdaptiveLock();

    @Override
    public void shutdown() {
        synchronized(lock) {
            terminated = true;
        }
    }

    @Override
    public List<Runnable> shutdownNow() {
        shutdown();
        return Collections.emptyList();
    }

    @Override
    public boolean isShutdown() {
        synchronized(lock) {
            return terminated;
        }
    }

    @Override
    public boolean isTerminated() {
        synchronized(lock) {
            return terminated;
        }
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        // No task is ever pending once execute returns, so this reports the flag at once instead
        // of waiting for the timeout.
        return isTerminated();
    }

    @Override
    public void execute(Runnable command) {
        // this lock ensures that only one thread can execute concurrently and
        // that all threads will see the result, synchronized with the call
        // to execute().
        synchronized(lock) {
            if(terminated) {
                throw new RejectedExecutionException();
            }
            // A task that throws passes its exception to the caller, and the monitor is still
            // released. A task may call execute again on the same thread, because Java monitors
            // are reentrant.
            command.run();
        }
    }
}
