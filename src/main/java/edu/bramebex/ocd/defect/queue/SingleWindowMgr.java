/*
 * Hands every caller the same Window, built once at construction, so all threads share it.
 */
package edu.bramebex.ocd.defect.queue;

public class SingleWindowMgr extends WindowManager {
	private final Window window;

	public SingleWindowMgr(int wsize, WindowFactory windowFactory) {
		super(wsize, windowFactory);
		window = makeWindow();
	}

	@Override
	public Window currentWindow() {
		return window;
	}
}
