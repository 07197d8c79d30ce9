/*
 * Wraps each key in a weak reference that hashes and compares by the key's identity, and stores
 * that reference in a HashMap. put registers the reference with a queue. Every get, put and
 * entrySet first drops the entries whose references the collector has queued.
 */
package edu.bramebex.ocd.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A map whose keys are compared by identity and held weakly: an entry goes once its key
 * has been collected.
 */
public class WeakKeyIdentityHashMap<K, V> extends AbstractMap<K, V> {
	private final Map<IdentityWeakReference, V> map = new HashMap<IdentityWeakReference, V>();
	private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

	@Override
	public V get(Object key) {
		expungeStaleEntries();
		// The lookup reference needs no queue, because it only serves as a probe and is never
		// stored.
		return map.get(new IdentityWeakReference(key, null));
	}

	@Override
	public V put(K key, V value) {
		expungeStaleEntries();
		return map.put(new IdentityWeakReference(key, queue), value);
	}

	/** A snapshot of the entries whose keys are still alive. */
	@SuppressWarnings("unchecked")
	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		expungeStaleEntries();
		Set<Map.Entry<K, V>> entries = new LinkedHashSet<Map.Entry<K, V>>();
		for (Map.Entry<IdentityWeakReference, V> entry : map.entrySet()) {
			Object key = entry.getKey().get();
			if (key != null) {
				entries.add(new SimpleEntry<K, V>((K) key, entry.getValue()));
			}
		}
		return entries;
	}

	private void expungeStaleEntries() {
		Reference<?> ref;
		while ((ref = queue.poll()) != null) {
			// A queued reference has lost its key, so it equals only itself, and the hash kept at
			// construction lets remove still find it.
			map.remove(ref);
		}
	}

	private static final class IdentityWeakReference extends WeakReference<Object> {
		private final int hash;

		IdentityWeakReference(Object key, ReferenceQueue<Object> queue) {
			super(key, queue);
			// The hash is taken while the key is alive, so it stays the same after the key is
			// collected.
			hash = System.identityHashCode(key);
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof IdentityWeakReference)) {
				return false;
			}
			Object key = get();
			return key != null && key == ((IdentityWeakReference) o).get();
		}
	}
}
