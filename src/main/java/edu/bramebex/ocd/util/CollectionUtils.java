/*
 * Static helpers: an overlap test between two collections and one shared empty multiset.
 */
package edu.bramebex.ocd.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public final class CollectionUtils {
	private CollectionUtils() { }

	/** Returns true when the two collections share an element. */
	public static boolean containsAny(Collection<?> a, Collection<?> b) {
		// Calls b.contains once for each element of a and stops at the first hit, so an empty a
		// gives false.
		for (Object element : a) {
			if (b.contains(element)) {
				return true;
			}
		}
		return false;
	}

	private static final ReferenceMultiSet<Object> EMPTY_REFERENCE_MULTISET = new ReferenceMultiSet<Object>() {
		@Override
		public boolean containsAny(Object a, Object b) {
			return false;
		}

		@Override
		public Iterator<Object> iterator() {
			return Collections.emptyIterator();
		}
	};

	@SuppressWarnings("unchecked")
	public static <T> ReferenceMultiSet<T> emptyReferenceMultiSet() {
		// A single instance serves every element type; the unchecked cast holds because the set
		// never contains anything.
		return (ReferenceMultiSet<T>) EMPTY_REFERENCE_MULTISET;
	}
}
