package edu.bramebex.ocd.defect.queue;

import edu.bramebex.ocd.defect.Event;
import edu.bramebex.ocd.util.ArrayIntObjectMap;
import edu.bramebex.ocd.util.ArrayReferenceMultiSet;
import edu.bramebex.ocd.util.CollectionUtils;
import edu.bramebex.ocd.util.ReferenceMultiSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

/**
 * Keeps queued events in arrival order, plus an index from instance to the multiset of types still
 * queued for it. Subclasses decide when to drain through the three hooks.
 */
abstract class WindowBase implements Window {
	protected final Queue<Event> queue;
	protected final ArrayIntObjectMap<ArrayReferenceMultiSet<String>> sortedEvents;
	protected final int targetSize;

	/**
	 * Constructs a new Window with the given target size.
	 */
	public WindowBase(int targetSize) {
		this.targetSize = targetSize;
		queue = new ArrayDeque<Event>();
		sortedEvents = new ArrayIntObjectMap<ArrayReferenceMultiSet<String>>(targetSize+1);
	}

	protected abstract void eventReturned(Event event);

	protected abstract void eventAdded(Event event);

	protected abstract boolean shouldDrain();

	/**
	 * Appends a log message to the Window, adding it to the proper instance
	 * sets.
	 */
	public void enqueue(Event latest) {
		queue.add(latest);
		ArrayReferenceMultiSet<String> latestSlice = sortedEvents.get(latest.instance);
		if (latestSlice==null) {
			latestSlice = new ArrayReferenceMultiSet<String>(4);
			sortedEvents.put(latest.instance, latestSlice);
		}
		latestSlice.add(latest.type);
		// The hook runs after indexing, so subclass counts already include latest.
		eventAdded(latest);
	}

	/**
	 * Cache of the most recently drained event and its slice. This lets slice() answer for that
	 * event after its instance entry was removed. The cached slice no longer contains the drained
	 * type.
	 */
	private ArrayReferenceMultiSet<String> lastSlice = null;
	private Event lastEvent = null;

	/**
	 * If this window does not need to drain, returns null.
	 * Otherwise, returns the Event that has been drained from the Window.
	 */
	@Override
	public Event drain() {
		if (shouldDrain()) {
			// Removes one event per call, so callers must repeat until null to get back under the
			// policy.
			Event oldest = lastEvent = queue.remove();
			ArrayReferenceMultiSet<String> expiringSlice = lastSlice = sortedEvents.get(oldest.instance);
			expiringSlice.remove(oldest.type);
			// Dropping empty slices keeps the index limited to instances that still have queued
			// events.
			if (expiringSlice.isEmpty()) {
				sortedEvents.remove(oldest.instance);
			}
			eventReturned(oldest);
			return oldest;
		} else {
			return null;
		}
	}

	@Override
	public List<Event> dump() {
		return new ArrayList<Event>(queue);
	}

	/**
	 * Returns the event types recorded for the given event's instance.
	 *
	 * For performance reasons, use the result of this function quickly (at least
	 * before making any further updates to this Window object).
	 */
	@Override
	public ReferenceMultiSet<String> slice(Event event) {
		// Identity comparison: only the exact event object last drained hits the cache.
		if (event == lastEvent) {
			return lastSlice;
		} else {
			ArrayReferenceMultiSet<String> slice = sortedEvents.get(event.instance);
			if (slice != null) {
				return slice;
			} else {
				// An unknown instance gets an empty set, never null.
				return CollectionUtils.emptyReferenceMultiSet();
			}
		}
	}
}
