package edu.bramebex.ocd.view;

/**
 * An option's name and value, as the control page shows them.
 */
public class OptionBean {
	private final String name;
	private final String value;

	public OptionBean(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
