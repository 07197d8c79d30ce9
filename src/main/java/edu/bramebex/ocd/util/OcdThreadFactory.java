package edu.bramebex.ocd.util;

import java.util.concurrent.ThreadFactory;

/**
 * Threads that run beside the traced program: named, and daemons, so they never keep it from exiting.
 */
public final class OcdThreadFactory {
	private OcdThreadFactory() { }

	public static ThreadFactory withName(final String name) {
		return new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, name);
				thread.setDaemon(true);
				return thread;
			}
		};
	}
}
