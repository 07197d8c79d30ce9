/*
 * Holds one context string per thread, which postContext replaces and getContext returns; a thread
 * that never posted reads "unknown".
 */
package edu.bramebex.ocd.trace.callee;

public class ContextBuffer {
	private ContextBuffer() {}
	@SuppressWarnings("serial")
	private static final ThreadLocal<String> localContext = 
		new ThreadLocal<String>() {
			protected String initialValue() {
				return "unknown";
			}
	};
	
	public static void postContext(String context) {
		localContext.set(context);
	}
	
	public static String getContext() {
		return localContext.get();
	}
}
