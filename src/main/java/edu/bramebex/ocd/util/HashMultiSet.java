package edu.bramebex.ocd.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A multiset that counts the occurrences of each element in a hash map.
 */
public class HashMultiSet<T> {
	private final Map<T, Integer> counts = new HashMap<T, Integer>();

	public void add(T element) {
		Integer count = counts.get(element);
		counts.put(element, count == null ? 1 : count + 1);
	}

	/** Takes away one occurrence; the element goes when its count reaches 0. */
	public void remove(T element) {
		Integer count = counts.get(element);
		if (count == null) {
			return;
		}
		if (count <= 1) {
			counts.remove(element);
		} else {
			counts.put(element, count - 1);
		}
	}

	/** The number of distinct elements. */
	public int uniqueSize() {
		return counts.size();
	}
}
