/*
 * Runs the built agent and tool jars in child JVMs, as a user would, and checks the files, console
 * output and HTTP pages they produce. Most tests trace sample.LockProgram from the test classes;
 * the offline tests feed ocd-exp.jar a trace file written here. Each test works in a fresh
 * temporary folder, which is the child's working directory, so dumps, reports and traces land
 * there and are found by name. start sends the child's merged output to output.txt, and run waits
 * for the child and then reads that file. traceSample builds on run and adds the checks every
 * traced run must pass.
 */
package edu.bramebex.ocd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the built jars as a user does, on the sample program of the test classes.
 */
public class JobsIT {

    /**
     * Directory holding the jars and test-classes, set by the ocd.jars system property; the
     * default "target" is relative to the test JVM's working directory.
     */
    private static final File JARS = new File(System.getProperty("ocd.jars", "target"));
    /**
     * Absolute, because the child runs in the temporary folder, where a relative class path would
     * point elsewhere.
     */
    private static final String PROGRAM = new File(JARS, "test-classes").getAbsolutePath();
    /**
     * The java launcher of the running JVM, so each child runs on the same Java.
     */
    private static final String JAVA = new File(System.getProperty("java.home"), "bin/java").getPath();

    /**
     * A new empty directory for each test, so counts of matching files only see what that test's
     * child wrote.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Absolute for the same reason as PROGRAM: the child's working directory differs from this
     * JVM's.
     */
    private static String jar(String name) {
        return new File(JARS, name).getAbsolutePath();
    }

    /** Starts the command in dir, its output going to output.txt there. */
    private static Process start(File dir, String... command) throws IOException {
        // Standard error is merged into standard output, so output.txt holds both and checks for
        // "Exception" see stack traces. Writing to a file means no pipe buffer can fill and stall
        // the child.
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "output.txt")).start();
        // Closing the child's standard input gives it end of input at once, so it never waits
        // there.
        process.getOutputStream().close();
        return process;
    }

    /** Runs the command in dir; returns its exit code and its output. */
    private static String[] run(File dir, String... command) throws Exception {
        Process process = start(dir, command);
        // False when the child is still running after 60 seconds.
        boolean ended = process.waitFor(60, TimeUnit.SECONDS);
        if (!ended) {
            // The child is killed and awaited before output.txt is read, so the timeout assertion
            // can show everything it printed.
            process.destroyForcibly().waitFor();
        }
        String output = read(new File(dir, "output.txt"));
        assertTrue("timed out: " + output, ended);
        // Index 0 is the exit code as text and index 1 is the output; callers compare the code
        // with "0".
        return new String[] { String.valueOf(process.exitValue()), output };
    }

    /**
     * agent is the whole -javaagent option, including any key=value options after '=' separated by
     * ';'. programArgs follow the main class.
     */
    private static String[] traceSample(File dir, String agent, String... programArgs) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(JAVA, agent, "-cp", PROGRAM, "sample.LockProgram"));
        command.addAll(Arrays.asList(programArgs));
        String[] result = run(dir, command.toArray(new String[0]));
        // The output is the assertion message, so a nonzero exit shows what the child printed.
        assertEquals(result[1], "0", result[0]);
        assertTrue(result[1], result[1].contains("program done"));
        assertFalse(result[1], result[1].contains("Exception"));
        return result;
    }

    /**
     * Reads to the end of the stream and closes it; the 8 KB buffer only sets the chunk size.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static String read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        // Names ending in .gz are gunzipped, so compressed traces are compared as plain text.
        if (file.getName().endsWith(".gz")) {
            in = new GZIPInputStream(in);
        }
        return new String(readAll(in), StandardCharsets.UTF_8);
    }

    /**
     * String.matches needs the regex to cover the whole file name, not just part of it.
     */
    private static List<File> files(File dir, String regex) {
        List<File> matching = new ArrayList<File>();
        for (File file : dir.listFiles()) {
            if (file.getName().matches(regex)) {
                matching.add(file);
            }
        }
        return matching;
    }

    /**
     * Trace text in the form the offline analysis reads: a number, a call site type:line and an
     * event name, separated by single spaces.
     */
    private static final String BROKEN_ALTERNATION;
    static {
        StringBuilder trace = new StringBuilder();
        for (int i = 1; i <= 100; i++) {
            // For i = 1 this gives "1 com.app.A:11 com.app.Lock.acquire()" then "1 com.app.B:31
            // com.app.Lock.release()"; for i = 2 the sites are A:10 and B:30, so each number
            // alternates acquire and release across two sites.
            trace.append(i).append(" com.app.A:").append(10 + i % 2).append(" com.app.Lock.acquire()\n");
            trace.append(i).append(" com.app.B:").append(30 + i % 2).append(" com.app.Lock.release()\n");
        }
        // Number 999 acquires twice from the same site X:99 with no release between, breaking the
        // alternation.
        trace.append("999 com.app.X:99 com.app.Lock.acquire()\n999 com.app.X:99 com.app.Lock.acquire()\n");
        // Forty events of an unrelated method at new numbers 2000 to 2039 follow the violation.
        for (int k = 0; k < 40; k++) {
            trace.append(2000 + k).append(" com.app.C:50 com.app.Other.run()\n");
        }
        BROKEN_ALTERNATION = trace.toString();
    }

    @Test
    public void detectorReportsTheBrokenAlternationAndDumpsAtExit() throws Exception {
        File dir = folder.getRoot();
        // ocd.dumponexit asks for page dumps at shutdown; the assertions below expect exactly one
        // shutdown file per page and the CALLER mode echoed on the control page.
        traceSample(dir, "-javaagent:" + jar("ocd.jar") + "=ocd.dumponexit=true;trace.mode=CALLER;ocd.selftune=false");

        for (String page : Arrays.asList("root", "anomalies", "specs", "control")) {
            assertEquals(page, 1, files(dir, "dump-.*-" + page + "-shutdown\\.html").size());
        }
        String anomalies = read(files(dir, "dump-.*-anomalies-shutdown\\.html").get(0));
        assertTrue(anomalies, anomalies.contains("<p>1 anomalies</p>"));
        assertTrue(anomalies, anomalies.contains("a = sample.Lock.acquire(), b = sample.Lock.release()"));
        assertTrue(anomalies, anomalies.contains("Instance FAILED"));
        String control = read(files(dir, "dump-.*-control-shutdown\\.html").get(0));
        assertTrue(control, control.contains("<td>trace.mode</td><td>CALLER</td>"));
    }

    @Test
    public void detectorDumpsItsPagesPeriodically() throws Exception {
        File dir = folder.getRoot();
        traceSample(dir, "-javaagent:" + jar("ocd.jar") + "=ocd.periodicdump=1", "5000");
        // With ocd.periodicdump=1 a specs dump tagged 1s-status is expected, and with
        // ocd.dumponexit unset there is no shutdown dump.
        assertFalse(files(dir, "dump-.*-specs-1s-status\\.html").isEmpty());
        assertTrue(files(dir, "dump-.*-shutdown\\.html").isEmpty());
    }

    /** Requests the page of the detector's control server, posting the form if there is one. */
    private static String[] request(String path, String form) throws IOException {
        // The control server is expected on the fixed port 8989, so only one such test can use it
        // on a machine at a time.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8989" + path).openConnection();
        if (form != null) {
            // Enabling output makes HttpURLConnection send the request as a POST with the form as
            // its body.
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes(StandardCharsets.UTF_8));
            out.close();
        }
        // getResponseCode sends the request. For a status other than 200 getInputStream throws, so
        // the body is read from the error stream.
        int status = connection.getResponseCode();
        InputStream body = status == 200 ? connection.getInputStream() : connection.getErrorStream();
        return new String[] { String.valueOf(status), new String(readAll(body), StandardCharsets.UTF_8) };
    }

    @Test
    public void controlPagesShowTheDetectorAndResetRestartsItWithThePostedOptions() throws Exception {
        // Started rather than run, because the test talks to the live agent while the program
        // runs; the finally block kills it.
        Process process = start(folder.getRoot(), JAVA, "-javaagent:" + jar("ocd.jar"), "-cp", PROGRAM,
                "sample.LockProgram", "60000");
        try {
            // until the agent has handed the server its control, the server answers 500
            long deadline = System.currentTimeMillis() + 30000;
            // The status "none" makes the loop send at least one request.
            String[] root = { "none", "" };
            while (!root[0].equals("200") && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
                try {
                    root = request("/", null);
                } catch (IOException notListeningYet) {
                    // try again
                }
            }
            assertEquals(root[1], "200", root[0]);
            assertEquals("200", request("/anomalies", null)[0]);
            String[] specs = request("/specs", null);
            // The learned alternation can appear only after the program has run for some time, so
            // the specs page is polled until it shows.
            while (!specs[1].contains("sample.Lock.acquire() / sample.Lock.release()")
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
                specs = request("/specs", null);
            }
            assertTrue(specs[1], specs[1].contains("sample.Lock.acquire() / sample.Lock.release()"));

            // post the control form as a browser does, with one value changed
            String[] control = request("/control", null);
            assertEquals("200", control[0]);
            // Picks every name/value pair from the control page's inputs, so the posted form
            // carries all current options.
            Matcher input = Pattern.compile("name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(control[1]);
            StringBuilder form = new StringBuilder();
            while (input.find()) {
                // Only ocd.window changes, to 33; every other option is posted back unchanged.
                String value = input.group(1).equals("ocd.window") ? "33" : input.group(2);
                // Names and values are URL-encoded and joined with '&', with no leading separator
                // before the first pair.
                form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(input.group(1), "UTF-8"))
                        .append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
            assertTrue(form.toString(), form.toString().contains("ocd.window=33"));
            // After the reset, the control page must show the posted window value.
            assertEquals("200", request("/reset", form.toString())[0]);
            control = request("/control", null);
            assertTrue(control[1], control[1].contains("name=\"ocd.window\" value=\"33\""));

            assertEquals("404", request("/nothing-here", null)[0]);
        } finally {
            // Kills the long-running program even when an assertion fails, so it does not outlive
            // the test or keep the port.
            process.destroyForcibly().waitFor();
        }
    }

    @Test
    public void offlineAnalysisReportsTheAnomalyOfATrace() throws Exception {
        File dir = folder.getRoot();
        // The trace is gzip-compressed and ends in .gz, so this test also covers reading a
        // compressed trace.
        OutputStream out = new GZIPOutputStream(new FileOutputStream(new File(dir, "trace.txt.gz")));
        out.write(BROKEN_ALTERNATION.getBytes(StandardCharsets.UTF_8));
        out.close();

        String[] result = run(dir, JAVA, "-jar", jar("ocd-exp.jar"), "trace.txt.gz");
        assertEquals(result[1], "0", result[0]);
        // The console output must start with progress, report one anomaly and list the learned
        // analysis options.
        assertTrue(result[1], result[1].startsWith("Progress"));
        assertTrue(result[1], result[1].contains("\n1 anomalies\n"));
        assertTrue(result[1], result[1].contains("Learned options: \nAnalysisOptions{"));
        String report = read(new File(dir, "anomalies-0.html"));
        assertTrue(report, report.contains("<b>(ab)+</b>: a = com.app.Lock.acquire(), b = com.app.Lock.release()"));
        // The report must name the violating site X:99 next to the event.
        assertTrue(report, report.contains("[a] com.app.Lock.acquire()(com.app.X:99)"));
    }

    @Test
    public void offlineAnalysisStopsOnAMalformedLine() throws Exception {
        File dir = folder.getRoot();
        OutputStream out = new FileOutputStream(new File(dir, "trace.txt"));
        // The second line has four space-separated fields, so the analysis is expected to fail and
        // quote that line.
        out.write("1 ctx a\n2 ctx with spaces b\n".getBytes(StandardCharsets.UTF_8));
        out.close();

        String[] result = run(dir, JAVA, "-jar", jar("ocd-exp.jar"), "trace.txt");
        assertFalse(result[1], "0".equals(result[0]));
        assertTrue(result[1], result[1].contains("trace in wrong format: 2 ctx with spaces b"));
    }

    @Test
    public void experimentAgentLogsATraceTheAnalysisReads() throws Exception {
        File dir = folder.getRoot();
        // With no options, the trace and method-name files get index 0 under traces/, since the
        // folder starts empty.
        traceSample(dir, "-javaagent:" + jar("ocd-exp.jar"));

        String trace = read(new File(dir, "traces/trace-0.txt.gz"));
        for (String line : trace.split("\n")) {
            // Each line must be a number, possibly negative, a LockProgram site and a Lock method
            // with comma-separated simple parameter names; this is the shape built by
            // ASMUtil.buildContextString and buildSignature.
            assertTrue(line, line.matches("-?\\d+ sample\\.LockProgram:\\d+ sample\\.Lock\\.\\w+\\([\\w,]*\\)"));
        }
        assertTrue(trace.contains(" sample.Lock.release()\n"));
        assertTrue(read(new File(dir, "traces/method-names-0.txt.gz")).contains("sample.Lock.acquire()\n"));
    }

    @Test
    public void experimentAgentEvaluatesLocality() throws Exception {
        File dir = folder.getRoot();
        // evalLocality with field tracing must write a report with an event count and a row of six
        // numbers for sample.Lock.
        traceSample(dir, "-javaagent:" + jar("ocd-exp.jar") + "=evalLocality=true;trace.mode=FIELDS");
        String report = read(new File(dir, "temporal_locality-0.txt"));
        assertTrue(report, report.matches("(?s).*\n\\d+ trace events\n.*\n +\\d+( +\\d+){5}  sample\\.Lock\n.*"));
    }

    @Test
    public void fieldTracerPrintsItsUsageAndTracesFields() throws Exception {
        File dir = folder.getRoot();
        // Running the jar with no arguments must print usage naming the agent option and
        // trace.include.
        String[] usage = run(dir, JAVA, "-jar", jar("fieldtracer.jar"));
        assertTrue(usage[1], usage[1].contains("-javaagent:fieldtracer.jar") && usage[1].contains("trace.include"));

        // With field reads turned off, only write events, marked (W), are expected in the trace.
        traceSample(dir, "-javaagent:" + jar("fieldtracer.jar") + "=trace.fields.reads=false");
        String trace = read(new File(dir, "traces/trace-0.txt.gz"));
        assertTrue(trace, trace.contains(" sample.Lock:") && trace.contains(" sample.Lock.held(W)\n"));
        assertFalse(trace, trace.contains("(R)"));
    }

    @Test
    public void methodTracerPrintsItsUsageAndTracesCalls() throws Exception {
        File dir = folder.getRoot();
        String[] usage = run(dir, JAVA, "-jar", jar("methodtracer.jar"));
        assertTrue(usage[1], usage[1].contains("-javaagent:methodtracer.jar") && usage[1].contains("trace.include"));

        // The text before '@' names the trace files run1.txt.gz and run1-method-names.txt.gz; the
        // glob *.release drops release calls. transfer must still be listed among the method
        // names.
        traceSample(dir, "-javaagent:" + jar("methodtracer.jar") + "=run1@trace.exclude=*.release");
        String trace = read(new File(dir, "traces/run1.txt.gz"));
        assertTrue(trace, trace.matches("(?s)-?\\d+ sample\\.LockProgram:\\d+ sample\\.Lock\\.acquire\\(\\)\n.*"));
        assertFalse(trace, trace.contains("release"));
        assertTrue(read(new File(dir, "traces/run1-method-names.txt.gz")).contains("sample.Lock.transfer(long,long,Object)\n"));

        // options alone, as the usage shows them, and no test name
        traceSample(dir, "-javaagent:" + jar("methodtracer.jar") + "=trace.exclude=*.release");
        trace = read(new File(dir, "traces/trace-0.txt.gz"));
        assertTrue(trace, trace.contains(" sample.Lock.acquire()\n") && !trace.contains("release"));
    }
}
