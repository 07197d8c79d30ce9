package edu.bramebex.ocd.trace;

import edu.bramebex.deps.asm.Type;
import edu.bramebex.deps.asm.tree.AbstractInsnNode;
import edu.bramebex.deps.asm.tree.ClassNode;
import edu.bramebex.deps.asm.tree.FieldInsnNode;
import edu.bramebex.deps.asm.tree.InsnList;
import edu.bramebex.deps.asm.tree.InsnNode;
import edu.bramebex.deps.asm.tree.LdcInsnNode;
import edu.bramebex.deps.asm.tree.MethodInsnNode;
import edu.bramebex.deps.asm.tree.MethodNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Logs field accesses.
 * 
 *
 */
public class FieldTracingTransformer extends TracingTransformer {
	
	public FieldTracingTransformer(Class<?> tracer, TracingOptions tracingOptions) {
		super(tracer,tracingOptions);
	}
	
	/**
	 * Called by the superclass for each method of a class to be transformed to gather a list of instructions
	 * that need to be added or changed.  
	 * 
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected List<Modification> addTracing(ClassNode node, MethodNode methodNode) {
		// don't trace constructors, this is an easy hack to prevent multiple entries in the log
		if (TracingOptions.isConstructor(methodNode.name) || methodNode.name.equals("<clinit>")) {
			// Static initializers are skipped here as well, because isConstructor only matches
			// <init>.
			return Collections.emptyList(); // constructor
		}
		
		List<Modification> modifications = new ArrayList<>(10);

		// Sites are only collected here. The superclass inserts the code after this method
		// returns, so the list being walked never changes during the loop.
		for (AbstractInsnNode current : methodNode.instructions.toArray()) {
			if (isTraceableFieldAccess(current)) {
				// add a new modification before the current instruction
				modifications.add(new Modification(current, generateFieldLogging((FieldInsnNode)current, node), ModType.BEFORE));
			}
		}
		
		return modifications;
	}
	
	/**
	 * Only instance field reads and writes qualify, and each kind has its own option. The owner
	 * must also be neither permanently ignored nor filtered out, and the field name must not
	 * contain '$'.
	 */
	protected boolean isTraceableFieldAccess(AbstractInsnNode node) {
		// only field insns
		if (node.getType() != AbstractInsnNode.FIELD_INSN) {
			return false;
		}
		
		// skip static field access
		if (node.getOpcode() == PUTSTATIC || node.getOpcode() == GETSTATIC)
			return false;
		
		// handle reads
		if (node.getOpcode() == GETFIELD && !tracingOptions.TRACE_FIELDS_READS)
			return false;
		
		// handle writes
		if (node.getOpcode() == PUTFIELD && !tracingOptions.TRACE_FIELDS_WRITES)
			return false;

		
		// grab the field node so I can get the owner, name and signature easily
		FieldInsnNode fieldAccess = (FieldInsnNode)node;

		// skip fields from jvm classes or from the tracing library
		if (TracingOptions.permanentIgnore(fieldAccess.owner))
			return false;
		
		// skip fields that fail the filter
		if (!tracingOptions.passesTracingFilter(fieldAccess.owner, fieldAccess.name))
			return false;
		
		// skip anonymous inner classes for now
		if (fieldAccess.name.contains("$"))
			return false;
		
		return true;
	}
	
	/**
	 * Builds the instructions that pass the accessed object's identity hash code, the access context
	 * and the field name to the tracer, leaving the operand stack of the field access unchanged.
	 */
	protected InsnList generateFieldLogging(FieldInsnNode fieldInsnNode, ClassNode context) {
		int opcode = fieldInsnNode.getOpcode();

		InsnList logInsns = new InsnList();

		// Each branch leaves one extra copy of the object reference on top and keeps the original
		// operands below it. identityHashCode consumes that copy and trace consumes the int and
		// two strings, so the field instruction still finds exactly its own operands.
		if (opcode == GETFIELD) {
			logInsns.add(new InsnNode(DUP));
		} else if (opcode == PUTFIELD) {
			Type fieldType = Type.getType(fieldInsnNode.desc);
			// For a single-slot value, [obj, v] becomes [v, obj] after SWAP and then [obj, v, obj]
			// after DUP_X1.
			if (fieldType.getSize() == 1) {
				logInsns
					.add(new InsnNode(SWAP));
				logInsns
					.add(new InsnNode(DUP_X1));
			} else if (fieldType.getSize() == 2) {
				// A long or double takes two slots: [obj, v] becomes [v, obj, v] after DUP2_X1,
				// [v, obj] after POP2, then [obj, v, obj] after DUP_X2.
				logInsns
					.add(new InsnNode(DUP2_X1));
				logInsns
					.add(new InsnNode(POP2));
				logInsns
					.add(new InsnNode(DUP_X2));
			} else {
				throw new IllegalArgumentException();
			}
		} else {
			throw new IllegalArgumentException();
		}
		
		// generate trace("")
		logInsns.add(this.newIdentityHashCodeInvocation());
		if (context != null) {
			// generate in-context stack trace for log message
			logInsns.add(new LdcInsnNode(ASMUtil.buildContextString(context, ASMUtil.lineNumberOf(fieldInsnNode))));
		} else {
			// unknown context (though this case should never occur)
			logInsns.add(new LdcInsnNode("unknown"));
		}
		// The tracer gets the owner's Java type name, a dot and the field name. With separate
		// access reporting, "(R)" or "(W)" is appended.
		String traceStr = ASMUtil.toJavaTypeName(fieldInsnNode.owner) + '.' + fieldInsnNode.name;
		if (tracingOptions.TRACE_FIELDS_SEP_ACC) {
			traceStr += '(' + ((opcode == GETFIELD) ? "R" : "W") + ')';
		}
		logInsns.add(new LdcInsnNode(traceStr)); // TODO maybe add reflexive invocation to string of fieldAccess (using <init>/<clinit>-safe expression)
		logInsns.add(new MethodInsnNode(INVOKESTATIC,traceClass,TRACE_METHOD,TRACE_METHOD_DESC));
		
		return logInsns;
	}
}
