/*
 * Checks that AgentOptions parses a semicolon-separated argument string together with a properties
 * file and copies the values into AnalysisOptions and TracingOptions, with the argument winning
 * when both set a key. A value that fails to parse is reported on standard error and leaves the
 * bean's default. The trace and instrumentation filters of TracingOptions are checked against
 * comma-separated globs in dotted form, matched to class names in slash form.
 */
package edu.bramebex.ocd.jvmti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.bramebex.ocd.defect.AnalysisOptions;
import edu.bramebex.ocd.defect.LearningStrategy;
import edu.bramebex.ocd.trace.TracingOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AgentOptionsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void argumentsAndPropertiesFileReachTheBeans() throws Exception {
        // The file sets ocd.window to 10, and the argument string sets it to 40, so the file's
        // value should lose.
        File props = folder.newFile("ocd.properties");
        FileWriter writer = new FileWriter(props);
        writer.write("ocd.dumponexit=true\nocd.window=10\nocd.learn.strategy=RATIO\n");
        writer.close();

        AnalysisOptions analysis = new AnalysisOptions();
        TracingOptions tracing = new TracingOptions();
        // ocd.* keys land in the analysis bean and trace.mode in the tracing bean; the test only
        // requires that the unknown other.tool key does not stop population.
        AgentOptions.loadFromArgsAndPropFile(
                "ocd.window=40;trace.mode=CALLER;ocd.selftune=false;ocd.learn.satratio=0.9;other.tool=x", props)
                .populateOptionBeans(analysis, tracing);

        assertEquals(40, analysis.WINDOW_SIZE); // the argument wins over the file
        assertTrue(analysis.DUMP_ON_EXIT);
        assertFalse(analysis.SELF_TUNE);
        assertEquals(0.9, analysis.SAT_RATIO, 0.0);
        assertEquals(LearningStrategy.RATIO, analysis.LEARNING_STRATEGY);
        assertEquals(TracingOptions.TraceMode.CALLER, tracing.TRACE_MODE);
    }

    @Test
    public void aBadValueIsReportedAndLeavesTheDefault() {
        // Standard error is swapped for a buffer and restored in finally, so the report can be
        // read and later tests print normally.
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        AnalysisOptions analysis = new AnalysisOptions();
        try {
            // A null file means the options come from the argument string alone.
            AgentOptions.loadFromArgsAndPropFile("ocd.window=abc", null).populateOptionBeans(analysis);
        } finally {
            System.setErr(err);
        }
        assertTrue(captured.toString(), captured.toString().startsWith("Error processing option: "));
        assertTrue(captured.toString(), captured.toString().contains("abc"));
        // The window size stays at its default of 25 because "abc" is not a number.
        assertEquals(25, analysis.WINDOW_SIZE);
    }

    @Test
    public void tracingFiltersIncludeAndExcludeByGlob() {
        TracingOptions defaults = new TracingOptions();
        // With no include or exclude set, every class and method passes both filters.
        assertTrue(defaults.passesTracingFilter("com/foo/Bar", "run"));
        assertTrue(defaults.passesInstrumentationFilter("com/foo/Bar"));

        TracingOptions options = new TracingOptions();
        // "com.foo.*" also matches com/foo/sub/Baz, so * reaches into subpackages; "org.x.Y.get"
        // names one method exactly, so getAll fails; the exclude beats the include for secretKey;
        // "?" matches one character, so Gen1 is excluded and Gen12 is not.
        options.TRACE_INCLUDE = "com.foo.*,org.x.Y.get";
        options.TRACE_EXCLUDE = "com.foo.Bar.secret*";
        options.INSTRUMENT_EXCLUDE = "com.foo.Gen?";
        assertTrue(options.passesTracingFilter("com/foo/Bar", "run"));
        assertTrue(options.passesTracingFilter("com/foo/sub/Baz", "run"));
        assertFalse(options.passesTracingFilter("com/foo/Bar", "secretKey"));
        assertTrue(options.passesTracingFilter("org/x/Y", "get"));
        assertFalse(options.passesTracingFilter("org/x/Y", "getAll"));
        assertFalse(options.passesInstrumentationFilter("com/foo/Gen1"));
        assertTrue(options.passesInstrumentationFilter("com/foo/Gen12"));
    }
}
