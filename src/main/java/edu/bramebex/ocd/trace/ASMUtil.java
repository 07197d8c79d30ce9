package edu.bramebex.ocd.trace;

import edu.bramebex.deps.asm.tree.AbstractInsnNode;
import edu.bramebex.deps.asm.tree.ClassNode;
import edu.bramebex.deps.asm.tree.LineNumberNode;
import edu.bramebex.deps.asm.tree.MethodInsnNode;
import edu.bramebex.deps.asm.tree.MethodNode;
import edu.bramebex.ocd.util.IOUtils;
import edu.bramebex.ocd.util.Signature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Names of types, methods and call sites as they appear in the trace, and other ASM helpers.
 */
public final class ASMUtil {
    private ASMUtil() { }

    /** Folder, under the current directory, that receives transformed classes with trace.debug=true. */
    public static final String DEBUG_DIR = "debug";

    /** a.b.C gives a/b/C. */
    public static String toJVMTypeName(String javaTypeName) {
        return javaTypeName.replace('.', '/');
    }

    /** a/b/C gives a.b.C; a dotted name stays as it is. */
    public static String toJavaTypeName(String jvmTypeName) {
        return jvmTypeName.replace('/', '.');
    }

    /** The event name of a call: owner.name(parameters). */
    public static String buildSignature(MethodInsnNode call) {
        return buildSignature(call.owner, call.name, call.desc);
    }

    /** The event name of an executed method: owner.name(parameters), as for a call of it. */
    public static String buildSignature(MethodNode method, ClassNode owner) {
        return buildSignature(owner.name, method.name, method.desc);
    }

    private static String buildSignature(String owner, String name, String desc) {
        return toJavaTypeName(owner) + '.' + name + '(' + new Signature(desc).getShortText() + ')';
    }

    /** The call site: type:line. */
    public static String buildContextString(ClassNode cls, int line) {
        return toJavaTypeName(cls.name) + ':' + line;
    }

    /** The line of the nearest line number before the instruction, 0 where there is none. */
    public static int lineNumberOf(AbstractInsnNode insn) {
        for (AbstractInsnNode node = insn; node != null; node = node.getPrevious()) {
            if (node instanceof LineNumberNode) {
                return ((LineNumberNode) node).line;
            }
        }
        return 0;
    }

    /** Writes a transformed class to debug/internal/Name.class. */
    public static void dumpClassToDisk(String internalName, byte[] bytes) {
        File file = new File(DEBUG_DIR, internalName + ".class");
        file.getParentFile().mkdirs();
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(bytes);
        } catch (IOException e) {
            System.err.println("Cannot write " + file + ": " + e.getMessage());
        } finally {
            IOUtils.close(out);
        }
    }
}
