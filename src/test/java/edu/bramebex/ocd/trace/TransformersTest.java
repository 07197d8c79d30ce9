/*
 * Runs the sample LockProgram under each tracing transformer by loading its classes through a
 * loader that passes every sample class file through the transformer, then counts the events that
 * the rewritten code reports to RecordingTracer. RecordingTracer's event list is static and shared
 * by every test, so it is cleared before each one. Expected counts come from the sample: 202
 * acquires, 200 releases (half through a lambda) and 60 transfers. The last two tests check that
 * FastTransformer adds no tracer calls when given the bootstrap loader, and that TypeUtils maps
 * the long type to Long.TYPE.
 */
package edu.bramebex.ocd.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import edu.bramebex.deps.asm.Type;

/**
 * Each transformer rewrites the sample program, which is then loaded and run.
 */
public class TransformersTest {

    /** Loads the sample.* classes through the transformer, as the JVM does for an agent. */
    static class TransformingLoader extends ClassLoader {
        private final ClassFileTransformer transformer;

        TransformingLoader(ClassFileTransformer transformer) {
            // The parent is the test's own loader, so RecordingTracer is shared with the test and
            // its static list is the one the traced code writes to.
            super(TransformersTest.class.getClassLoader());
            this.transformer = transformer;
        }

        @Override
        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Only sample.* classes are rewritten; every other class, JDK and tracer classes
            // included, comes from the parent unchanged.
            if (!name.startsWith("sample.")) {
                return super.loadClass(name, resolve);
            }
            // A class already defined here is returned as is, since defining the same name twice
            // in one loader throws LinkageError.
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                try {
                    String internalName = name.replace('.', '/');
                    // The parent is passed as the loader argument, so the transformer sees a
                    // non-bootstrap class; the class being redefined and the protection domain are
                    // null because this is a first load.
                    byte[] bytes = transformer.transform(getParent(), internalName, null, null,
                            read(internalName + ".class"));
                    loaded = defineClass(name, bytes, 0, bytes.length);
                } catch (Exception e) {
                    // Any failure to read, transform or define is wrapped with its cause, since
                    // loadClass may throw only ClassNotFoundException.
                    throw new ClassNotFoundException(name, e);
                }
            }
            return loaded;
        }

        private byte[] read(String resource) throws IOException {
            InputStream in = getParent().getResourceAsStream(resource);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        }
    }

    private static List<String> runSample(ClassFileTransformer transformer) throws Exception {
        // The array is cast to Object so that reflective invoke passes it as main's single
        // argument instead of spreading it; an empty array means the program does not sleep at the
        // end.
        new TransformingLoader(transformer).loadClass("sample.LockProgram")
                .getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        // A copy is returned so that events logged afterwards do not change what the test counts.
        return new ArrayList<String>(RecordingTracer.events);
    }

    private static int count(List<String> events, String regex) {
        int n = 0;
        for (String event : events) {
            // String.matches must match the whole event, not just part of it.
            if (event.matches(regex)) {
                n++;
            }
        }
        return n;
    }

    private static TracingOptions mode(TracingOptions.TraceMode mode) {
        TracingOptions options = new TracingOptions();
        options.TRACE_MODE = mode;
        return options;
    }

    @Before
    public void clear() {
        RecordingTracer.events.clear();
    }

    @Test
    public void callerTracingLogsEachCallAtItsSite() throws Exception {
        List<String> events = runSample(new CallerTracingTransformer(RecordingTracer.class,
                mode(TracingOptions.TraceMode.CALLER)));
        // 200 acquires in the loop plus 2 on the broken lock give 202; the 200 releases include
        // the 100 called from the lambda, whose body is still in LockProgram.
        assertEquals(202, count(events, "-?\\d+ sample\\.LockProgram:\\d+ sample\\.Lock\\.acquire\\(\\)"));
        assertEquals(200, count(events, "-?\\d+ sample\\.LockProgram:\\d+ sample\\.Lock\\.release\\(\\)"));
        // a call of more than two words of arguments keeps its receiver in a local
        assertEquals(60, count(events, "-?\\d+ sample\\.LockProgram:\\d+ sample\\.Lock\\.transfer\\(long,long,Object\\)"));
        // acquire and release of one lock carry the same instance
        assertEquals(events.get(0).split(" ")[0], events.get(1).split(" ")[0]);
    }

    @Test
    public void callerChainsTrackObjectIds() throws Exception {
        List<String> events = runSample(new CallerTracingTransformer(RecordingTracer.class,
                mode(TracingOptions.TraceMode.CALLER_CHAINS)));
        // These ids are matched without a minus sign, and the total is 202 acquires + 200 releases
        // + 60 transfers = 462.
        assertEquals(462, count(events, "\\d+ sample\\.LockProgram:\\d+ sample\\.Lock\\.\\w+\\(.*\\)"));
        assertEquals(events.get(0).split(" ")[0], events.get(1).split(" ")[0]);
    }

    @Test
    public void calleeTracingLogsExecutionsWithTheCallersContext() throws Exception {
        List<String> events = runSample(new CalleeTracingTransformer(RecordingTracer.class,
                mode(TracingOptions.TraceMode.CALLEE)));
        // Although events are logged where the method runs, the context is still the call site in
        // LockProgram.
        assertEquals(202, count(events, "-?\\d+ sample\\.LockProgram:\\d+ sample\\.Lock\\.acquire\\(\\)"));
        assertEquals(60, count(events, "-?\\d+ sample\\.LockProgram:\\d+ sample\\.Lock\\.transfer\\(long,long,Object\\)"));
    }

    @Test
    public void fieldTracingLogsReadsAndWrites() throws Exception {
        List<String> events = runSample(new FieldTracingTransformer(RecordingTracer.class,
                mode(TracingOptions.TraceMode.FIELDS)));
        // held is written once by each acquire and each release, 202 + 200 = 402; stamp is read
        // only by transfer's return, once per transfer, 60.
        assertEquals(402, count(events, "-?\\d+ sample\\.Lock:\\d+ sample\\.Lock\\.held\\(W\\)"));
        assertEquals(60, count(events, "-?\\d+ sample\\.Lock:\\d+ sample\\.Lock\\.stamp\\(R\\)"));
    }

    @Test
    public void fastTransformerCallsTheCallersTracer() throws Exception {
        List<String> events = runSample(new FastTransformer(RecordingTracer.class,
                mode(TracingOptions.TraceMode.CALLEE)));
        // FastTransformer's events use the two-argument trace, which logs " - " in place of a
        // context.
        assertEquals(202, count(events, "-?\\d+ - sample\\.Lock\\.acquire\\(\\)"));
        // the sample program's class holds a lambda
        assertEquals(1, count(events, "-?\\d+ - sample\\.LockProgram\\.main\\(String\\[\\]\\)"));
        // postContext lines carry the caller's site.
        assertTrue(count(events, "post sample\\.LockProgram:\\d+") > 0);
    }

    @Test
    public void fastTransformerTracesFieldsOfClassesItLeavesAlone() throws Exception {
        List<String> events = runSample(new FastTransformer(RecordingTracer.class,
                mode(TracingOptions.TraceMode.FIELDS)));
        // The same 402 writes of held as with FieldTracingTransformer.
        assertEquals(402, count(events, "-?\\d+ - sample\\.Lock\\.held\\(W\\)"));
        // java.awt.Point is not instrumented, so it has no address field
        assertEquals(1, count(events, "-?\\d+ - java\\.awt\\.Point\\.x\\(R\\)"));
    }

    @Test
    public void fastTransformerLeavesTheTracerOutOfBootstrapClasses() throws Exception {
        // The wrapper passes a null loader, which for a ClassFileTransformer marks a class defined
        // by the bootstrap loader, so no event at all is expected.
        final FastTransformer fast = new FastTransformer(RecordingTracer.class, mode(TracingOptions.TraceMode.CALLEE));
        List<String> events = runSample(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                    ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
                return fast.transform(null, className, classBeingRedefined, protectionDomain, classfileBuffer);
            }
        });
        assertEquals(0, events.size());
    }

    @Test
    public void theLongTypeIsTheLongClass() {
        // The primitive long class is expected, the same instance as Long.TYPE, not the Long
        // wrapper class.
        assertSame(Long.TYPE, TypeUtils.getClassIfLoaded(Type.LONG_TYPE, getClass().getClassLoader()));
    }
}
