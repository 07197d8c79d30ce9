package edu.bramebex.ocd.util;

public final class EnumUtils {
	private EnumUtils() { }

	/** The constant whose name equals the given name ignoring case, or null. */
	public static <E extends Enum<E>> E valueOf(Class<E> type, String name) {
		for (E constant : type.getEnumConstants()) {
			if (constant.name().equalsIgnoreCase(name)) {
				return constant;
			}
		}
		return null;
	}
}
