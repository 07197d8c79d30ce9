package edu.bramebex.ocd.trace;

import edu.bramebex.deps.asm.ClassVisitor;
import edu.bramebex.deps.asm.Opcodes;

/**
 * Sends a whole class to one visitor if it is an interface, and to another if not.
 */
public class IfInterfaceClassVisitor extends ClassVisitor {
    private final ClassVisitor ifInterface;
    private final ClassVisitor otherwise;

    public IfInterfaceClassVisitor(ClassVisitor ifInterface, ClassVisitor otherwise) {
        super(Opcodes.ASM9);
        this.ifInterface = ifInterface;
        this.otherwise = otherwise;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        cv = (access & Opcodes.ACC_INTERFACE) != 0 ? ifInterface : otherwise;
        super.visit(version, access, name, signature, superName, interfaces);
    }
}
