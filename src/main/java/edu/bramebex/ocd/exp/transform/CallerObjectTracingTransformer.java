/*
 * Instruments bytecode so that traced calls and new objects are logged through a static
 * trace(Object, String, String) method of the configured tracer class. The arguments are an object
 * reference, a context string and a signature. Both overrides build instruction sequences for the
 * inherited CallerTracingTransformer and differ only in how the two string arguments are formed.
 */
package edu.bramebex.ocd.exp.transform;

import edu.bramebex.deps.asm.Opcodes;
import edu.bramebex.deps.asm.tree.ClassNode;
import edu.bramebex.deps.asm.tree.InsnList;
import edu.bramebex.deps.asm.tree.LdcInsnNode;
import edu.bramebex.deps.asm.tree.MethodInsnNode;
import edu.bramebex.deps.asm.tree.MethodNode;
import edu.bramebex.deps.asm.tree.VarInsnNode;
import edu.bramebex.ocd.trace.ASMUtil;
import edu.bramebex.ocd.trace.CallerTracingTransformer;
import edu.bramebex.ocd.trace.TracingOptions;

import java.util.Map;

/**
 * Transform a program to generate an object-based trace.
 * Every method call logged, we generate an event after the constructor
 * call which records the this pointer.
 *
 */
public class CallerObjectTracingTransformer extends CallerTracingTransformer {
    
    public static final String OBJ_TRACE_METHOD_DESC = "(Ljava/lang/Object;"
        + "Ljava/lang/String;Ljava/lang/String;)V";
    
    /**
     * Create a transformer that logs through the given tracing class.
     */
    public CallerObjectTracingTransformer(Class<?> tracer,
        TracingOptions tracingOptions)
    {
        super(tracer, tracingOptions);
    }
    
    @Override
    protected InsnList generateThisLogging(MethodNode constructor,
        ClassNode parent)
    {
        // Pushes local slot 0 (this, inside a constructor), a fixed "unknown" context and the
        // constructor's signature, then calls trace, so the net stack effect is zero.
        final InsnList logInsns = new InsnList();
        logInsns.add(new VarInsnNode(Opcodes.ALOAD, 0));
        logInsns.add(new LdcInsnNode("unknown"));
        logInsns.add(new LdcInsnNode(ASMUtil.buildSignature(constructor,
                    parent)));
        logInsns.add(new MethodInsnNode(Opcodes.INVOKESTATIC, traceClass,
                "trace", OBJ_TRACE_METHOD_DESC));
        return logInsns;
    }

    @Override
    protected void addTracingInsns(MethodInsnNode invocation, ClassNode context,
        InsnList logInsns,
        Map<MethodInsnNode, CallerTracingTransformer.ChainID> chains)
    {
        // Only the two String arguments are appended here. No instruction pushes the Object
        // argument, so the trace call matches its descriptor only if an object reference is
        // already on the operand stack when these instructions run.
        if (invocation == null)
            throw new IllegalArgumentException();
        // With no enclosing class the context falls back to "unknown"; otherwise it combines that
        // class with the source line of the invocation.
        if (context != null) {            
            logInsns.add(new LdcInsnNode(ASMUtil.buildContextString(context,
                        ASMUtil.lineNumberOf(invocation))));
        }
        else {
            logInsns.add(new LdcInsnNode("unknown"));
        }
        logInsns.add(new LdcInsnNode(ASMUtil.buildSignature(invocation)));
        logInsns.add(new MethodInsnNode(Opcodes.INVOKESTATIC, traceClass,
                "trace", OBJ_TRACE_METHOD_DESC));
    }
}
