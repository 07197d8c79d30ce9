/*
 * Lists the window strategies. Each constant acts as a factory that builds its matching window
 * class, using the requested size as the target.
 */
package edu.bramebex.ocd.defect.queue;

public enum WindowType implements WindowFactory {
	FIXED {
		@Override
		public Window makeWindow(int size) {
			return new FixedWindow(size);
		}
	},
	DYNAMIC_UNIQUE_EVENTS {
		@Override
		public Window makeWindow(int size) {
			return new DynamicUniqEvtWindow(size);
		}
	},
	DYNAMIC_UNIQUE_CONTEXTS {
		@Override
		public Window makeWindow(int size) {
			return new DynamicUniqCtxtWindow(size);
		}
	}
	;
}
