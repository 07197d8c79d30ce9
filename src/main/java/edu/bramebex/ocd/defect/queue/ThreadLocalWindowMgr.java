/*
 * Gives each thread its own Window, created lazily through makeWindow on that thread's first
 * currentWindow call.
 */
package edu.bramebex.ocd.defect.queue;

public class ThreadLocalWindowMgr extends WindowManager {
	final ThreadLocal<Window> localWindow = new ThreadLocal<Window>() {
		@Override
		protected Window initialValue() {
			return makeWindow();
		}
	};

	public ThreadLocalWindowMgr(int wsize, WindowFactory windowFactory) {
		super(wsize, windowFactory);
	}

	@Override
	public Window currentWindow() {
		return localWindow.get();
	}
}
