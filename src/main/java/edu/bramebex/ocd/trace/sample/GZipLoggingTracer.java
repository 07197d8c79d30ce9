/*
 * Writes each trace call as a line to a gzip file and remembers each distinct event string; a
 * shutdown hook writes those events, one per line, to a second gzip file and then closes both,
 * which also ends each gzip stream. With the testName property set, names are fixed, e.g.
 * testName=foo gives traces/foo.txt.gz and traces/foo-method-names.txt.gz; otherwise
 * IOUtils.getUniqueFile picks them.
 */
package edu.bramebex.ocd.trace.sample;

import edu.bramebex.ocd.util.IOUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

public class GZipLoggingTracer {
	public static final Writer writer;
	private static final Writer methodNamesWriter;
	private static final String TRACE_PREFIX = "trace";
	private static final String METHOD_NAMES_PREFIX = "method-names";
	private static final String TRACE_EXT = "txt.gz";
	private static final String TRACE_DIR = "traces";

	private static Set<String> methodSet;
	static {
		File traceFile = null, methodNamesFile = null;
		String testName = System.getProperty("testName");
		if(testName != null) {
			File basedir = new File(".",TRACE_DIR);
			if(!(basedir.exists())) {
				basedir.mkdir();
			}
			traceFile = new File(TRACE_DIR + File.separatorChar
					+ testName + '.' + TRACE_EXT);
			methodNamesFile = new File(TRACE_DIR + File.separatorChar
					+ testName + "-" + METHOD_NAMES_PREFIX + '.' + TRACE_EXT);
		} else {
			traceFile = IOUtils.getUniqueFile(TRACE_PREFIX, TRACE_EXT,
					new File(".", TRACE_DIR));
			methodNamesFile = IOUtils.getUniqueFile(METHOD_NAMES_PREFIX, TRACE_EXT,
					new File(".", TRACE_DIR));
		}
		try {
			writer = new OutputStreamWriter(
					new GZIPOutputStream(
							new BufferedOutputStream(
									new FileOutputStream(traceFile)), 8192));
			methodNamesWriter = new OutputStreamWriter(
									new GZIPOutputStream(
									new BufferedOutputStream(
											new FileOutputStream(methodNamesFile)), 
											8192));
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					// methodSet is assigned by the later static block; the hook reads it only at
					// shutdown, after class initialization is done.
					if(methodSet.size() >= 1) {
						for (Iterator<String> iterator = methodSet.iterator(); iterator.hasNext();) {
							String methodName = iterator.next();
							try {
								methodNamesWriter.write(methodName + '\n');
							} catch (IOException e) {
								System.err.println("Couldn't write to methodNamesWriter...");
								e.printStackTrace();
							}
						}
					}
					IOUtils.close(methodNamesWriter);
					IOUtils.close(writer);
				}
			});
		} catch(IOException e) {
			// A failure to open either file makes initialization of this class fail.
			throw new RuntimeException(e);
		}
	}
	
	static {
		methodSet = Collections.synchronizedSet(new HashSet<String>());
	}

	private GZipLoggingTracer() {
		/* no instances */
	}

	public static void trace(int which, String context, String event) {
		try {
			// The set keeps one copy of each event, however often it is traced.
			methodSet.add(event);
			// Line format is "which context event", e.g. trace(3, "ctx", "m") writes "3 ctx m";
			// write errors are dropped.
			writer.write(new StringBuilder(String.valueOf(which)).append(' ').
							append(context).append(' ').append(event).append('\n').toString());
		} catch(IOException e) {}
	}
}
