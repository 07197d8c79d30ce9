package edu.bramebex.ocd.util;

import java.util.concurrent.TimeUnit;

/**
 * Runs a task on the ticking thread at most once per interval.
 */
public class TimedThrottler {
	private final Runnable task;
	private final long intervalNanos;
	private long lastRun;

	public TimedThrottler(Runnable task, long interval, TimeUnit unit) {
		this.task = task;
		this.intervalNanos = unit.toNanos(interval);
		this.lastRun = System.nanoTime();
	}

	/** Runs the task when at least the interval has passed since it last ran (or since construction). */
	public void tick() {
		long now = System.nanoTime();
		if (now - lastRun >= intervalNanos) {
			lastRun = now;
			task.run();
		}
	}
}
