/*
 * Sends a hundred tasks to each of three executors and checks that every task runs exactly once,
 * that awaitTermination returns true after shutdown, and that execute then throws
 * RejectedExecutionException. It also interrupts the worker thread of each of the two bounded
 * single-threaded executors and checks that the worker uses little CPU while idle and still runs a
 * task afterwards.
 */
package edu.bramebex.ocd.util.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ExecutorsTest {

    @Test
    public void everyTaskRunsOnceAndShutdownRejectsMore() throws InterruptedException {
        for (ExecutorService executor : Arrays.asList(new BoundedSingleThreadedExecutor(2),
                new ConcurrentBoundedSingleThreadedExecutor(2, Executors.defaultThreadFactory()),
                new SynchronousExecutorService())) {
            final AtomicInteger runs = new AtomicInteger();
            for (int i = 0; i < 100; i++) {
                executor.execute(new Runnable() {
                    public void run() {
                        runs.incrementAndGet();
                    }
                });
            }
            executor.shutdown();
            // The ten-second limit makes a hung executor fail the test instead of blocking it.
            assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
            // The executor's simple class name is the failure message, which tells which of the
            // three failed.
            assertEquals(executor.getClass().getSimpleName(), 100, runs.get());
            try {
                executor.execute(new Runnable() {
                    public void run() { }
                });
                fail(executor.getClass().getSimpleName());
            } catch (RejectedExecutionException expected) {
                // shut down
            }
        }
    }

    @Test
    public void anInterruptedWorkerWaitsAndRunsTasks() throws InterruptedException {
        final List<Thread> workers = new ArrayList<Thread>();
        // The factory records each thread it makes, in order; the test relies on each executor
        // making its worker when it is constructed, so workers.get(i) is the worker of
        // executors.get(i).
        ThreadFactory factory = new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread worker = new Thread(r);
                workers.add(worker);
                return worker;
            }
        };
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        List<ExecutorService> executors = Arrays.asList(new BoundedSingleThreadedExecutor(2, factory),
                new ConcurrentBoundedSingleThreadedExecutor(2, factory));
        for (int i = 0; i < executors.size(); i++) {
            ExecutorService executor = executors.get(i);
            Thread worker = workers.get(i);
            worker.interrupt();
            // CPU time is sampled before and after a 500 ms sleep; an idle worker should use well
            // under the 250 ms allowed.
            long cpu = threads.getThreadCpuTime(worker.getId());
            Thread.sleep(500);
            // a worker that spins on its interrupt takes a core for the whole time
            assertTrue(executor.getClass().getSimpleName(),
                    threads.getThreadCpuTime(worker.getId()) - cpu < TimeUnit.MILLISECONDS.toNanos(250));
            // The latch shows that the interrupted worker still picks up a new task, waiting up to
            // ten seconds.
            final CountDownLatch ran = new CountDownLatch(1);
            executor.execute(new Runnable() {
                public void run() {
                    ran.countDown();
                }
            });
            assertTrue(executor.getClass().getSimpleName(), ran.await(10, TimeUnit.SECONDS));
            executor.shutdown();
        }
    }
}
