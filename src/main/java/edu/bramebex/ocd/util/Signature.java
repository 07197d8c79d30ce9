package edu.bramebex.ocd.util;

import edu.bramebex.deps.asm.Type;

/**
 * A method descriptor, as shown in event names.
 */
public class Signature {
	private final String methodDescriptor;

	public Signature(String methodDescriptor) {
		this.methodDescriptor = methodDescriptor;
	}

	/** The simple names of the parameter types, comma-separated: (Ljava/lang/String;[II)V gives String,int[],int. */
	public String getShortText() {
		StringBuilder text = new StringBuilder();
		for (Type argument : Type.getArgumentTypes(methodDescriptor)) {
			if (text.length() > 0) {
				text.append(',');
			}
			String name = argument.getClassName();
			text.append(name.substring(name.lastIndexOf('.') + 1));
		}
		return text.toString();
	}
}
