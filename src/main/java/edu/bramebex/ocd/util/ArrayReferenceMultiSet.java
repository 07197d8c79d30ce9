/*
 * Stores the occurrences in insertion order in elements[0..size). add appends, while remove and
 * containsAny search linearly through indexOf. The iterator reads the live array and size, so it
 * sees any later adds and shifts.
 */
package edu.bramebex.ocd.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A {@link ReferenceMultiSet} backed by an array that grows; each occurrence takes a slot.
 */
public class ArrayReferenceMultiSet<T> implements ReferenceMultiSet<T> {
	private Object[] elements;
	private int size;

	public ArrayReferenceMultiSet(int initialCapacity) {
		elements = new Object[Math.max(1, initialCapacity)];
	}

	public void add(T element) {
		if (size == elements.length) {
			elements = Arrays.copyOf(elements, size * 2);
		}
		elements[size++] = element;
	}

	/** Takes away one occurrence of the element, if there is one. */
	public boolean remove(T element) {
		int i = indexOf(element);
		if (i < 0) {
			return false;
		}
		// Shifts the later slots left by one so the occurrences stay contiguous and in order;
		// clearing the freed last slot drops its reference.
		System.arraycopy(elements, i + 1, elements, i, size - i - 1);
		elements[--size] = null;
		return true;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	@Override
	public boolean containsAny(T a, T b) {
		return indexOf(a) >= 0 || indexOf(b) >= 0;
	}

	private int indexOf(Object element) {
		for (int i = 0; i < size; i++) {
			// The == test lets a null element match a null slot, where equals could not be called.
			if (elements[i] == element || (element != null && element.equals(elements[i]))) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public Iterator<T> iterator() {
		return new Iterator<T>() {
			int next = 0;

			@Override
			public boolean hasNext() {
				return next < size;
			}

			@SuppressWarnings("unchecked")
			@Override
			public T next() {
				if (next >= size) {
					throw new NoSuchElementException();
				}
				return (T) elements[next++];
			}
		};
	}
}
