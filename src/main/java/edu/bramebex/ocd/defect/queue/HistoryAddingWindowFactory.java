package edu.bramebex.ocd.defect.queue;

import edu.bramebex.ocd.defect.Event;
import edu.bramebex.ocd.util.ReferenceMultiSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

/**
 * A simple wrapper that keeps a bounded Queue of the Event objects drained from
 * the delegate Window and puts them ahead of the Event objects dumped by the
 * delegate Window object.
 */
public class HistoryAddingWindowFactory implements WindowFactory {
	private final WindowFactory source;

	public HistoryAddingWindowFactory(WindowFactory source) {
		this.source = source;
	}

	@Override
	public Window makeWindow(int size) {
		return new Window() {
			// Every window made here gets its own delegate and history.
			final Window delegate = source.makeWindow(size);
			// The history briefly holds size+1 events before it is trimmed.
			final Queue<Event> history = new ArrayDeque<Event>(size+1);

			@Override
			public void enqueue(Event latest) {
				delegate.enqueue(latest);
			}

			@Override
			public Event drain() {
				Event evt = delegate.drain();
				if (evt != null) {
					history.add(evt);
					// Keeps only the last size drained events and discards the oldest first.
					if (history.size() > size) {
						history.remove();
					}
				}
				return evt;
			}

			@Override
			public List<Event> dump() {
				// History events left the delegate earlier, so they come first to keep the dump
				// oldest-first.
				List<Event> dump = new ArrayList<Event>(history);
				dump.addAll(delegate.dump());
				return dump;
			}

			@Override
			public ReferenceMultiSet<String> slice(Event event) {
				// Slices cover only the delegate's events, not the history.
				return delegate.slice(event);
			}
		};
	}
}
