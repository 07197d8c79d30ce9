/*
 * Standalone field-access tracing agent whose static options fix FIELDS mode with both reads and
 * writes traced. premain overlays the agent arguments on those defaults and registers a
 * FieldTracingTransformer, handing it GZipLoggingTracer.class. main only prints usage text and the
 * option list that args4j derives from the same options bean.
 */
package edu.bramebex.ocd.exp;

import edu.bramebex.ocd.jvmti.AgentOptions;
import edu.bramebex.ocd.trace.FieldTracingTransformer;
import edu.bramebex.ocd.trace.TracingOptions;
import edu.bramebex.ocd.trace.sample.GZipLoggingTracer;

import java.lang.instrument.Instrumentation;

import org.kohsuke.args4j.CmdLineParser;

public class FieldTracingAgent {

	/**
	 * Shared by main and premain; the static block sets defaults that premain's agent arguments
	 * may override.
	 */
	static final TracingOptions options = new TracingOptions();
	static {
		options.TRACE_MODE = TracingOptions.TraceMode.FIELDS;
		options.TRACE_FIELDS_SEP_ACC = true;
		options.TRACE_FIELDS_READS = true;
		options.TRACE_FIELDS_WRITES = true;
		options.DEBUG = false;
		options.TRACE_AUTO_INCLUDE = false;
	}

	public static void main(String[] args) {
		System.err.println("----------------------------------------------------------------------------");
		System.err.println("A JVMTI agent that traces field accesses.");
		System.err.println("----------------------------------------------------------------------------");
		System.err.println("Usage: Add '-javaagent:fieldtracer.jar' to your usual java command line.");
		System.err.println("Traces are saved to disk in the 'traces' subdirectory of '.' as gzipped text");
		System.err.println();
		System.err.println("Advanced configuration: the following options may be added by modifying the");
		System.err.println("command line: '-javaagent:fieldtracer.jar=option1=val1[;option2=val2]...'");
		CmdLineParser parser = new CmdLineParser(options);
		parser.printUsage(System.err);
	}

	public static void premain(String agentArgs, Instrumentation instrumentation) {
		// No properties file is passed here, unlike the experiment Agent, so the option values
		// come from the defaults and the argument string.
		AgentOptions.loadFromArgsAndPropFile(agentArgs, null).populateOptionBeans(options);
		instrumentation.addTransformer(new FieldTracingTransformer(GZipLoggingTracer.class, options));
	}

}
