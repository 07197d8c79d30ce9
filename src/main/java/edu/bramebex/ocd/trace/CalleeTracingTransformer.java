package edu.bramebex.ocd.trace;

import edu.bramebex.deps.asm.Opcodes;
import edu.bramebex.deps.asm.tree.AbstractInsnNode;
import edu.bramebex.deps.asm.tree.ClassNode;
import edu.bramebex.deps.asm.tree.InsnList;
import edu.bramebex.deps.asm.tree.LdcInsnNode;
import edu.bramebex.deps.asm.tree.MethodInsnNode;
import edu.bramebex.deps.asm.tree.MethodNode;
import edu.bramebex.deps.asm.tree.VarInsnNode;
import edu.bramebex.ocd.trace.callee.ContextBuffer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Transformer for tracing callee function calls.
 */
public class CalleeTracingTransformer extends TracingTransformer {

  public static final String CONTEXTBUFFER_CLASS = ASMUtil
      .toJVMTypeName(ContextBuffer.class.getName());
  public static final String CONTEXT_GET_METHOD = "getContext";
  public static final String CONTEXT_GET_METHOD_DESC = "()Ljava/lang/String;";
  public static final String CONTEXT_POST_METHOD = "postContext";
  /**
   * These descriptors must match ContextBuffer's real signatures, or instrumented classes fail to
   * link at run time.
   */
  public static final String CONTEXT_POST_METHOD_DESC = "(Ljava/lang/String;)V";

  public CalleeTracingTransformer(Class<?> tracer, TracingOptions tracingOptions) {
    super(tracer, tracingOptions);
  }

  /**
   * Adds callee function tracing to a list of instructions of a {@link MethodNode}.
   */
  @Override
  protected List<Modification> addTracing(ClassNode classNode, MethodNode methodNode) {
    final List<Modification> modifications = new ArrayList<Modification>(10);
    AbstractInsnNode firstRealInsn = null;
    // For constructors, generate instrumentation after the constructor invocation of the super
    // class.
    if (TracingOptions.isConstructor(methodNode.name)) {
      // Search for the super-class constructor invocation, skipping those paired with a NEW.
      int nesting = 0;
      AbstractInsnNode insn = methodNode.instructions.getFirst();
      while (insn != null) {
        // Each NEW is later matched by its own INVOKESPECIAL. Counting NEWs skips those, so the
        // first unmatched INVOKESPECIAL is the super or this constructor call.
        if (insn.getOpcode() == Opcodes.INVOKESPECIAL) {
          if (nesting == 0) {
            if (isTraceableExecution(methodNode, classNode)) {
              // Logging goes after that call because ALOAD 0 cannot be passed to another method
              // before the object is initialized. The verifier would reject it.
              modifications.add(new Modification(insn, generateThisLogging(methodNode, classNode),
                  ModType.AFTER));
            }
            // Scanning for invocations starts after the super call, so calls before it get no
            // context posting. If no such call is found, firstRealInsn stays null and nothing is
            // posted.
            firstRealInsn = insn.getNext();
            break;
          }
          nesting--;
        } else if (insn.getOpcode() == Opcodes.NEW) {
          nesting++;
        }
        insn = insn.getNext();
      }

    } else {
      firstRealInsn = methodNode.instructions.getFirst();

      // Add callee function logging as soon as possible.
      if (isTraceableExecution(methodNode, classNode)) {
        // Only non-constructor methods are filtered by this purity check. Constructors are always
        // logged when traceable.
        if (!tracingOptions.TRACE_CALLEE_SKIPPURE || !isTriviallySideEffectFree(methodNode)) {
          modifications.add(new Modification(firstRealInsn,
              generateThisLogging(methodNode, classNode), ModType.BEFORE));
        }
      }
    }

    // Add callee invocation logging for constructor invocations and method call.
    // Search through the instruction list.
    AbstractInsnNode insn = firstRealInsn;
    while (insn != null) {
      // Posting goes before each call so the context is buffered before the callee's entry logging
      // reads it.
      if (isTraceableInvocation(insn)) {
        modifications.add(new Modification(insn, generateContextPosting(insn, classNode),
            ModType.BEFORE));
      }

      insn = insn.getNext();
    }

    return modifications;
  }

  private static final List<String> PURE_PREFIXES = Arrays.asList("get", "has", "is", "contains");
  private static final List<String> PURE_METHODS = Arrays.asList("length", "size", "contains");

  /**
   * Exact names match. A prefix must be followed by an uppercase letter, so "getX" matches but
   * "get" and "getter" do not.
   */
  private static boolean hasPureStyleName(String name) {
    int nameLength = name.length();
    for (String method : PURE_METHODS) {
      if (name.equals(method)) {
        return true;
      }
    }
    for (String prefix : PURE_PREFIXES) {
      int prefixLength = prefix.length();
      if (nameLength > prefixLength && name.startsWith(prefix)
          && Character.isUpperCase(name.charAt(prefixLength))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true if the method is trivially side effect free.
   */
  private boolean isTriviallySideEffectFree(MethodNode node) {
    // Any array store, call or field write makes the method impure. With heuristics on, a method
    // whose own name looks pure has its calls ignored. The callee names are never checked.
    AbstractInsnNode insn = node.instructions.getFirst();
    while (insn != null) {
      switch (insn.getOpcode()) {
      case Opcodes.IASTORE: // fall through
      case Opcodes.LASTORE: // fall through
      case Opcodes.FASTORE: // fall through
      case Opcodes.DASTORE: // fall through
      case Opcodes.AASTORE: // fall through
      case Opcodes.BASTORE: // fall through
      case Opcodes.CASTORE: // fall through
      case Opcodes.SASTORE: // fall through
      case Opcodes.INVOKEVIRTUAL: // fall through
      case Opcodes.INVOKESPECIAL: // fall through
      case Opcodes.INVOKESTATIC: // fall through
      case Opcodes.INVOKEINTERFACE: // fall through
      case Opcodes.INVOKEDYNAMIC:
        if (tracingOptions.TRACE_CALLEE_PURITY_HEURISTICS && hasPureStyleName(node.name)) {
          break;
        }
        return false;
      // Field writes disqualify the method even when its name looks pure.
      case Opcodes.PUTSTATIC: // fall through
      case Opcodes.PUTFIELD:
        return false;
      default:
        break;
      }
      insn = insn.getNext();
    }
    return true;
  }

  /**
   * Generates the instructions to log the current callee context through the ContextBuffer class.
   * 
   * @param methodNode Method being traced.
   * @param parent Parent class context.
   * @return {@link InsnList} of bytecode instructions to add to the class.
   */
  protected InsnList generateThisLogging(MethodNode methodNode, ClassNode parent) {
    final InsnList logInsns = new InsnList();

    // Leaves an int hash, the buffered context and the signature on the stack. This order must
    // match the trace descriptor (ILjava/lang/String;Ljava/lang/String;)V.
    logInsns.add(new VarInsnNode(Opcodes.ALOAD, 0)); // OBJECTREF
    logInsns.add(newIdentityHashCodeInvocation()); // HASHCODE
    // Add the buffered context logging for this context.
    logInsns.add(new MethodInsnNode(Opcodes.INVOKESTATIC, CONTEXTBUFFER_CLASS, CONTEXT_GET_METHOD,
        CONTEXT_GET_METHOD_DESC)); // lastContext
    // Push the method signature as the last argument of the trace method.
    logInsns.add(new LdcInsnNode(ASMUtil.buildSignature(methodNode, parent)));
    logInsns.add(new MethodInsnNode(Opcodes.INVOKESTATIC, traceClass, "trace",
        "(ILjava/lang/String;Ljava/lang/String;)V"));

    return logInsns;
  }

  /**
   * Generates instructions to buffer callee invocation context. Context is logged on the next
   * {@link #generateThisLogging(MethodNode, ClassNode)}.
   * 
   * @param funcInsn Instruction starting or respresenting the call site.
   * @param context {@link ClassNode} representing the context in which the call was made.
   * @return {@link InsnList} of bytecode instructions to add to the class. 
   */
  protected InsnList generateContextPosting(AbstractInsnNode funcInsn, ClassNode context) {
    final InsnList postInsns = new InsnList();

    // Push the encoded context string.
    final String encodedContext = ASMUtil.buildContextString(context, ASMUtil.lineNumberOf(funcInsn));
    postInsns.add(new LdcInsnNode(encodedContext));
    // Invoke the posting of the context.
    postInsns.add(new MethodInsnNode(Opcodes.INVOKESTATIC, CONTEXTBUFFER_CLASS, CONTEXT_POST_METHOD,
        CONTEXT_POST_METHOD_DESC));

    return postInsns;
  }
}
