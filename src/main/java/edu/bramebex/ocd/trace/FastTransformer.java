/*
 * Rewrites classes as they load through an ASM pipeline: ClassReader feeds IfInterfaceClassVisitor
 * (given CheckClassAdapter and TraceInjector), and CheckClassAdapter feeds a ClassWriter that
 * recomputes maxs and frames. TraceInjector adds a public synthetic int field to each class it
 * visits. Constructors store the instance's identity hash in that field, and method-entry and
 * field-access traces then read it as the instance ID. Every call site is preceded by a
 * postContext call naming the caller's class and line. Any failure returns the original bytes
 * unchanged.
 */
package edu.bramebex.ocd.trace;

import edu.bramebex.deps.asm.ClassReader;
import edu.bramebex.deps.asm.ClassVisitor;
import edu.bramebex.deps.asm.ClassWriter;
import edu.bramebex.deps.asm.FieldVisitor;
import edu.bramebex.deps.asm.Label;
import edu.bramebex.deps.asm.MethodVisitor;
import edu.bramebex.deps.asm.Opcodes;
import edu.bramebex.deps.asm.Type;
import edu.bramebex.deps.asm.commons.AdviceAdapter;
import edu.bramebex.deps.asm.util.CheckClassAdapter;
import edu.bramebex.ocd.util.Signature;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

/**
 * Class file transformer for dynamically inserting trace logging calls.
 */
public class FastTransformer implements ClassFileTransformer {
   /**
    * Internal slash-separated name of the tracer class; it owns the static trace and postContext
    * methods that injected code calls.
    */
   protected final String traceClass;
   protected final TracingOptions tracingOptions;
   
   /**
    * Name of the int field added to each transformed class; it holds the identityHashCode stored
    * by that class's constructors.
    */
   public static final String ADDRESS_FIELD = "address$__bA7Es9uG";
   public static final String CONSTRUCTOR_NAME = "<init>";
   public static final String TRACE_METHOD = "trace";
   /**
    * Descriptor for trace(int id, String label), used by the method-entry and field traces.
    */
   public static final String TRACE_METHOD_DESC_INSTANCES = "(ILjava/lang/String;)V";
      
   public FastTransformer(final Class<?> tracer, final TracingOptions tracingOptions) {
      traceClass = ASMUtil.toJVMTypeName(tracer.getName());
      this.tracingOptions = tracingOptions;
   }

   /** Excludes core Java classes and the tracer's own classes from instrumentation. */
   public static boolean legal(final String className) {
      // Checks prefixes of internal names, so "java/util/List" returns false and that class is
      // returned untouched. visitFieldInsn also uses it to decide whether a field owner carries
      // the address field.
      return !className.startsWith("sun/")
        && !className.startsWith("com/sun/")
        && !className.startsWith("java/")
        && !className.startsWith("edu/bramebex/ocd/")
        && !className.startsWith("javax/");
   }
   
   @Override
   public byte[] transform(final ClassLoader loader,
                           final String className,
                           final Class<?> classBeingRedefined,
                           final ProtectionDomain protectionDomain,
                           final byte[] classfileBuffer) throws IllegalClassFormatException {
      
      if (!legal(className)) {
         return classfileBuffer;
      }
      
   try {
      // Frames must be recomputed because the reader skips the old ones and the injected
      // instructions change stack shapes.
      final ClassWriter classWriter = new RobustClassWriter(loader, ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
      final ClassVisitor checker = new CheckClassAdapter(classWriter);
      // A null loader is the bootstrap loader. Those classes still get the address field and its
      // constructor store, but no trace or postContext calls.
      final TraceInjector traceInjector = new TraceInjector(checker, loader == null);
      final ClassVisitor interfaceChecker = new IfInterfaceClassVisitor(checker, traceInjector);
      final ClassReader reader = new ClassReader(classfileBuffer);
      
      reader.accept(interfaceChecker, ClassReader.SKIP_FRAMES);
      
      return classWriter.toByteArray();
   } catch (final Throwable t) {
      System.err.println("Exception while transforming: " + t.getMessage());
      t.printStackTrace(System.err);
      return classfileBuffer;
   }
   }
   
   
   public class TraceInjector extends ClassVisitor implements Opcodes {
      /**
       * typename is the dotted Java name and currentClass is the internal name. Both are set in
       * visit, and "unknown" appears only if no visit came first.
       */
      protected String typename = "unknown";
      protected String currentClass = "unknown";
      protected final boolean isBootstrap;
      
      public TraceInjector(final ClassVisitor visitor, final boolean isBootstrap) {
         super(Opcodes.ASM9, visitor);
         
         this.isBootstrap = isBootstrap;
      }

      @Override
      public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
         super.visit(version, access, name, signature, superName, interfaces);
         typename = ASMUtil.toJavaTypeName(name);
         currentClass = name;
      }
      
      @Override
      public void visitEnd() {
         // Added at visitEnd, so the field follows the class's own fields. It is public, so
         // instrumented code in other classes can GETFIELD it.
         FieldVisitor fv = super.visitField(ACC_PUBLIC+ACC_SYNTHETIC, ADDRESS_FIELD, "I", null, null);
         
         if (fv != null) {
            fv.visitEnd();
         }
         
         super.visitEnd();
      }
      
      @Override
      public MethodVisitor visitMethod(final int access,
                                       final String methodName,
                                       final String descriptor,
                                       final String signature,
                                       final String[] exceptions) {
         final MethodVisitor methv = super.visitMethod(access, methodName, descriptor, signature, exceptions);
         
         return new AdviceAdapter(Opcodes.ASM9, methv, access, methodName, descriptor) {
            // Stays true until onMethodEnter. In a constructor that is after the super()/this()
            // call, so field accesses before it log identityHashCode rather than the
            // not-yet-stored address field.
            protected boolean inConstructorChain = true;
            
            // Latest line seen, used in postContext labels; it stays 0 if the method has no
            // line-number entries.
            int lastLine = 0;

            
            @Override
            public void visitLineNumber(final int line, final Label start) {
               lastLine = line;
               super.visitLineNumber(line, start);
            }
            
            @Override
            public void visitFieldInsn(final int opcode, final String owner, final String name, final String desc) {
               // Field tracing runs only in FIELDS mode, for fields whose names contain no '$',
               // and never in bootstrap classes.
               if (tracingOptions.TRACE_MODE == TracingOptions.TraceMode.FIELDS && !name.contains("$") && !isBootstrap) {
                  final String opstring;
                  
                  if (opcode == Opcodes.GETFIELD || opcode == Opcodes.GETSTATIC) {
                     opstring = "(R)";
                  } else {
                     // PUTFIELD and PUTSTATIC both count as writes.
                     opstring = "(W)";
                  }
                  
                  final String classname = ASMUtil.toJavaTypeName(owner);
                  
                  // TRICKY: if static field, we need to operate off of the "known" type name (classname)
                  // otherwise we use the object instance ID logged by a constructor
                  if (opcode == GETFIELD || opcode == PUTFIELD) {
                     // Each branch leaves a copy of the object on top, above the original
                     // operands, for the trace call to consume.
                     if (opcode == GETFIELD) { // simple case: [obj]
                        mv.visitInsn(DUP); // object is single arg
                     } else if (Type.getType(desc).getSize() == 1) { // [obj val]
                        mv.visitInsn(SWAP);
                        mv.visitInsn(DUP_X1); // [val obj] -> [obj val obj]
                     } else { // two-word value: [obj val]
                        // [obj val] -> [val obj val] -> [val obj] -> [obj val obj]
                        mv.visitInsn(DUP2_X1);
                        mv.visitInsn(POP2);
                        mv.visitInsn(DUP_X2);
                     }
                     
                     // Classes skipped by legal() are never transformed, so their objects have no
                     // address field to read.
                     if (inConstructorChain || !legal(owner)) { // the owner has no address field
                        mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "identityHashCode", "(Ljava/lang/Object;)I");
                        mv.visitLdcInsn(classname + '.' + name + opstring); // arg2 string
                        mv.visitMethodInsn(INVOKESTATIC, traceClass, TRACE_METHOD, TRACE_METHOD_DESC_INSTANCES);
                     } else {
                        // replaces the copied object with its instance ID
                        mv.visitFieldInsn(GETFIELD, owner, ADDRESS_FIELD, "I");
                        mv.visitLdcInsn(classname + '.' + name + opstring); // arg2 string
                        mv.visitMethodInsn(INVOKESTATIC, traceClass, TRACE_METHOD, FastTransformer.TRACE_METHOD_DESC_INSTANCES);
                     }
                  } else {
                     // A static field has no instance, so its ID is the hash of owner + "/class",
                     // e.g. "a/B/class".hashCode(). onMethodEnter uses the same formula for static
                     // methods, so both share one ID per class.
                     mv.visitLdcInsn((owner + "/class").hashCode()); // arg1 class ID
                     mv.visitLdcInsn(classname + '.' + name + opstring); // arg2 string
                     mv.visitMethodInsn(INVOKESTATIC, traceClass, TRACE_METHOD, FastTransformer.TRACE_METHOD_DESC_INSTANCES);
                  }
               }
               
               // The original field instruction is emitted after the trace, so its operands are
               // exactly as they were before.
               super.visitFieldInsn(opcode, owner, name, desc);
            }
            
            @Override
            public void visitMethodInsn(final int opcode, final String owner, final String name, final String desc, final boolean itf) {
               // Post the caller's context before every method call
               if (!isBootstrap) {
                  // Posts a label such as "pkg.Foo:42" ahead of every call, including calls into
                  // untransformed classes.
                  mv.visitLdcInsn(typename + ':' + lastLine); 
                  mv.visitMethodInsn(INVOKESTATIC, traceClass, "postContext", "(Ljava/lang/String;)V");
               }
               
               super.visitMethodInsn(opcode, owner, name, desc, itf);
            }
            
            @Override
            protected void onMethodEnter() {
               // AdviceAdapter calls this at the start of ordinary methods and just after the
               // super()/this() call in constructors.
               inConstructorChain = false;
               
               // Constructors record the instance's identity hash in the address field
               if (!isStatic() && methodName.equals(CONSTRUCTOR_NAME)) {
                  // [obj obj] becomes [obj hash], and PUTFIELD stores it. This must come before
                  // the entry trace below, which reads the field back.
                  mv.visitVarInsn(ALOAD, 0); // obj
                  mv.visitVarInsn(ALOAD, 0); // obj obj
                  mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "identityHashCode", "(Ljava/lang/Object;)I");
                  mv.visitFieldInsn(PUTFIELD, currentClass, ADDRESS_FIELD, "I");
               }
               
               // Entry tracing is skipped in FIELDS mode, in bootstrap classes and for method
               // names containing '$'. passesTracingFilter can exclude more.
               if (!isBootstrap && tracingOptions.TRACE_MODE != TracingOptions.TraceMode.FIELDS && !methodName.contains("$")) { 
                  if (tracingOptions.passesTracingFilter(typename, methodName)) {
               
                     if (!isStatic()) { // virtual
                        // [] -> [int]
                        mv.visitVarInsn(ALOAD, 0);
                        // In a constructor this reads the value just stored above; in other
                        // instance methods it reads the value stored by a constructor.
                        mv.visitFieldInsn(GETFIELD, currentClass, ADDRESS_FIELD, "I");
                     } else { // static
                        // [] -> [int]
                        mv.visitLdcInsn((currentClass + "/class").hashCode());
                     }
                     
                     // The label is the class name, method name and short parameter text, e.g.
                     // "pkg.Foo.bar(int)".
                     mv.visitLdcInsn(typename + '.' + methodName + '(' + new Signature(descriptor).getShortText() + ')');
                     mv.visitMethodInsn(INVOKESTATIC, traceClass, TRACE_METHOD, FastTransformer.TRACE_METHOD_DESC_INSTANCES);   
                  }
               }
            }
            
           @Override
           protected void onMethodExit(int opcode) {
           }

            protected boolean isStatic() {
               return (access & ACC_STATIC) != 0;
            }
         };
      }
   }
}
