/*
 * Backs the set with a multiset that holds at most one occurrence of each element, because add
 * checks for the element first; contains and the iterator go straight to that multiset.
 */
package edu.bramebex.ocd.util;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * A small {@link java.util.Set} backed by an array that grows; elements are compared with equals().
 */
public class ArrayReferenceSet<T> extends AbstractSet<T> {
	private final ArrayReferenceMultiSet<T> elements;
	private int size;

	public ArrayReferenceSet(int initialCapacity) {
		elements = new ArrayReferenceMultiSet<T>(initialCapacity);
	}

	@Override
	public boolean add(T element) {
		// Passing the element twice turns containsAny into a single contains test.
		if (elements.containsAny(element, element)) {
			return false;
		}
		elements.add(element);
		size++;
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean contains(Object element) {
		return elements.containsAny((T) element, (T) element);
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public Iterator<T> iterator() {
		return elements.iterator();
	}
}
