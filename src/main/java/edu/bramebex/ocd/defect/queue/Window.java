package edu.bramebex.ocd.defect.queue;

import edu.bramebex.ocd.defect.Event;
import edu.bramebex.ocd.util.ReferenceMultiSet;

import java.util.List;

/**
* A Window maintains a record of the previous n log messages, and an index
* organized by pattern instance.
*
*/
public interface Window {
	/**
	 * Appends an event. In WindowBase, drain returns null until the subclass policy asks for
	 * removal.
	 */
	public void enqueue(Event latest);

	public Event drain();

	public List<Event> dump();

	/**
	 * Multiset of event types queued for the event's instance.
	 */
	public ReferenceMultiSet<String> slice(Event event);
}
