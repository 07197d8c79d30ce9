/*
 * Uses the same draining rule as the context-based window, but counts distinct Event values
 * instead. uniqueEvents follows the queue: eventAdded adds each Event, and eventReturned removes
 * each drained one.
 */
package edu.bramebex.ocd.defect.queue;

import edu.bramebex.ocd.defect.Event;
import edu.bramebex.ocd.util.HashMultiSet;

class DynamicUniqEvtWindow extends WindowBase {

	private static final int HARD_LIMIT = 10000;
	private final int limit;
	private final HashMultiSet<Event> uniqueEvents = new HashMultiSet<Event>();

	public DynamicUniqEvtWindow(int targetSize) {
		super(targetSize);
		limit = Math.max(targetSize, HARD_LIMIT);
	}

	@Override
	protected void eventAdded(Event event) {
		uniqueEvents.add(event);
	}

	@Override
	protected boolean shouldDrain() {
		return uniqueEvents.uniqueSize() > targetSize  ||
				queue.size() > limit;
	}

	@Override
	protected void eventReturned(Event event) {
		uniqueEvents.remove(event);
	}
}
