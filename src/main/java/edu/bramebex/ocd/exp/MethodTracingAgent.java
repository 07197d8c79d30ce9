/*
 * Standalone method-call tracing agent whose static options default to CALLER mode without
 * constructors. premain splits an optional test name off the agent argument and stores it as the
 * testName system property. It then applies the rest as options and registers a
 * CallerTracingTransformer, handing it GZipLoggingTracer.class. main only prints usage text, the
 * received args, and the args4j option list.
 */
package edu.bramebex.ocd.exp;

import edu.bramebex.ocd.jvmti.AgentOptions;
import edu.bramebex.ocd.trace.CallerTracingTransformer;
import edu.bramebex.ocd.trace.TracingOptions;
import edu.bramebex.ocd.trace.sample.GZipLoggingTracer;

import java.lang.instrument.Instrumentation;
import java.util.Arrays;

import org.kohsuke.args4j.CmdLineParser;

public class MethodTracingAgent {

	/**
	 * Public and mutable, and shared by main and premain; the static block's values are defaults
	 * that agent arguments can override.
	 */
	public static final TracingOptions options = new TracingOptions();
	static {
		options.TRACE_MODE = TracingOptions.TraceMode.CALLER;
		options.TRACE_CONSTRUCTORS = false;
		options.DEBUG = false;
		options.TRACE_AUTO_INCLUDE = false;
	}

	public static void main(String[] args) {
		System.err.println("----------------------------------------------------------------------------");
		System.err.println("A JVMTI agent that traces method calls.");
		System.err.println("----------------------------------------------------------------------------");
		System.err.println("Usage: Add '-javaagent:methodtracer.jar' to your usual java command line.");
		System.err.println("Traces are saved to disk in the 'traces' subdirectory of '.' as gzipped text");
		System.err.println();
		System.err.println("Advanced configuration: the following options may be added by modifying the");
		System.err.println("command line: '-javaagent:methodtracer.jar=option1=val1[;option2=val2]...'");
		System.err.println("HERE ARE THE ARGS: " + Arrays.toString(args));
		CmdLineParser parser = new CmdLineParser(options);
		parser.printUsage(System.err);
	}

	public static void premain(String agentArgs, Instrumentation instrumentation) {
		System.err.println("=======================================");
		System.err.println("COLLECTING GENERAL TRACES - IN METHOD TRACING AGENT");
		System.err.println("=======================================");
		// agent arguments have the form "testName@options", or options alone
		int at = agentArgs == null ? -1 : agentArgs.indexOf('@');
		if (at != -1)
			System.setProperty("testName", agentArgs.substring(0, at));
		// A null argument string stays null instead of being passed to substring.
		AgentOptions.loadFromArgsAndPropFile(agentArgs == null ? null : agentArgs.substring(at + 1), null).populateOptionBeans(options);
		instrumentation.addTransformer(new CallerTracingTransformer(GZipLoggingTracer.class, options));
	}

}
