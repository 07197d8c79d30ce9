/*
 * Wraps a map whose values each expose a weak reference, and before every map operation drains a
 * reference queue, removing the entry whose key a cleared reference carries. Entries thus
 * disappear once their weakly held object is collected, but only at the next call on this map;
 * views from keySet, entrySet and values are the delegate's own and are not cleaned while in use.
 */
package edu.bramebex.ocd.trace.chains;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

class FinalizingValueMap<K, V extends WeakValueReferable<K, R>, R> implements Map<K, V> {
	private final Map<K, V> delegate;
	@SuppressWarnings("unchecked")
	private void processQueue() {
		Reference<? extends R> ref;
	    while ((ref = queue.poll()) != null) {
	    	// Only WeakValueReference instances carry a key to look up, so other reference kinds
	    	// on the queue are skipped.
	    	if (ref instanceof WeakValueReference) {
	    		WeakValueReference<K,R> wvRef = (WeakValueReference<K, R>) ref;
	    		V val = delegate.get(wvRef.key);
	    		// Removes only if the entry still holds this same reference; a value whose weak
	    		// part was replaced after the old object was collected keeps its entry.
	    		if (val != null && val.getWeakPart() == wvRef) {
	    			delegate.remove(wvRef.key);
	    		}
	    	}
	    }
	}
	private final ReferenceQueue<R> queue;
    
	/**
	 * Create a new FinalizingValueMap.
	 * 
	 * @param toDecorate The map to decorate.
	 */
    public FinalizingValueMap(Map<K, V> toDecorate,
    		ReferenceQueue<R> refQ) {
    	delegate = toDecorate;
    	queue = refQ;
    }

	@Override
	public boolean containsValue(Object value) {
		this.processQueue();
		return delegate.containsValue(value);
	}

	@Override
	public Set<K> keySet() {
		this.processQueue();
		return delegate.keySet();
	}

	@Override
	public Set<java.util.Map.Entry<K, V>> entrySet() {
		this.processQueue();
		return delegate.entrySet();
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		this.processQueue();
		delegate.putAll(m);
	}

	@Override
	public Collection<V> values() {
		this.processQueue();
		return delegate.values();
	}

	@Override
	public int size() {
		this.processQueue();
		return delegate.size();
	}

	@Override
	public boolean isEmpty() {
		this.processQueue();
		return delegate.isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		this.processQueue();
		return delegate.containsKey(key);
	}

	@Override
	public V get(Object key) {
		this.processQueue();
		return delegate.get(key);
	}

	@Override
	public V put(K key, V value) {
		this.processQueue();
		return delegate.put(key, value);
	}

	@Override
	public V remove(Object key) {
		this.processQueue();
		return delegate.remove(key);
	}

	@Override
	public void clear() {
		this.processQueue();
		delegate.clear();
	}	    
}
