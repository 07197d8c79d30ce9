/*
 * Writes each trace call as a line "which context event" to a buffered text file chosen by
 * IOUtils.getUniqueFile, closed by a shutdown hook so buffered lines reach the file.
 */
package edu.bramebex.ocd.trace.sample;

import edu.bramebex.ocd.util.IOUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class LoggingTracer {
	private static final Writer writer;
	private static final String TRACE_PREFIX = "trace";
	private static final String TRACE_EXT = "txt";
	private static final String TRACE_DIR = "traces";
	static {
		File traceFile = IOUtils.getUniqueFile(TRACE_PREFIX, TRACE_EXT,
				new File(".", TRACE_DIR));
		try {
			writer = new BufferedWriter(
								new FileWriter(traceFile));
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					IOUtils.close(writer);
				}
			});
		} catch(IOException e) {
			// If the file cannot be opened, initializing this class fails.
			throw new RuntimeException(e);
		}
	}

	private LoggingTracer() {
		/* no instances */
	}

	public static void trace(int which, String context, String event) {
		try {
			// Write errors are dropped silently, so tracing never throws IOException to the
			// caller.
			writer.write(new StringBuilder(String.valueOf(which)).append(' ').
							append(context).append(' ').append(event).append('\n').toString());
		} catch(IOException e) {}
	}
}
