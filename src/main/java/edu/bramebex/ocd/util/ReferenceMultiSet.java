package edu.bramebex.ocd.util;

/**
 * A multiset of elements compared with equals().
 */
public interface ReferenceMultiSet<T> extends Iterable<T> {
	/** Returns true when a or b is in the set. */
	boolean containsAny(T a, T b);
}
