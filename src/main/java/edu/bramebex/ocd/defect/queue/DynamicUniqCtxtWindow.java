/*
 * Window that drains once it holds more distinct contexts than the target size, with a
 * queue-length cap of at least 10000. For target 50 the cap is 10000, and for target 20000 it is
 * 20000. Contexts are counted on enqueue and uncounted on drain.
 */
package edu.bramebex.ocd.defect.queue;

import edu.bramebex.ocd.defect.Event;
import edu.bramebex.ocd.util.HashMultiSet;

class DynamicUniqCtxtWindow extends WindowBase {

	private static final int HARD_LIMIT = 10000;
	private final int limit;
	private final HashMultiSet<String> uniqueContexts = new HashMultiSet<String>();

	public DynamicUniqCtxtWindow(int targetSize) {
		super(targetSize);
		limit = Math.max(targetSize, HARD_LIMIT);
	}

	@Override
	protected void eventAdded(Event event) {
		uniqueContexts.add(event.context);
	}

	@Override
	protected boolean shouldDrain() {
		return uniqueContexts.uniqueSize() > targetSize  ||
				queue.size() > limit;
	}

	@Override
	protected void eventReturned(Event event) {
		uniqueContexts.remove(event.context);
	}
}
