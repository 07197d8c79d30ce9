/*
 * Option bean filled by args4j: an optional positional trace file and the evalLocality flag.
 */
package edu.bramebex.ocd.exp;

import java.io.File;

import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.Option;

/**
 * Container for options.
 */
public class ExpOptions {

	@Argument(metaVar="FILE", required=false)
	public File traceFile;

	@Option(name="evalLocality")
	public boolean evalLocality = false;

}
