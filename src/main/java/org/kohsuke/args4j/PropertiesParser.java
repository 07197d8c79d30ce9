package org.kohsuke.args4j;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.kohsuke.args4j.spi.BooleanOptionHandler;
import org.kohsuke.args4j.spi.OptionHandler;
import org.kohsuke.args4j.spi.Parameters;

/**
 * Sets the {@link Option} fields of one or more beans from properties whose keys are the option names.
 * Keys that name no option of the beans are passed over.
 */
public class PropertiesParser {
	private final Map<String, OptionHandler<?>> handlers = new HashMap<String, OptionHandler<?>>();

	public PropertiesParser(Object... optionBeans) {
		for (Object bean : optionBeans) {
			for (OptionHandler<?> handler : new CmdLineParser(bean).getOptions()) {
				NamedOptionDef option = (NamedOptionDef) handler.option;
				handlers.put(option.name(), handler);
				for (String alias : option.aliases()) {
					handlers.put(alias, handler);
				}
			}
		}
	}

	public void interpretProperties(Properties properties) throws CmdLineException {
		for (String name : properties.stringPropertyNames()) {
			OptionHandler<?> handler = handlers.get(name);
			if (handler != null) {
				set(handler, name, properties.getProperty(name).trim());
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static void set(OptionHandler<?> handler, final String name, final String value) throws CmdLineException {
		if (handler instanceof BooleanOptionHandler) {
			// args4j's own handler only ever sets a flag to true
			if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
				throw new CmdLineException(handler.owner, "\"" + value + "\" is not a valid value for \"" + name + "\"");
			}
			((OptionHandler<Boolean>) handler).setter.addValue(Boolean.valueOf(value));
			return;
		}
		handler.parseArguments(new Parameters() {
			@Override
			public String getParameter(int idx) throws CmdLineException {
				// args4j's handlers read the option name at -1 for their messages
				return idx < 0 ? name : value;
			}

			@Override
			public int size() {
				return 1;
			}
		});
	}
}
