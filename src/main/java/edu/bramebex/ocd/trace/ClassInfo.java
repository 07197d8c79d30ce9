package edu.bramebex.ocd.trace;

import edu.bramebex.deps.asm.ClassReader;
import edu.bramebex.deps.asm.Opcodes;
import edu.bramebex.deps.asm.Type;
import edu.bramebex.ocd.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * What {@link TypeUtils} asks of a class that is not loaded, read from its class file through the
 * class loader's resources, never by loading the class.
 */
class ClassInfo {
    private final String name;
    private final ClassLoader loader;
    private final boolean isInterface;
    private final String superName;
    private final String[] interfaces;

    ClassInfo(String internalName, ClassLoader loader) {
        this.name = internalName;
        this.loader = loader != null ? loader : ClassLoader.getSystemClassLoader();
        InputStream in = this.loader.getResourceAsStream(internalName + ".class");
        if (in == null) {
            throw new IllegalArgumentException("Class file not found: " + internalName);
        }
        try {
            ClassReader reader = new ClassReader(in);
            isInterface = (reader.getAccess() & Opcodes.ACC_INTERFACE) != 0;
            superName = reader.getSuperName();
            interfaces = reader.getInterfaces();
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read class file of " + internalName, e);
        } finally {
            IOUtils.close(in);
        }
    }

    boolean isInterface() {
        return isInterface;
    }

    /** The superclass, null for java/lang/Object. */
    ClassInfo getSuperclass() {
        return superName == null ? null : new ClassInfo(superName, loader);
    }

    Type getType() {
        return Type.getObjectType(name);
    }

    /** True when other is this class, or extends or implements it, directly or not. */
    boolean isAssignableFrom(ClassInfo other) {
        if (name.equals("java/lang/Object") || name.equals(other.name)) {
            return true;
        }
        ClassInfo superclass = other.getSuperclass();
        if (superclass != null && isAssignableFrom(superclass)) {
            return true;
        }
        for (String iface : other.interfaces) {
            if (isAssignableFrom(new ClassInfo(iface, loader))) {
                return true;
            }
        }
        return false;
    }
}
