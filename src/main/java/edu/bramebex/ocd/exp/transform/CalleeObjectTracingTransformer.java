package edu.bramebex.ocd.exp.transform;

import edu.bramebex.deps.asm.Opcodes;
import edu.bramebex.deps.asm.tree.ClassNode;
import edu.bramebex.deps.asm.tree.InsnList;
import edu.bramebex.deps.asm.tree.LdcInsnNode;
import edu.bramebex.deps.asm.tree.MethodInsnNode;
import edu.bramebex.deps.asm.tree.MethodNode;
import edu.bramebex.deps.asm.tree.VarInsnNode;
import edu.bramebex.ocd.trace.ASMUtil;
import edu.bramebex.ocd.trace.CalleeTracingTransformer;
import edu.bramebex.ocd.trace.TracingOptions;

/**
 * Transform a program to generate an object-based trace.
 * Every method entry, we log the this pointer and the context
 * of the calling method.
 *
 */
public class CalleeObjectTracingTransformer extends CalleeTracingTransformer {
    
    /**
     * Descriptor of the static trace(Object, String, String) method on the tracing class.
     */
    public static final String OBJ_TRACE_METHOD_DESC = "(Ljava/lang/Object;"
        + "Ljava/lang/String;Ljava/lang/String;)V";
    
    /**
     * Create a transformer that logs through the given tracing class.
     */
    public CalleeObjectTracingTransformer(Class<?> tracer,
        TracingOptions tracingOptions)
    {
        super(tracer, tracingOptions);
    }
    
    @Override
    protected InsnList generateThisLogging(final MethodNode methodNode,
        ClassNode parent)
    {
        final InsnList logInsns = new InsnList();
        // Pushes `this` as the traced object, so this only works for instance methods where local
        // slot 0 holds the receiver.
        logInsns.add(new VarInsnNode(Opcodes.ALOAD, 0));
        // The stack order (object, context, signature) must match OBJ_TRACE_METHOD_DESC.
        logInsns.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                CONTEXTBUFFER_CLASS, "getContext", "()Ljava/lang/String;"));
        logInsns.add(new LdcInsnNode(ASMUtil.buildSignature(methodNode,
                    parent)));
        logInsns.add(new MethodInsnNode(Opcodes.INVOKESTATIC, traceClass,
                "trace", OBJ_TRACE_METHOD_DESC));
        return logInsns;
    }

}
