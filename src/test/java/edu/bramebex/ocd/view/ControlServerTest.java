package edu.bramebex.ocd.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.bramebex.ocd.defect.AnalysisEngine;
import edu.bramebex.ocd.defect.AnalysisOptions;
import edu.bramebex.ocd.jvmti.AgentOptions;
import edu.bramebex.ocd.trace.TracingOptions;
import edu.bramebex.ocd.util.OptionUtils;
import edu.bramebex.ocd.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ControlServerTest {

    /** Joins the server to an engine as the detector's agent does. */
    static class EngineControl implements ControlInterface {
        AnalysisOptions options = new AnalysisOptions();
        AnalysisEngine engine = new AnalysisEngine(options);

        public Object getAnomalies() {
            return engine.getModeledAnomalies();
        }

        public Object getSpecs() {
            return engine.getModeledSpecs();
        }

        public List<Pair<String, String>> getMutableOptions() {
            return OptionUtils.reflectOptions(options);
        }

        public List<Pair<String, String>> getImmutableOptions() {
            return OptionUtils.reflectOptions(new TracingOptions());
        }

        public void reset(List<Pair<String, String>> newOptions) {
            Properties props = new Properties();
            for (Pair<String, String> option : newOptions) {
                props.setProperty(option.first, option.second);
            }
            options = new AnalysisOptions();
            AgentOptions.loadFromProperties(props).populateOptionBeans(options);
            engine = new AnalysisEngine(options);
        }
    }

    private ControlServer server;
    private EngineControl control;
    private int port;

    @Before
    public void start() throws IOException {
        ServerSocket probe = new ServerSocket(0);
        port = probe.getLocalPort();
        probe.close();
        server = new ControlServer(port);
        control = new EngineControl();
        server.setInterface(control);
    }

    @After
    public void stop() {
        server.shutdown();
    }

    private String request(String path, String form, int expectedStatus) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes(StandardCharsets.UTF_8));
            out.close();
        }
        assertEquals(expectedStatus, connection.getResponseCode());
        InputStream in = expectedStatus == 200 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void pagesShowTheEngineAndResetTakesThePostedOptions() throws IOException {
        for (int i = 0; i < 100; i++) {
            control.engine.trace(i, "A:" + (i % 2), "Lock.<init>()");
            control.engine.trace(i, "B:" + (i % 2), "Lock.release()");
        }
        control.engine.trace(999, "X:1", "Lock.<init>()");
        control.engine.trace(999, "X:1", "Lock.<init>()");
        for (int i = 0; i < 30; i++) {
            control.engine.trace(2000 + i, "C:1", "Other.run()");
        }

        String root = request("/", null, 200);
        assertTrue(root, root.contains("href=\"anomalies\"") && root.contains("href=\"specs\"")
                && root.contains("href=\"control\""));
        String anomalies = request("/anomalies", null, 200);
        assertTrue(anomalies, anomalies.contains("1 anomalies"));
        assertTrue(anomalies, anomalies.contains("Lock.&lt;init&gt;()(X:1)"));
        String specs = request("/specs/", null, 200);
        assertTrue(specs, specs.contains("1 enforcing"));

        String page = request("/control", null, 200);
        assertTrue(page, page.contains("name=\"ocd.window\" value=\"25\""));
        assertTrue(page, page.contains("<td>trace.mode</td><td>CALLEE</td>"));

        // post the form as a browser does, with one value changed
        StringBuilder form = new StringBuilder();
        for (Pair<String, String> option : control.getMutableOptions()) {
            String value = option.first.equals("ocd.window") ? "33" : option.second;
            form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(option.first, "UTF-8"))
                    .append('=').append(URLEncoder.encode(value, "UTF-8"));
        }
        request("/reset", form.toString(), 200);
        assertEquals(33, control.options.WINDOW_SIZE);
        assertTrue(request("/control", null, 200).contains("name=\"ocd.window\" value=\"33\""));
        assertTrue(request("/anomalies", null, 200).contains("0 anomalies"));

        request("/nothing-here", null, 404);
    }
}
