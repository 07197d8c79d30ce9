/*
 * A Java agent entry point that reads options, creates the analysis engine, starts the web control
 * server on a fixed port, registers a shutdown hook and installs one bytecode transformer chosen
 * by the trace mode. The static trace method forwards each event to whichever engine is current.
 * Through the Control singleton, the web interface reads anomalies, specs and options. Its reset
 * swaps in a new engine built from fresh analysis options, while the tracing options stay as
 * loaded at startup. The engine and the analysis options are volatile, so trace calls and the
 * shutdown hook see a replacement made by reset.
 */
package edu.bramebex.ocd.jvmti;

import edu.bramebex.ocd.defect.AnalysisEngine;
import edu.bramebex.ocd.defect.AnalysisOptions;
import edu.bramebex.ocd.trace.CalleeTracingTransformer;
import edu.bramebex.ocd.trace.CallerTracingTransformer;
import edu.bramebex.ocd.trace.FieldTracingTransformer;
import edu.bramebex.ocd.trace.TracingOptions;
import edu.bramebex.ocd.util.OcdThreadFactory;
import edu.bramebex.ocd.util.OptionUtils;
import edu.bramebex.ocd.util.Pair;
import edu.bramebex.ocd.view.ControlInterface;
import edu.bramebex.ocd.view.ControlServer;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("UnusedParameters")
public class Agent {
    private Agent() {
    }

    /**
     * The path is resolved against the working directory, and the file is read only if it is a
     * readable regular file.
     */
    private static final File OCD_PROPERTIES_FILE = new File(".", "ocd.properties");
    private static final int WEB_PORT = 8989;

    /**
     * Replaced as a whole by reset, unlike the tracing options, which are never reassigned and are
     * shown to the web interface as the immutable set.
     */
    private static volatile AnalysisOptions analysisOptions = new AnalysisOptions();
    private static final TracingOptions tracingOptions = new TracingOptions();

    /**
     * Null until premain assigns it, and replaced by reset; every read goes through this field, so
     * callers always reach the current engine.
     */
    private static volatile AnalysisEngine engine;

    private static ControlServer controlServer;

    /**
     * The order matters: options must be populated before the engine is built from them, and the
     * transformer is added last, so classes are transformed only once the engine exists.
     */
    public static void premain(String agentArgs, Instrumentation instrumentation) {
        // load options
        AgentOptions.loadFromArgsAndPropFile(agentArgs, OCD_PROPERTIES_FILE)
                    .populateOptionBeans(analysisOptions, tracingOptions);

        // initialize analysis engine
        engine = new AnalysisEngine(analysisOptions);

        // initialize the web interface
        try {
            controlServer = new ControlServer(WEB_PORT);
        } catch (IOException e) {
            // A port that cannot be bound is not retried; the exception propagates out of premain
            // and the agent does not start.
            throw new RuntimeException(e); // give up
        }
        controlServer.setInterface(Control.INSTANCE);
        // Null when periodic dumps are disabled, which the shutdown hook checks before stopping
        // it.
        final ExecutorService statusThread = initStatusThread(analysisOptions);

        // add shutdown hook
        Runtime.getRuntime().addShutdownHook(new Thread() {
            // The hook stops scheduling new periodic dumps, lets the current engine finish, writes
            // the final dump and closes the server last, because the dump still needs the server.
            @Override public void run() {
                if (statusThread != null) { statusThread.shutdown(); }
                engine.shutdown();
                try {
                    // An interrupt is swallowed, so the exit dump and the server shutdown still
                    // run.
                    engine.awaitTermination();
                } catch (InterruptedException e) {
                    // ignore
                }
                if (analysisOptions.DUMP_ON_EXIT) {
                    controlServer.dumpAllPages("shutdown");
                }
                controlServer.shutdown();
            }
        });

        // initialize appropriate tracing transformer
        switch (tracingOptions.TRACE_MODE) {
            case CALLER:
            case CALLER_CHAINS:
                instrumentation.addTransformer(new CallerTracingTransformer(Agent.class, tracingOptions));
                break;
            case CALLEE:
                instrumentation.addTransformer(new CalleeTracingTransformer(Agent.class, tracingOptions));
                break;
            case FIELDS:
                instrumentation.addTransformer(new FieldTracingTransformer(Agent.class, tracingOptions));
                break;
        }
    }

    /**
     * With PERIODIC_DUMP = 30, the first dump runs after 30 seconds and each later one 30 seconds
     * after the previous dump ends, labelled "30s-status"; zero or a negative value disables
     * dumping.
     */
    private static ScheduledExecutorService initStatusThread(final AnalysisOptions options) {
        if (options.PERIODIC_DUMP > 0) {
            ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor(OcdThreadFactory.withName("Status Dump"));
            service.scheduleWithFixedDelay(new Runnable() {
                @Override public void run() {
                    controlServer.dumpAllPages(options.PERIODIC_DUMP + "s-status");
                }
            }, options.PERIODIC_DUMP, options.PERIODIC_DUMP, TimeUnit.SECONDS);
            return service;
        } else {
            return null;
        }
    }

    /**
     * The engine field is read once per call, so an event raised during reset can reach the old
     * engine just before it is shut down.
     */
    public static void trace(final int which, final String context, final String event) {
        engine.trace(which, context, event);
    }

    /**
     * Synchronized methods make web requests run one at a time, so two resets cannot interleave;
     * trace does not take this lock.
     */
    private static enum Control implements ControlInterface {
        INSTANCE;

        @Override
        public synchronized Object getAnomalies() {
            return engine.getModeledAnomalies();
        }

        @Override
        public synchronized Object getSpecs() {
            return engine.getModeledSpecs();
        }

        @Override
        public synchronized List<Pair<String, String>> getMutableOptions() {
            return OptionUtils.reflectOptions(analysisOptions);
        }

        @Override
        public synchronized List<Pair<String, String>> getImmutableOptions() {
            return OptionUtils.reflectOptions(tracingOptions);
        }

        @Override
        public synchronized void reset(List<Pair<String, String>> newOptions) {
            // Starting from defaults means any option missing from the submitted pairs reverts to
            // its default rather than keeping its file or agent-argument value.
            analysisOptions = new AnalysisOptions();
            Properties props = new Properties();
            for (Pair<String, String> newOption : newOptions) {
                props.setProperty(newOption.first, newOption.second);
            }
            AgentOptions.loadFromProperties(props).populateOptionBeans(analysisOptions);
            // The new engine is published before the old one is shut down, so trace never finds
            // the field without an engine; the old engine is not awaited.
            final AnalysisEngine oldEngine = engine;
            engine = new AnalysisEngine(analysisOptions);
            oldEngine.shutdown();
        }
    }
}
