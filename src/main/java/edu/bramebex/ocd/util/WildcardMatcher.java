package edu.bramebex.ocd.util;

/**
 * Whole-string glob matching: '*' matches any run of characters (possibly none),
 * '?' matches one character, everything else matches itself.
 */
public class WildcardMatcher {

	public boolean match(String s, String pattern) {
		int si = 0;
		int pi = 0;
		int starPi = -1;
		int starSi = 0;
		while (si < s.length()) {
			if (pi < pattern.length() && (pattern.charAt(pi) == '?' || pattern.charAt(pi) == s.charAt(si))) {
				si++;
				pi++;
			} else if (pi < pattern.length() && pattern.charAt(pi) == '*') {
				starPi = pi++;
				starSi = si;
			} else if (starPi >= 0) {
				// let the last '*' take one more character
				pi = starPi + 1;
				si = ++starSi;
			} else {
				return false;
			}
		}
		while (pi < pattern.length() && pattern.charAt(pi) == '*') {
			pi++;
		}
		return pi == pattern.length();
	}
}
