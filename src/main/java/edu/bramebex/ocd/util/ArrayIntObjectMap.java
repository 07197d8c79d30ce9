/*
 * Keeps the int keys in ascending order in keys[0..size), with each value at the same index in
 * values. get, put and remove find a key by binary search, and put and remove shift the tail so
 * that the order holds.
 */
package edu.bramebex.ocd.util;

import java.util.Arrays;

/**
 * A map from int keys to objects, kept in sorted arrays that grow.
 */
public class ArrayIntObjectMap<V> {
	private int[] keys;
	private Object[] values;
	private int size;

	public ArrayIntObjectMap(int initialCapacity) {
		keys = new int[Math.max(1, initialCapacity)];
		values = new Object[keys.length];
	}

	/** The value of the key, or null when absent. */
	@SuppressWarnings("unchecked")
	public V get(int key) {
		int i = Arrays.binarySearch(keys, 0, size, key);
		return i >= 0 ? (V) values[i] : null;
	}

	public void put(int key, V value) {
		int i = Arrays.binarySearch(keys, 0, size, key);
		if (i >= 0) {
			values[i] = value;
			return;
		}
		// binarySearch gave -(insertion point) - 1 for a missing key, so a result of -3 means the
		// key goes at index 2.
		i = -(i + 1);
		if (size == keys.length) {
			// The capacity starts at 1 or more, so doubling it always leaves room for one more
			// key.
			keys = Arrays.copyOf(keys, size * 2);
			values = Arrays.copyOf(values, size * 2);
		}
		System.arraycopy(keys, i, keys, i + 1, size - i);
		System.arraycopy(values, i, values, i + 1, size - i);
		keys[i] = key;
		values[i] = value;
		size++;
	}

	public void remove(int key) {
		int i = Arrays.binarySearch(keys, 0, size, key);
		if (i < 0) {
			return;
		}
		System.arraycopy(keys, i + 1, keys, i, size - i - 1);
		System.arraycopy(values, i + 1, values, i, size - i - 1);
		values[--size] = null;
	}

	public int size() {
		return size;
	}
}
