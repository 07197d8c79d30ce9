/*
 * Prints each trace to standard error as event:which(context), e.g. "m:3(ctx)".
 */
package edu.bramebex.ocd.trace.sample;

import java.io.PrintStream;

public class PrintTracer {
	final static PrintStream out = System.err;
	private PrintTracer() {
		/* Can't create me ! */
	}
	public static void trace(int which, String context, String event) {
		out.println(event + ':' + which + '(' + context + ')');
	}
}
