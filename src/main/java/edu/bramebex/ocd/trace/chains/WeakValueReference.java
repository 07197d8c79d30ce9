/*
 * Weak reference that carries its map key, so a dequeued reference can locate its entry.
 */
package edu.bramebex.ocd.trace.chains;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

class WeakValueReference<K,V> extends WeakReference<V> {
	public K key;

	WeakValueReference(K key, V val, ReferenceQueue<V> q) {
		super(val, q);
		this.key = key;
	}
}
