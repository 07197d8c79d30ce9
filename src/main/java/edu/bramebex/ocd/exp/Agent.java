/*
 * Java agent entry point that reads tracing and experiment options from the agent argument string
 * and from ocd.exp.properties, then registers one bytecode transformer chosen by trace mode, with
 * Agent.class handed to each transformer. When evalLocality is set, it installs the object-tracing
 * transformers, creates the LocalityEvaluator that the Object overload of trace feeds, and adds a
 * shutdown hook that writes the evaluator's report. Otherwise it installs the plain tracing
 * transformers, and the int overload of trace forwards each event to GZipLoggingTracer.
 */
package edu.bramebex.ocd.exp;

import edu.bramebex.ocd.exp.transform.CalleeObjectTracingTransformer;
import edu.bramebex.ocd.exp.transform.CallerObjectTracingTransformer;
import edu.bramebex.ocd.exp.transform.FieldObjectTracingTransformer;
import edu.bramebex.ocd.jvmti.AgentOptions;
import edu.bramebex.ocd.trace.CalleeTracingTransformer;
import edu.bramebex.ocd.trace.CallerTracingTransformer;
import edu.bramebex.ocd.trace.FieldTracingTransformer;
import edu.bramebex.ocd.trace.TracingOptions;
import edu.bramebex.ocd.trace.sample.GZipLoggingTracer;

import java.io.File;
import java.lang.instrument.Instrumentation;

/**
 * A temporal locality evaluation agent. 
 * 
 * When locality evaluation is enabled, object tracing transformers are installed and every traced
 * object operation is passed to a {@link LocalityEvaluator}, which reports its statistics on shutdown.
 * Otherwise, the standard tracing transformers are installed and calls are logged in GZip/plaintext format.
 */
public class Agent {

	private Agent() { }

	/**
	 * Resolved against the process working directory, so which properties file is read depends on
	 * where the JVM is launched.
	 */
	private static final File OCD_EXP_PROPERTIES_FILE = new File(".", "ocd.exp.properties");

	/**
	 * Assigned only in premain and only when evalLocality is on; trace(Object, ...) dereferences
	 * it, so that overload depends on this branch having run.
	 */
	private static LocalityEvaluator localityEvaluator;

	public static void premain(String agentArgs, Instrumentation instrumentation) {
		final TracingOptions tracingOptions = new TracingOptions();
		final ExpOptions expOptions = new ExpOptions();
		// Both option beans are filled from one parsed source, so a single argument string can set
		// tracing and experiment options together.
		AgentOptions.loadFromArgsAndPropFile(agentArgs, OCD_EXP_PROPERTIES_FILE).populateOptionBeans(tracingOptions, expOptions);
		if (expOptions.evalLocality) {
			// CALLER_CHAINS still falls through to the same caller transformer as CALLER below;
			// this branch only prints the notice.
			if (tracingOptions.TRACE_MODE == TracingOptions.TraceMode.CALLER_CHAINS) {
				System.out.println("Currently cannot evaluate temporal locality when tracing chains.");
				System.out.println(" ... continuing in standard CALLER mode");
			}
			// Created before any transformer is registered, so it already exists by the time newly
			// instrumented classes can call back.
			localityEvaluator = new LocalityEvaluator();
			switch (tracingOptions.TRACE_MODE) {
			case CALLER:
			case CALLER_CHAINS:
				instrumentation.addTransformer(new CallerObjectTracingTransformer(Agent.class, tracingOptions));
				break;
			case CALLEE:
				instrumentation.addTransformer(new CalleeObjectTracingTransformer(Agent.class, tracingOptions));
				break;
			case FIELDS:
				instrumentation.addTransformer(new FieldObjectTracingTransformer(Agent.class, tracingOptions));
				break;
			// Any other mode registers no transformer, but the shutdown hook is still added and
			// reports statistics with no samples.
			default:
				break;
			}
			// The hook writes the report while the JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
				@Override
				public void run() {
					localityEvaluator.onShutdown();
				}
			}));
			System.out.println("Evaluating temporal locality of profiled application...");
		} else {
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
			default:
				break;
			}
			System.out.println("Logging all method calls in GZip/plaintext format...");
		}
	}

	/*
	 * Tracing methods called by instrumented bytecode:
	 */

	public static void trace(int which, String context, String event) {
		// Integer-keyed events go straight to the gzip logging tracer; the plain tracing path uses
		// this overload.
		GZipLoggingTracer.trace(which, context, event);
	}

	/**
	 * Object-keyed events come from the object-tracing path; context and event are ignored, and
	 * only the object itself feeds the locality measure.
	 */
	public static void trace(Object which, String context, String event) {
		// TODO handle different events/contexts differently?
		localityEvaluator.onEvent(which);
	}

}
