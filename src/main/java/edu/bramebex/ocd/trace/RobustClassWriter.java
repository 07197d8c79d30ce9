package edu.bramebex.ocd.trace;

import edu.bramebex.deps.asm.ClassWriter;
import edu.bramebex.deps.asm.Type;

/**
 * This implementation uses the reflection API and the supplied class loader to
 * determine super classes of the current verifier frame relative to the class
 * being currently modified.
 */
public class RobustClassWriter extends ClassWriter {

	private final ClassLoader contextCL;

	RobustClassWriter(ClassLoader contextCL, int flags) {
		super(flags);
		this.contextCL = contextCL;
	}

	/**
	 * ASM calls this while computing frames. Any exception from the class lookup, such as a
	 * missing class, makes Object the common type instead of failing the write.
	 */
	@Override
	protected String getCommonSuperClass(String type1, String type2) {
		try {
			Type c = Type.getObjectType(type1);
			Type d = Type.getObjectType(type2);

			if (TypeUtils.isAssignableFrom(c, d, contextCL)) {
				return type1;
			}
			if (TypeUtils.isAssignableFrom(d, c, contextCL)) {
				return type2;
			}

			// If either is an interface, use Object.
			if (TypeUtils.isInterface(c, contextCL) || TypeUtils.isInterface(d, contextCL)) {
				return "java/lang/Object";
			} else {
				// This walks up type1's superclasses until one can hold type2. Object always can,
				// so the loop ends there at the latest.
				do {
					c = TypeUtils.getSuperClass(c, contextCL);
				} while (!TypeUtils.isAssignableFrom(c, d, contextCL));
				return c.getInternalName();
			}
		} catch (Exception e) {
			// cannot find common super class.
			return "java/lang/Object";
		}
	}

}
