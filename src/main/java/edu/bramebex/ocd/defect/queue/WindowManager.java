/*
 * Base for strategies that decide which Window a caller gets. Subclasses obtain new windows
 * through makeWindow, which always passes the stored size.
 */
package edu.bramebex.ocd.defect.queue;

public abstract class WindowManager {
	private final int WINDOW_SIZE;
	private final WindowFactory windowFactory;

	public abstract Window currentWindow();

	protected WindowManager(int windowSize, WindowFactory windowFactory) {
		WINDOW_SIZE = windowSize;
		this.windowFactory = windowFactory;
	}

	protected Window makeWindow() {
		return windowFactory.makeWindow(WINDOW_SIZE);
	}
}
