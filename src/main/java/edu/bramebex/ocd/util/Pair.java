/*
 * Holds two final values, first and second; instances come only from the static factory of.
 */
package edu.bramebex.ocd.util;

public final class Pair<A, B> {
	public final A first;
	public final B second;

	private Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public static <A, B> Pair<A, B> of(A first, B second) {
		return new Pair<A, B>(first, second);
	}
}
