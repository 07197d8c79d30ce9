/*
 * Tracks one chain: its last object, held weakly, and a bitmask of the instance bits seen since
 * the chain began.
 */
package edu.bramebex.ocd.trace.chains;

class ChainState implements WeakValueReferable<Integer, Object> {
	ChainState() { }
	int seen = 0;
	
	WeakValueReference<Integer, Object> lastObj;
	
	boolean hasSeen(int id) {
		// True if any bit of id is already set, so an id of 0 never counts as seen.
		return (seen & id) != 0;
	}
	
	int numSeen() {
		return Integer.bitCount(seen);
	}
	
	void update(WeakValueReference<Integer, Object> newObjRef,
			int which) {
		lastObj = newObjRef;
		seen |= which;
	}

	@Override
	public WeakValueReference<Integer, Object> getWeakPart() {
		return lastObj;
	}
}
