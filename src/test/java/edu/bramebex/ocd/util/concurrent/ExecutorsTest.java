package edu.bramebex.ocd.util.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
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
            assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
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
}
