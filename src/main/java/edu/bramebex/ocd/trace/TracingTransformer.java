package edu.bramebex.ocd.trace;

import edu.bramebex.deps.asm.ClassReader;
import edu.bramebex.deps.asm.ClassWriter;
import edu.bramebex.deps.asm.Opcodes;
import edu.bramebex.deps.asm.tree.AbstractInsnNode;
import edu.bramebex.deps.asm.tree.ClassNode;
import edu.bramebex.deps.asm.tree.InsnList;
import edu.bramebex.deps.asm.tree.MethodInsnNode;
import edu.bramebex.deps.asm.tree.MethodNode;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;
import java.util.List;

/**
 * Expects to be called from an executing JVM, and is given an opportunity to filter any loaded class (from bootstrap and
 * up) before it is loaded.
 * 
 */
public abstract class TracingTransformer implements ClassFileTransformer, Opcodes {
    
    // TODO: This shouldn't be used statically like this.
    public static final String TRACE_METHOD = "trace";
    
    /**
     * The descriptor matches the three values pushed before each call: the identity hash code, the
     * context string and the trace string.
     */
    public static final String TRACE_METHOD_DESC = "(ILjava/lang/String;Ljava/lang/String;)V";

    protected final String traceClass;
    protected final TracingOptions tracingOptions;
    /**
     * The detector is created from the first class name that reaches the auto-include check and is
     * then reused for all later classes.
     */
    private AppClassDetector detector = null;

    public TracingTransformer(Class<?> tracer, TracingOptions tracingOptions) {
        traceClass = ASMUtil.toJVMTypeName(tracer.getName());
        this.tracingOptions = tracingOptions;
    }
    
    protected boolean isInvocation(AbstractInsnNode node) {
        return node.getType() == AbstractInsnNode.METHOD_INSN;
    }
    
    protected boolean isTraceableInvocation(AbstractInsnNode node) {
        if (!isInvocation(node)) {
            return false;
        }
        
        MethodInsnNode invocation = (MethodInsnNode) node;
        // Static calls are excluded because they have no receiver. Constructors are traced only
        // when TRACE_CONSTRUCTORS is set.
        return invocation.getOpcode() != Opcodes.INVOKESTATIC &&          // no static invocations
               !TracingOptions.permanentIgnore(invocation.owner) &&     // no jvm invocations
               !TracingOptions.isBannedCall(invocation.name, invocation.desc) &&  // no equals, toString, etc
                tracingOptions.passesTracingFilter(invocation.owner, invocation.name) && 
                (tracingOptions.TRACE_CONSTRUCTORS || !TracingOptions.isConstructor(invocation.name));
    }
    
    /**
     * The method must be an instance method, and its visibility level must be enabled by the
     * matching TRACE_CALLEE_* option.
     */
    protected boolean isTraceableExecution(MethodNode methodNode, ClassNode owner) {
    	return !Modifier.isStatic(methodNode.access)                         &&
                !TracingOptions.permanentIgnore(owner.name)                                   &&
    			!TracingOptions.isBannedCall(methodNode.name, methodNode.desc)                &&
                 tracingOptions.passesTracingFilter(owner.name, methodNode.name)                   &&
                (tracingOptions.TRACE_CONSTRUCTORS || !TracingOptions.isConstructor(methodNode.name)) &&
                Visibility.fromFlags(methodNode.access).isTraceable(tracingOptions);
    }
    
    protected MethodInsnNode newIdentityHashCodeInvocation() {
    	return new MethodInsnNode(INVOKESTATIC,"java/lang/System", "identityHashCode", "(Ljava/lang/Object;)I");
    }
    
    
    protected static enum ModType { BEFORE, AFTER }
    
    /**
     * This is one pending insertion. The instructions go before or after location, which must
     * already be in the method's instruction list.
     */
    protected static class Modification {
    	final AbstractInsnNode location;
    	final InsnList instructions;
    	final ModType type;
    	Modification(AbstractInsnNode location, InsnList instructions, ModType type) {
    		this.instructions = instructions;
    		this.location = location;
    		this.type = type;
    	}
    }
    
    
    protected enum Visibility { 

		PUBLIC, PROTECTED, DEFAULT, PRIVATE; 
		
		boolean isTraceable(TracingOptions options) {
		    switch (this) {
    		    case PUBLIC: return options.TRACE_CALLEE_PUBLIC;
    		    case PROTECTED: return options.TRACE_CALLEE_PROTECTED;
    		    case PRIVATE: return options.TRACE_CALLEE_PRIVATE;
    		    case DEFAULT: return options.TRACE_CALLEE_DEFAULT;
                default: throw new AssertionError();
		    }
		}
		
		/**
		 * A method with no public, protected or private flag is package-private (DEFAULT).
		 */
		protected final static Visibility fromFlags(int access) {
			if (Modifier.isPublic(access))
				return PUBLIC;
			else if (Modifier.isProtected(access))
				return PROTECTED;
			else if (Modifier.isPrivate(access))
				return PRIVATE;
			else return DEFAULT;
		}
	}
    
    /**
     * Bootstrap classes (null loader), classes under the fixed ignore and no-instrument prefixes,
     * and classes outside the instrumentation filter come back unchanged.
     */
    @Override
    public byte[] transform(ClassLoader loader, String className,
                            Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain,
                            byte[] classfileBuffer) throws IllegalClassFormatException {

        // Super types are resolved through the defining class loader by a custom ClassWriter.
        
        // this is necessary to ensure we don't load any classes that themselves would need to be transformed. this can result in an
        // infinite loop or a deadlock in the JVM class loader system.
        if (loader == null || !TracingOptions.canInstrument(className) || !tracingOptions.passesInstrumentationFilter(className)) {
            return classfileBuffer;
        }
        
    	if (tracingOptions.TRACE_AUTO_INCLUDE) {
    	    if (detector == null)
    	        detector = new AppClassDetector(className);
    	    if (!detector.isApplicationClass(className))
    	        return classfileBuffer;
    	}
    	
        try  {
            ClassNode classNode = new ClassNode();
            ClassReader reader = new ClassReader(classfileBuffer);
            // Existing frames are dropped on read because the inserted code invalidates them. When
            // the writer recomputes frames, it resolves common super types through the defining
            // loader.
            reader.accept(classNode, ClassReader.SKIP_FRAMES);
            addTracing(classNode); // generates bytecode
            // frames are only computed for class files of version 50 and up
            ClassWriter classWriter = new RobustClassWriter(loader, ClassWriter.COMPUTE_MAXS | (classNode.version >= Opcodes.V1_6 ? ClassWriter.COMPUTE_FRAMES : 0));
            classNode.accept(classWriter);
            byte[] transformedClass = classWriter.toByteArray();
            
            // Automatically dump the transformed class to disk if trace.debug flag is set.
            if (tracingOptions.DEBUG) {
                ASMUtil.dumpClassToDisk(className, transformedClass);
            }
            
            return transformedClass;
        } catch (Exception e) {
            // TODO rethrow exception so the class loader stops trying to load? or let the JVM load up non-instrumented version of this class?
            System.err.println("Exception while transforming: " + e.getMessage());
            e.printStackTrace(System.err);
        }
        
        // Any failure during transformation ends here, so the class loads from its original bytes
        // without tracing.
        return classfileBuffer;
    }
    
    /**
     * Each method's modifications are gathered first and applied afterward, so inserting never
     * disturbs the scan of its instruction list. Abstract and native methods have no code to
     * change.
     */
    protected void addTracing(ClassNode classNode) {
        for (MethodNode methodNode : classNode.methods) {
            // skip abstract and native methods (that don't have anything to instrument)
            if (!Modifier.isAbstract(methodNode.access) && !Modifier.isNative(methodNode.access)) {
            	List<Modification> modifications = addTracing(classNode, methodNode);
            	for (Modification modification : modifications) {
            		switch(modification.type) {
	            		case BEFORE: methodNode.instructions.insertBefore(modification.location, modification.instructions);
	            		    break;
	            		case AFTER: methodNode.instructions.insert(modification.location, modification.instructions);
	        		}
            	}
            }
        }
    }
    
    /**
     * 
     * @param method The {@code MethodNode} object to modify
     * @param owner The {@code ClassNode} object that contains method.
     */
    protected abstract List<Modification> addTracing(ClassNode owner, MethodNode method);

}
