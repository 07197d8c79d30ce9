package edu.bramebex.ocd.util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.kohsuke.args4j.Option;

public final class OptionUtils {
	private OptionUtils() { }

	/**
	 * The name and current value, as text, of each {@link Option} field of the bean, in declaration order.
	 */
	public static List<Pair<String, String>> reflectOptions(Object bean) {
		List<Pair<String, String>> options = new ArrayList<Pair<String, String>>();
		for (Field field : bean.getClass().getFields()) {
			Option option = field.getAnnotation(Option.class);
			if (option != null) {
				try {
					options.add(Pair.of(option.name(), String.valueOf(field.get(bean))));
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return options;
	}
}
