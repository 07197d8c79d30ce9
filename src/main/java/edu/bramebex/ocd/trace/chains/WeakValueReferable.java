/*
 * Lets a map value expose the weak reference whose clearing evicts its entry.
 */
package edu.bramebex.ocd.trace.chains;

interface WeakValueReferable<K, C> {

	WeakValueReference<K, C> getWeakPart();
}
