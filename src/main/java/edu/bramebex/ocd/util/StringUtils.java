/*
 * Prefix test over an array of prefixes; an empty array gives false.
 */
package edu.bramebex.ocd.util;

public final class StringUtils {
	private StringUtils() { }

	public static boolean startsWithOneOf(String s, String[] prefixes) {
		for (String prefix : prefixes) {
			if (s.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}
}
