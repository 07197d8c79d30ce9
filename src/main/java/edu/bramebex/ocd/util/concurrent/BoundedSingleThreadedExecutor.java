package edu.bramebex.ocd.util.concurrent;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * A single-threaded executor service with a bounded queue.
 * 
 * @see ConcurrentBoundedSingleThreadedExecutor
 */
public class BoundedSingleThreadedExecutor extends AbstractExecutorService {
	private final Thread worker;
	private final CountDownLatch worker_finished = new CountDownLatch(1);
	protected final BlockingQueue<Runnable> workQueue;
	protected volatile boolean shutdown = false;

	/**
	 * Constructs a new executor service with a bounded queue of the given size.
	 * 
	 * @param bound  The size of the task queue; must be 1 or greater.
	 */
	public BoundedSingleThreadedExecutor(int bound) {
		this(bound, Executors.defaultThreadFactory());
	}

	/**
	 * Constructs a new executor service with a bounded queue of the given size and a specified thread factory.
	 * 
	 * @param bound  The size of the task queue; must be 1 or greater.
	 * @param threadFactory Thread factory to use when creating the worker thread.
	 */
	public BoundedSingleThreadedExecutor(int bound, ThreadFactory threadFactory) {
		// Only zero is rejected here; a negative bound reaches the ArrayBlockingQueue constructor,
		// which throws IllegalArgumentException itself.
		if (bound == 0) {
			throw new IllegalArgumentException();
		}
		
		// A bound of 1 uses a hand-off queue: put() in execute blocks until the worker is waiting
		// in take(), so no task sits queued.
		if (bound == 1) {
			workQueue = new SynchronousQueue<>();
		}
		else {
			workQueue = new ArrayBlockingQueue<>(bound);
		}
		
		// Local latch that only the constructor waits on; worker_finished is the one kept for
		// termination.
		CountDownLatch worker_started = new CountDownLatch(1);
		worker = threadFactory.newThread(new Runnable() {
			@Override
			public void run() {
				worker_started.countDown();
				taskLoop();
				worker_finished.countDown();
			}
		});
		
		worker.start();
		
		// Wait for worker to start before returning, to avoid race condition when the thread is created
		try {
			worker_started.await();
		} catch (InterruptedException e) {
			// Passes the interrupt to the worker and restores the caller's interrupt status, so
			// the constructor returns without waiting for the worker.
			worker.interrupt();
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Runs tasks until shutdown, then drains whatever is still queued, so tasks accepted before
	 * shutdown still run.
	 */
	protected void taskLoop() {
		while (!shutdown) {
			try {
				runTask(workQueue.take());
			} catch (InterruptedException e) {
				// shutdown() interrupts to wake the worker; the loop checks the flag
			}
		}
		
		Runnable task;
		while ((task = workQueue.poll()) != null) {
			runTask(task);
		}
	}

	/**
	 * A task that throws an Exception is logged and the worker moves on to the next task.
	 */
	protected void runTask(Runnable task) {
		try {
			task.run();
		} catch (Exception e) {
			System.err.println("Error in worker thread: " + e.getMessage());
			e.printStackTrace(System.err);
		}
	}
	
	@Override
	public void shutdown() {
		// The flag is set before the interrupt so the woken worker sees it when it re-checks the
		// loop condition.
		shutdown = true;
		worker.interrupt();
	}

	@Override
	public List<Runnable> shutdownNow() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isShutdown() {
		return shutdown;
	}

	@Override
	public boolean isTerminated() {
		// True only after the worker has drained the queue and left taskLoop.
		return worker_finished.getCount() == 0;
	}

	@Override
	public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
		return worker_finished.await(timeout, unit);
	}

	@Override
	public void execute(Runnable command) {
		try {
			// The flag is checked before put(), which blocks while the queue is full.
			if (shutdown) {
				throw new RejectedExecutionException();
			}
			workQueue.put(command);
		} catch (InterruptedException e) {
			throw new RejectedExecutionException(e);
		}
	}
}
