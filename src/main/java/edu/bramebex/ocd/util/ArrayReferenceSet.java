package edu.bramebex.ocd.util;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A small {@link java.util.Set} backed by an array that grows; elements are compared with equals().
 */
public class ArrayReferenceSet<T> extends AbstractSet<T> {
	private Object[] elements;
	private int size;

	public ArrayReferenceSet(int initialCapacity) {
		elements = new Object[Math.max(1, initialCapacity)];
	}

	@Override
	public boolean add(T element) {
		if (contains(element)) {
			return false;
		}
		if (size == elements.length) {
			elements = Arrays.copyOf(elements, size * 2);
		}
		elements[size++] = element;
		return true;
	}

	@Override
	public boolean contains(Object element) {
		for (int i = 0; i < size; i++) {
			if (elements[i] == element || (element != null && element.equals(elements[i]))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int size() {
		return size;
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

			@Override
			public void remove() {
				if (next == 0) {
					throw new IllegalStateException();
				}
				next--;
				System.arraycopy(elements, next + 1, elements, next, size - next - 1);
				elements[--size] = null;
			}
		};
	}
}
