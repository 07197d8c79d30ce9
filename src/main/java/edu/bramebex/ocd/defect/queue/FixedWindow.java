/*
 * Window that drains its oldest event whenever the queue holds more than targetSize events, with
 * no extra bookkeeping.
 */
package edu.bramebex.ocd.defect.queue;

import edu.bramebex.ocd.defect.Event;

class FixedWindow extends WindowBase {
	public FixedWindow(int targetSize) {
		super(targetSize);
	}

	@Override
	protected void eventAdded(Event event) { }

	@Override
	protected boolean shouldDrain() {
		return queue.size() > targetSize;
	}

	@Override
	protected void eventReturned(Event event) { }
}
