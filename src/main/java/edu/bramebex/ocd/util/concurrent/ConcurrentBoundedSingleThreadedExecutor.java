package edu.bramebex.ocd.util.concurrent;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A single-threaded executor service with a bounded queue.
 * 
 * The behavior of shutdownNow is unsupported and causes an exception.
 * 
 * @see BoundedSingleThreadedExecutor
 */
public class ConcurrentBoundedSingleThreadedExecutor extends AbstractExecutorService {
	/**
	 * An idle worker sleeps this long between polls, so a new task may wait up to about 5 ms to
	 * start.
	 */
	private static final long POLL_INTERVAL_MS = 5l;
	/**
	 * Time a blocked producer sleeps before checking nTasks against the bound again.
	 */
	private static final long OFFER_INTERVAL_MS = 1l;
	
	private final Thread worker;
	private final CountDownLatch worker_finished = new CountDownLatch(1);
	protected final int bound;
	protected final Queue<Runnable> workQueue;
	/**
	 * The unbounded queue has no limit of its own; this count is what execute checks against
	 * bound.
	 */
	protected final AtomicInteger nTasks = new AtomicInteger(); // number of queued tasks, checked against bound
	protected volatile boolean shutdown = false;

	/**
	 * Constructs a new executor service with a bounded queue of the given size and a specified thread factory.
	 * 
	 * @param bound  The size of the task queue.
	 * @param threadFactory Thread factory to use when creating the worker thread.
	 */
	public ConcurrentBoundedSingleThreadedExecutor(int bound, ThreadFactory threadFactory) {		
		workQueue = new ConcurrentLinkedQueue<>();
		this.bound = bound;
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
			worker.interrupt();
			Thread.currentThread().interrupt();
		}
	}

	protected void taskLoop() {
		while (!shutdown) {
			try {
				Runnable task = workQueue.poll();
				if (task != null) {
					// Decremented once the worker has taken the task, which lets a waiting
					// producer proceed.
					nTasks.decrementAndGet();
					runTask(task);
				}
				else {
					// Yield for POLL_INTERVAL_MS ms
					Thread.sleep(POLL_INTERVAL_MS);
				}
			} catch (InterruptedException e) {
				// shutdown() interrupts to wake the worker; the loop checks the flag
			}
		}
		
		// If shutdown, try to run any remaining tasks before stopping.
		Runnable task;
		// Tasks drained here do not decrement nTasks; after shutdown, execute rejects every task
		// anyway.
		while ((task = workQueue.poll()) != null) {
			runTask(task);
		}
	}

	/**
	 * Only RuntimeExceptions are caught; the worker logs them and keeps running.
	 */
	protected void runTask(Runnable task) {
		try {
			task.run();
		} catch (RuntimeException e) {
			System.err.println("Error in worker thread: " + e.getMessage());
			e.printStackTrace(System.err);
		}
	}
	
	@Override
	public void shutdown() {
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
		return worker_finished.getCount() == 0;
	}

	@Override
	public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
		return worker_finished.await(timeout, unit);
	}

	/**
	 * synchronized makes the bound check, the offer and the increment one step among producers, so
	 * two callers cannot both pass a check that leaves room for one. A waiting caller holds the
	 * monitor while it sleeps, so other producers queue behind it.
	 */
	@Override
	public synchronized void execute(Runnable command) {
		if (!shutdown) {
			while (nTasks.get() >= bound) {
				try {
					Thread.sleep(OFFER_INTERVAL_MS);
				} catch (InterruptedException e) {
					// The interrupt is turned into a rejection and the task is not queued.
					throw new RejectedExecutionException(); // convert to RejectedExecutionException to fit the API
				}
			}
			workQueue.offer(command);
			nTasks.incrementAndGet();
		}
		else {
			throw new RejectedExecutionException();
		}
	}
}
