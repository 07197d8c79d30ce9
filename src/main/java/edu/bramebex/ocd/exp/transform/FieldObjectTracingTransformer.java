/*
 * Instruments instance field reads and writes so that each one calls the tracer's static
 * trace(Object, String, String) with the accessed object, a context string and a field name.
 * generateFieldLogging returns instructions that copy the object reference on the operand stack,
 * push the two strings and invoke trace. The stack is then left exactly as the original GETFIELD
 * or PUTFIELD expects it.
 */
package edu.bramebex.ocd.exp.transform;

import edu.bramebex.deps.asm.Opcodes;
import edu.bramebex.deps.asm.Type;
import edu.bramebex.deps.asm.tree.ClassNode;
import edu.bramebex.deps.asm.tree.FieldInsnNode;
import edu.bramebex.deps.asm.tree.InsnList;
import edu.bramebex.deps.asm.tree.InsnNode;
import edu.bramebex.deps.asm.tree.LdcInsnNode;
import edu.bramebex.deps.asm.tree.MethodInsnNode;
import edu.bramebex.ocd.trace.ASMUtil;
import edu.bramebex.ocd.trace.FieldTracingTransformer;
import edu.bramebex.ocd.trace.TracingOptions;

/**
 * Transform a program to generate an object-based trace.
 * Every field access, we log the this pointer and the context
 * of the calling method.
 *
 */
public class FieldObjectTracingTransformer extends FieldTracingTransformer {
    
    public static final String OBJ_TRACE_METHOD_DESC = "(Ljava/lang/Object;"
        + "Ljava/lang/String;Ljava/lang/String;)V";
    
    /**
     * Create a transformer that logs through the given tracing class.
     */
    public FieldObjectTracingTransformer(Class<?> tracer,
        TracingOptions tracingOptions)
    {
        super(tracer, tracingOptions);
    }
    
    @Override
    protected InsnList generateFieldLogging(final FieldInsnNode fieldInsnNode,
        ClassNode context)
    {
        final InsnList logInsns = new InsnList();
        int opcode = fieldInsnNode.getOpcode();

        // For GETFIELD the stack holds only objref, so DUP gives objref, objref; trace consumes
        // the top copy and the read still finds its receiver. Any other opcode, including static
        // field access, throws IllegalArgumentException.
        if (opcode == Opcodes.GETFIELD)
            logInsns.add(new InsnNode(Opcodes.DUP));
        else if (opcode == Opcodes.PUTFIELD) {
            // copy the object reference above the value being stored
            Type fieldType = Type.getType(fieldInsnNode.desc);
            // Category-1 value: objref, value becomes value, objref after SWAP and objref, value,
            // objref after DUP_X1, leaving the top copy for trace.
            if (fieldType.getSize() == 1) {
                logInsns.add(new InsnNode(Opcodes.SWAP));
                logInsns.add(new InsnNode(Opcodes.DUP_X1));
            }
            else if (fieldType.getSize() == 2) {
                // Category-2 value (long or double): objref, value becomes value, objref, value
                // after DUP2_X1, then value, objref after POP2, then objref, value, objref after
                // DUP_X2.
                logInsns.add(new InsnNode(Opcodes.DUP2_X1));
                logInsns.add(new InsnNode(Opcodes.POP2));
                logInsns.add(new InsnNode(Opcodes.DUP_X2));
            }
            else {
                throw new IllegalArgumentException();
            }                
        }
        else
            throw new IllegalArgumentException();
           
        if (context != null) {            
            logInsns.add(new LdcInsnNode(ASMUtil.buildContextString(context,
                        ASMUtil.lineNumberOf(fieldInsnNode))));
        }
        else {
            logInsns.add(new LdcInsnNode("unknown"));
        }
        // The owner converted by toJavaTypeName, a dot and the field name, with (R) or (W)
        // appended when TRACE_FIELDS_SEP_ACC is set so that reads and writes of one field can be
        // told apart.
        String traceStr = ASMUtil.toJavaTypeName(fieldInsnNode.owner) + '.'
            + fieldInsnNode.name;
        if (tracingOptions.TRACE_FIELDS_SEP_ACC)
            traceStr += '(' + (opcode == Opcodes.GETFIELD ? "R" : "W") + ')';
        logInsns.add(new LdcInsnNode(traceStr));
        logInsns.add(new MethodInsnNode(Opcodes.INVOKESTATIC, traceClass,
                "trace", OBJ_TRACE_METHOD_DESC));
        return logInsns;
    }
}
