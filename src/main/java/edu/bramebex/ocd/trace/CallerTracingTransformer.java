package edu.bramebex.ocd.trace;

import edu.bramebex.deps.asm.Opcodes;
import edu.bramebex.deps.asm.Type;
import edu.bramebex.deps.asm.tree.AbstractInsnNode;
import edu.bramebex.deps.asm.tree.ClassNode;
import edu.bramebex.deps.asm.tree.InsnList;
import edu.bramebex.deps.asm.tree.InsnNode;
import edu.bramebex.deps.asm.tree.LdcInsnNode;
import edu.bramebex.deps.asm.tree.MethodInsnNode;
import edu.bramebex.deps.asm.tree.MethodNode;
import edu.bramebex.deps.asm.tree.VarInsnNode;
import edu.bramebex.deps.asm.tree.analysis.Analyzer;
import edu.bramebex.deps.asm.tree.analysis.AnalyzerException;
import edu.bramebex.deps.asm.tree.analysis.Frame;
import edu.bramebex.deps.asm.tree.analysis.SourceInterpreter;
import edu.bramebex.deps.asm.tree.analysis.SourceValue;
import edu.bramebex.deps.jpaul.DataStructs.UnionFind;
import edu.bramebex.ocd.trace.chains.IDTracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Inserts tracing calls that log the receiver of each traceable invocation, working on the ASM
 * tree form of one method at a time.
 */
public class CallerTracingTransformer extends TracingTransformer {
   /**
    * Identifies one member of a call chain: chainId is shared by all members of the chain, and
    * instance is a distinct single bit per member.
    */
   public static class ChainID {
      final int chainId;
      final int instance;
      
      ChainID(final int chainId, final int instance) {
         this.chainId = chainId;
         this.instance = instance;
      }
   }
   
   private final AtomicInteger chainIndex = new AtomicInteger(0);
   
   public static final String CHAINS_CLASS = ASMUtil.toJVMTypeName(IDTracker.class.getName());
   public static final String CHAIN_ID_METHOD = "getId";
   public static final String CHAIN_ID_METHOD_NOCHAIN_DESC = "(Ljava/lang/Object;)I";
   public static final String CHAIN_ID_METHOD_WITHCHAIN_DESC = "(Ljava/lang/Object;II)I";
   
   public CallerTracingTransformer(final Class<?> tracer, final TracingOptions tracingOptions) {
      super(tracer, tracingOptions);
   }
   
   @Override
    protected List<Modification> addTracing(final ClassNode clazz, final MethodNode method) {
      
      // Discard the local variable table before analysis.
      method.localVariables = null;
      
      // SourceInterpreter records, for each stack slot, the set of instructions that may have
      // pushed the value in it.
      final Analyzer analyzer = new Analyzer(new SourceInterpreter());
      final Frame[] frames;
      
      try {
         // frames is indexed like method.instructions and holds the state before each instruction;
         // unreachable instructions get a null frame.
         frames = analyzer.analyze(clazz.name, method);
      } catch (final AnalyzerException ex) {
         // Analysis failure is rethrown unchecked, so no partial tracing is produced for this
         // method.
         throw new RuntimeException(ex);
      }
      
      // Begin: mapping of chained invocations to their chain IDs
      
      final Map<MethodInsnNode, ChainID> chains;
      
      if (tracingOptions.TRACE_MODE == TracingOptions.TraceMode.CALLER_CHAINS) {
         chains = buildChainMapping(method.instructions, frames);
      } else {
         chains = Collections.emptyMap();
      }
      
      // End: mapping of invocations to per-method call chains.
      // Begin: actual tracing code:
      
      final List<Modification> modifications = new ArrayList<Modification>(10);
      // Instructions are only recorded in modifications here, never inserted, so these indices
      // keep matching frames throughout the loop.
      final AbstractInsnNode[] instructions = method.instructions.toArray();
      // The first local slot beyond those the method already uses; addLogging raises maxLocals
      // when it takes a slot.
      int nextLocal = method.maxLocals;
      
      // Walks backwards because addLogging returns the index to resume from, skipping the
      // receiver-to-call range it has already handled.
      for (int i = instructions.length - 1; i >= 0; /* unconditional */) {
         final AbstractInsnNode insn = instructions[i];
         
         if (isTraceableInvocation(insn)) {
            i = addLogging(method, clazz, nextLocal, i, frames, modifications, chains);
         } else {
            i--;
         }
      }
      
      // Log "this" right after the constructor's own super()/this() call,
      // skipping invokespecials that belong to nested NEW instructions.
      
      if (tracingOptions.TRACE_CONSTRUCTORS && TracingOptions.isConstructor(method.name)) {
         // Counts NEW instructions whose invokespecial has not yet been seen; the first
         // invokespecial met at zero is the constructor's own super() or this().
         int nesting = 0;
         for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            if (insn.getOpcode() == Opcodes.INVOKESPECIAL) {
               if (nesting == 0) {
                  // Logged AFTER the call, because "this" may only be passed on once the
                  // superclass constructor has run.
                  modifications.add(
                     new Modification(insn, generateThisLogging(method, clazz), ModType.AFTER));
                  
                  break;
               } else {
                  nesting--;
               }
            } else if (insn.getOpcode() == Opcodes.NEW) {
               nesting++;
            }
         }
      }
      
      return modifications;
   }
   
   /**
    * IDs start at 1 and are unique across all methods this transformer handles, even under
    * concurrent transforms.
    */
   private int nextChainId() {
      return chainIndex.incrementAndGet();
   }
   
   /**
    * Assigns every chain with more than one and fewer than 32 members a fresh
    * chain ID; each member of the chain gets its own bit as instance mask.
    * 
    * <p>Chains are found by tracing each operand back to its source
    * instruction, possibly recursing through stack manipulations and
    * conversions, checking to see if said instruction was a method invocation
    * and recording the link if it was.</p>
    * 
    * <p>Values passed through local variables are not followed.</p>
    */
   private Map<MethodInsnNode, ChainID> buildChainMapping(final InsnList instructions, final Frame[] frames) {
      final Collection<Set<MethodInsnNode>> chains = calculateChains(instructions, frames);
      final Map<MethodInsnNode, ChainID> chainMapping = new HashMap<MethodInsnNode, ChainID>();
      
      for (Set<MethodInsnNode> chain : chains) {
         // Fewer than 32 members keeps every bit 1 << i within bits 0 to 30, so no instance mask
         // is negative.
         if (chain.size() > 1 && chain.size() < 32) {
            final int chainId = nextChainId();
            final int chainLength = chain.size();
            // Bits follow the set's iteration order, not instruction order; only distinctness is
            // guaranteed.
            final Iterator<MethodInsnNode> iterator = chain.iterator();
            
            for (int i = 0; i < chainLength; i++) {
               final MethodInsnNode node = iterator.next();
               // Example: a chain of three invocations gets instance masks 1, 2 and 4 under one
               // chainId.
               chainMapping.put(node, new ChainID(chainId, 1 << i)); 
            }
         }
      }
      
      return chainMapping;
   }
   
   /**
    * Tracks all operands to all invocations, to build a
    * union find data structure, @see buildChainMapping
    */
   private Collection<Set<MethodInsnNode>> calculateChains(final InsnList instructions, final Frame[] frames) {
      // Union-find data structure, works on object identity
      final UnionFind<MethodInsnNode> chains = new UnionFind<MethodInsnNode>();
      
      // Traverse each invocation's frame and record its method invocation
      // predecessors as part of the chain:
      for (int i = 0; i < instructions.size(); i++) {
         final AbstractInsnNode insn = instructions.get(i);
         
         if (isInvocation(insn)) {
            final MethodInsnNode invocation = (MethodInsnNode) insn;
            
            // frames[i] is the stack before the call, so its arguments and receiver sit on top.
            for (SourceValue operand : extractOperands(invocation, frames[i])) {
               final MethodInsnNode link = extractChainLink(operand, instructions, frames);
               
               if (link != null) {
                  // Joins the call with the invocation that produced its receiver or one of its
                  // arguments.
                  chains.union(invocation, link);
               }
            }
         }
      }
      
      final Collection<Set<MethodInsnNode>> unfilteredChains = chains.allNonTrivialEquivalenceClasses();
      final List<Set<MethodInsnNode>> filteredChains = new ArrayList<Set<MethodInsnNode>>(unfilteredChains.size());
      
      for (Set<MethodInsnNode> unfilteredChain : unfilteredChains) {
         // Keep only the traceable invocations of the chain
         final Set<MethodInsnNode> filteredChain = new HashSet<MethodInsnNode>(unfilteredChain.size());
         
         for (MethodInsnNode node : unfilteredChain) {
            // Untraceable calls still join chains during union and are dropped only here, so two
            // traced calls linked through an untraced one stay together.
            if (isTraceableInvocation(node)) {
               filteredChain.add(node);
               
            }
         }
         
         // A chain left with one traceable member has nothing to link and is discarded.
         if (filteredChain.size() > 1) {
            filteredChains.add(filteredChain);
         }
      }
      
      return filteredChains;
   }
   
   private List<SourceValue> extractOperands(final MethodInsnNode invocation, final Frame frame) {
      if (frame == null) {
         // unreachable code has no frame
         return Collections.emptyList();
      }
      
      // Rather than manipulate frame sizes directly, use
      // our inherent knowledge of ordering for this.
      final Type[] arguments = Type.getArgumentTypes(invocation.desc);
      
      final List<SourceValue> operands = new ArrayList<SourceValue>(arguments.length + 1);
      
      // Non-static invocations also take the receiver from the stack
      int nArgs = arguments.length;
      
      if (invocation.getOpcode() != Opcodes.INVOKESTATIC) {
         nArgs++;
      }
      
      // ASM frames hold one entry per value, so a long or double argument still counts as a single
      // entry here.
      final int stackSize = frame.getStackSize();
      
      for (int i = 1; i <= nArgs; i++) {
         // Example: stack size 5 and a call with two arguments plus a receiver reads indices 4, 3
         // and 2.
         final int index = stackSize - i; // index of stack item since it is LIFO
         
         if (index >= 0 && index < stackSize) {
            operands.add((SourceValue) frame.getStack(index));
         }
      }
      
      return operands;
   }
   
   /**
    * Follows a value back to the invocation that produced it, if any.
    * The stack dup behavior for uninitialized <tt>new</tt> values is
    * dealt with in {@link #addLogging}.
    */
   private MethodInsnNode extractChainLink(final SourceValue source,
                                           final InsnList insns,
                                           final Frame[] frames) {
      // Values merged at control-flow joins carry several source instructions.
      if (source.insns.size() != 1) {
         // TRICKY: if the value has several sources, no single link can be chosen
         return null;
      } else {
         final AbstractInsnNode sourceInsn = source.insns.iterator().next();
         
         if (isInvocation(sourceInsn)) {
            return (MethodInsnNode) sourceInsn;
         } else {
            switch (sourceInsn.getOpcode()) {
            // Instructions which pass on the value at the top of their
            // input stack; following the stack down
            case Opcodes.DUP:
            case Opcodes.DUP_X1:
            case Opcodes.DUP_X2:
            case Opcodes.SWAP:
            
            // Negations
            case Opcodes.INEG:
            case Opcodes.LNEG:
            case Opcodes.FNEG:
            case Opcodes.DNEG:
            
            // Conversions
            case Opcodes.I2L:
            case Opcodes.I2F:
            case Opcodes.I2D:
            case Opcodes.L2I:
            case Opcodes.L2F:
            case Opcodes.L2D:
            case Opcodes.F2I:
            case Opcodes.F2L:
            case Opcodes.F2D:
            case Opcodes.D2I:
            case Opcodes.D2L:
            case Opcodes.D2F:
            case Opcodes.I2B:
            case Opcodes.I2C:
            case Opcodes.I2S:
            
            case Opcodes.CHECKCAST:
            case Opcodes.INSTANCEOF:
               // The frame at the source instruction is the stack before it ran; the value
               // followed is the one on top at that point.
               return extractChainLink(topOfStack(frames[insns.indexOf(sourceInsn)]), insns, frames);
            
            case Opcodes.DUP2:
            case Opcodes.DUP2_X1:
            case Opcodes.DUP2_X2:
               // The DUP2 forms are followed only when they copied one two-word value; for two
               // one-word values there is no single top value.
               if (source.getSize() != 2)  {
                  return null;
               }
               return extractChainLink(topOfStack(frames[insns.indexOf(sourceInsn)]), insns, frames);
               
            default:
               return null;
            }
         }
      }
   }
   
   
   private static SourceValue topOfStack(final Frame frame) {
      return (SourceValue) frame.getStack(frame.getStackSize() - 1);
   }

   /**
    * <p>Inserts tracing instructions for a method invocation, using the
    * <tt>Frame[]</tt> to find where the receiver was pushed. Traverses the
    * instruction stream in reverse; nested invocations between the receiver
    * and the invocation are handled recursively with the next free local.</p>
    * 
    * <p>Invocations with at most two words of arguments are logged by
    * copying the receiver on the stack. Otherwise the receiver is stored
    * in a local right after each of its sources and loaded again before
    * the invocation; constructor calls copy the reference at its source
    * and are logged after the call.</p>
    * 
    * @return the index of the next instruction to examine
    */
   private int addLogging(final MethodNode methodNode,
                          final ClassNode classNode,
                          final int ourLocal,
                          final int invocationIdx,
                          final Frame[] frames,
                          final List<Modification> modifications,
                          final Map<MethodInsnNode, ChainID> chains) {
      final MethodInsnNode invocation = (MethodInsnNode) methodNode.instructions.get(invocationIdx);
      final Frame invocationFrame = frames[invocationIdx];
      
      boolean constructorCase = false;
      final Type[] arguments = Type.getArgumentTypes(invocation.desc);
      
      if (TracingOptions.isConstructor(invocation.name)) {
         // Instrumentable owners are logged inside their own constructors,
         // so only the others are traced at the call site.
         if (!tracingOptions.TRACE_CONSTRUCTORS || TracingOptions.canInstrument(invocation.owner)) {
            return invocationIdx - 1;
         }
         
         // Prints the owner of each constructor traced at its call site to stderr.
         System.err.println("INVOCATION OWNER: " + invocation.owner.toString());
         constructorCase = true;
         
      } else {
         // Non-constructor invocations with small argument lists do not require
         // an extra local, the receiver can be copied on the stack.
         int argSize = 0;
         
         for (Type argument : arguments) {
            argSize += argument.getSize();
         }
         
         // Up to two words of arguments can be stepped over with the DUP and SWAP forms, so no
         // local or recursion is needed, and nested calls are left to the caller's loop.
         if (argSize <= 2) {
            modifications.add(
                  new Modification(invocation,
                                   generateOptimizedLogInsns(argSize, invocation, classNode, chains),
                                   ModType.BEFORE));
            return invocationIdx - 1;
         }
      }
      
      final int nArgs = arguments.length;
      
      // The receiver sits below the arguments on the stack of the invocation frame.
      final SourceValue receiver = (SourceValue) invocationFrame.getStack(invocationFrame.getStackSize() - 1 - nArgs);
      
      // One slot per nesting depth, so an inner call's stored receiver never overwrites an outer
      // one.
      methodNode.maxLocals = Math.max(ourLocal + 1, methodNode.maxLocals);
      
      // Individual stores but one generate-load-log:
      
      if (receiver.insns.isEmpty()) {
         throw new RuntimeException("Could not find receiver object on stack!");
      }
      
      // The constructor case copies the reference at its single source; a value from several
      // sources could not be copied there.
      if (constructorCase && receiver.insns.size() != 1) {
         throw new RuntimeException("Malformed bytecode: more than one source for a constructor call.");
      }
      
      int earliestReceiver = Integer.MAX_VALUE;
      
      for (AbstractInsnNode siteNode : receiver.insns) {
         final InsnList storeInsns;
         
         if (constructorCase) {
            // After a SWAP the reference is second from the top, so it is copied in place instead
            // of with a plain DUP.
            if (siteNode.getOpcode() == Opcodes.SWAP) {
               storeInsns = generateSwapReference();
            } else {
               storeInsns = generateDupReference();
            }
         } else {
            // Every source stores into the same local, so whichever path ran, the local holds the
            // receiver at the call.
            storeInsns = generateStoreLocalInsns(ourLocal);
         }
         
         modifications.add(new Modification(siteNode, storeInsns, ModType.AFTER));
         // The earliest source bounds the range scanned below for nested invocations.
         earliestReceiver = Math.min(earliestReceiver, methodNode.instructions.indexOf(siteNode));
      }
      
      // Sanity check: the receiver must be pushed before the invocation
      
      if (earliestReceiver >= invocationIdx) {
         throw new RuntimeException("Malformed bytecode:" + methodNode.name + methodNode.desc);
      }
      
      // Tracing for the method call itself:
      
      if (constructorCase) {
         // The copied reference is left on the stack; log it
         // *after* the constructor has run.
         modifications.add(
            new Modification(invocation,
                             generateLogInsns(invocation, classNode, chains),
                             ModType.AFTER));
      } else {
         // Load the receiver from our local and log before the call.
         modifications.add(
            new Modification(invocation,
                             generateLoadLocalAndLogInsns(ourLocal, invocation, classNode, chains),
                             ModType.BEFORE));
      }
         
      // Recurse in reverse order over the invocations between the receiver
      // and this invocation, each using the next local.
      for (int i = invocationIdx - 1; i > earliestReceiver; /* unconditional */) {
         if (isTraceableInvocation(methodNode.instructions.get(i))) {
            i = addLogging(methodNode, classNode, ourLocal + 1, i, frames, modifications, chains);
            
            if (i < earliestReceiver) {
               System.err.println("Full inversion");
            }
         } else {
            i--;
         }
      }
      
      // Resuming at the receiver's source lets an invocation that produced the receiver, as in
      // a.b().c(), be traced next.
      return earliestReceiver;
   }
   
   private InsnList generateOptimizedLogInsns(final int argSize,
                                              final MethodInsnNode invocation,
                                              final ClassNode context,
                                              final Map<MethodInsnNode, ChainID> chains) {
      final InsnList logInsns = new InsnList();
      
      switch (argSize) {
      case 0: // here we just copy the object reference on the stack
         logInsns.add(new InsnNode(Opcodes.DUP));
         break;
      // [obj arg] -> [arg obj] -> [obj arg obj]; the tracing call then consumes the top copy.
      case 1: // swap with the object for the correct invocation order
         logInsns.add(new InsnNode(Opcodes.SWAP));
         logInsns.add(new InsnNode(Opcodes.DUP_X1));
         break;
      // The two words may be one long or double, or two one-word arguments: [obj a b] -> [a b obj
      // a b] -> [a b obj] -> [obj a b obj].
      case 2: // [obj arg] -> [arg obj arg] -> [arg obj] -> [obj arg obj]
         logInsns.add(new InsnNode(Opcodes.DUP2_X1));
         logInsns.add(new InsnNode(Opcodes.POP2));
         logInsns.add(new InsnNode(Opcodes.DUP_X2));
         break;
      default:
         // Callers only pass argument sizes of 0 to 2 words.
         throw new IllegalArgumentException();
      }
      
      addTracingInsns(invocation, context, logInsns, chains);
      
      return logInsns;
   }
   
   /**
    * Logs the constructed object from inside its own constructor; the context string is always
    * "unknown".
    */
   protected InsnList generateThisLogging(final MethodNode constructor, final ClassNode parent) {
      final InsnList logInsns = new InsnList();
      
      logInsns.add(new VarInsnNode(Opcodes.ALOAD, 0));  // read in this as first arg
      
      if (tracingOptions.TRACE_MODE == TracingOptions.TraceMode.CALLER_CHAINS) {
         logInsns.add(new MethodInsnNode(Opcodes.INVOKESTATIC, CHAINS_CLASS, CHAIN_ID_METHOD, CHAIN_ID_METHOD_NOCHAIN_DESC));
      } else {
         logInsns.add(newIdentityHashCodeInvocation());
      }
      
      logInsns.add(new LdcInsnNode("unknown"));
      logInsns.add(new LdcInsnNode(ASMUtil.buildSignature(constructor, parent)));
      // trace(int, String, String) takes the instance ID, the context and the signature, in push
      // order.
      logInsns.add(new MethodInsnNode(Opcodes.INVOKESTATIC, traceClass, "trace", "(ILjava/lang/String;Ljava/lang/String;)V"));
      
      return logInsns;
   }
   
   /**
    * Placed right after the NEW, so a copy of the reference remains on the stack after the
    * constructor call consumes the original, ready to be logged.
    */
   private InsnList generateDupReference() {
      final InsnList logInsns = new InsnList();
      
      // instruction-for-instruction copy, 1 deep
      logInsns.add(new InsnNode(Opcodes.DUP));
      
      return logInsns;
   }
   
   /**
    * [p q] -> [q p] -> [p q p] -> [p p q]: copies the value second from the top and leaves q on
    * top.
    */
   private InsnList generateSwapReference() {
      final InsnList logInsns = new InsnList();
      
      // swap-for-swap copy, 1 deep -- make an extra copy on the stack
      logInsns.add(new InsnNode(Opcodes.SWAP));
      logInsns.add(new InsnNode(Opcodes.DUP_X1));
      logInsns.add(new InsnNode(Opcodes.SWAP));
      
      return logInsns;
   }
      
   private InsnList generateLogInsns(final MethodInsnNode invocation, final ClassNode context, final Map<MethodInsnNode, ChainID> chains) {
      final InsnList logInsns = new InsnList();
      
      addTracingInsns(invocation, context, logInsns, chains);
      
      return logInsns;
   }
   
   /**
    * The receiver stays on the stack for its original use, and a copy goes into the local for
    * logging before the call.
    */
   private InsnList generateStoreLocalInsns(final int local) {
      final InsnList logInsns = new InsnList();
      
      logInsns.add(new InsnNode(Opcodes.DUP));
      logInsns.add(new VarInsnNode(Opcodes.ASTORE, local));
      
      return logInsns;
   }
   
   private InsnList
   generateLoadLocalAndLogInsns(final int local,
                                final MethodInsnNode invocation,
                                final ClassNode context,
                                final Map<MethodInsnNode, ChainID> chains) {
      if (invocation == null) {
         throw new IllegalArgumentException();
      }
      
      final InsnList logInsns = new InsnList();
      
      logInsns.add(new VarInsnNode(Opcodes.ALOAD, local));
      
      addTracingInsns(invocation, context, logInsns, chains);
      
      return logInsns;
   }
   
   /**
    * Expects the reference to log on top of the stack; it becomes an int ID, then the context and
    * signature strings are pushed and trace consumes all three.
    */
   protected void addTracingInsns(final MethodInsnNode invocation,
                                  final ClassNode context,
                                  final InsnList logInsns,
                                  final Map<MethodInsnNode, ChainID> chains) {
      if (invocation == null) {
         throw new IllegalArgumentException();
      }
      
      if (tracingOptions.TRACE_MODE == TracingOptions.TraceMode.CALLER_CHAINS) {
         final ChainID chain = chains.get(invocation);
         
         // Chain members pass their instance bit and chain ID to the three-argument getId; all
         // other calls use the one-argument form.
         if (chain != null) {
            logInsns.add(new LdcInsnNode(chain.instance));
            logInsns.add(new LdcInsnNode(chain.chainId)); 
            logInsns.add(new MethodInsnNode(Opcodes.INVOKESTATIC, CHAINS_CLASS, CHAIN_ID_METHOD, CHAIN_ID_METHOD_WITHCHAIN_DESC));
         }  else {
            logInsns.add(new MethodInsnNode(Opcodes.INVOKESTATIC, CHAINS_CLASS, CHAIN_ID_METHOD, CHAIN_ID_METHOD_NOCHAIN_DESC));
         } 
      } else {
         logInsns.add(newIdentityHashCodeInvocation());
      }
      
      // Without a class context the literal "unknown" is logged.
      if (context != null) {
         logInsns.add(new LdcInsnNode(ASMUtil.buildContextString(context, ASMUtil.lineNumberOf(invocation))));
      } else {
         logInsns.add(new LdcInsnNode("unknown"));
      }
      
      logInsns.add(new LdcInsnNode(ASMUtil.buildSignature(invocation)));
      logInsns.add(new MethodInsnNode(Opcodes.INVOKESTATIC, traceClass, "trace", "(ILjava/lang/String;Ljava/lang/String;)V"));
   }
}
