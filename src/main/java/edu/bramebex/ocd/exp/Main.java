/*
 * Offline driver that parses the command line and feeds every line of a trace file into an
 * AnalysisEngine, decompressing when the name ends in .gz. It then renders the engine's anomaly
 * model through the anomalies.ftl template into a unique HTML file and prints the learned analysis
 * options. The template configuration is built before argument parsing. A read or format error in
 * the trace aborts with a RuntimeException, while a summarizing failure is only printed, so the
 * engine still shuts down.
 */
package edu.bramebex.ocd.exp;

import edu.bramebex.deps.ftl.log.Logger;
import edu.bramebex.deps.ftl.template.Configuration;
import edu.bramebex.deps.ftl.template.Template;
import edu.bramebex.deps.ftl.template.TemplateException;
import edu.bramebex.deps.ftl.template.TemplateModelException;
import edu.bramebex.ocd.defect.AnalysisEngine;
import edu.bramebex.ocd.defect.AnalysisOptions;
import edu.bramebex.ocd.exp.util.ReportingFileInputStream;
import edu.bramebex.ocd.util.IOUtils;
import edu.bramebex.ocd.view.ControlServer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;

/**
 * Driver for the defect identification analysis.
 * 
 */
public class Main {

	private Main() { }

	public static void main(String[] args) {
		ExpOptions options = new ExpOptions();

		/* Set up some things for freemarker: */

		// select a logging library right away, suppressing some pointless freemarker warnings:
		try {
			Logger.selectLoggerLibrary(Logger.LIBRARY_NONE);
		} catch (ClassNotFoundException cnfe) {
			/* pass, default library will be used */
		}
		// create the template configuration
		Configuration fmConfig = new Configuration();
		// set class for templates, the anchor of the relative URL will be the folder of the ControlServer class 
		fmConfig.setClassForTemplateLoading(ControlServer.class, "pages/");
		// pass in a variable called "output_limit" with the value 250. Freemarker-based methods can search for these 
		// variables outside the normal freemarker processing.
		try {
			// The checked TemplateModelException is rethrown unchecked, which ends main.
			fmConfig.setSharedVariable("output_limit", ControlServer.MAX_OUTPUT);
		} catch (TemplateModelException tme) {
			throw new RuntimeException(tme);
		}

		CmdLineParser parser = new CmdLineParser(options);
		try {
			// On a parse error, only the message is printed and main returns without analysing
			// anything.
			parser.parseArgument(args);
		} catch (CmdLineException e) {
			System.err.println(e.getMessage());
			return;
		}
		AnalysisOptions analysisOptions = new AnalysisOptions();
		AnalysisEngine engine = new AnalysisEngine(analysisOptions);
		// analyzeTrace needs the FILE argument, since it starts by calling traceFile.getName().
		analyzeTrace(engine, options.traceFile);
		// freemarker defect summary
		try {
			// Exceptions here are caught so that engine.shutdown below still runs.
			summarizeAnomalies(engine, fmConfig);
		} catch (Exception e) {
			System.err.println("Error summarizing anomalies: " + e.getMessage());
			e.printStackTrace(System.err);
		}
		engine.shutdown();
		System.out.println("Learned options: ");
		System.out.println(analysisOptions);
	}

	@SuppressWarnings("unchecked")
	private static void summarizeAnomalies(AnalysisEngine engine, Configuration fmconfig) throws IOException, TemplateException {
		// These are raw casts, so if the model is not a map whose "anomalies" entry is a list, a
		// ClassCastException is thrown here.
		Map anomaliesModel = (Map) engine.getModeledAnomalies();
		List anomalies = (List) anomaliesModel.get("anomalies");
		System.out.println(anomalies.size() + " anomalies");
		Writer output = null;
		// The file is chosen before the template loads, so its name is printed even if rendering
		// then fails.
		File anomalyDumpFile = IOUtils.getUniqueFile("anomalies", "html");
		System.out.println("Writing anomalies to file: " + anomalyDumpFile);
		try {
			Template template = fmconfig.getTemplate("anomalies.ftl");
			output = new BufferedWriter(new FileWriter(anomalyDumpFile));
			template.process(anomaliesModel, output);
		} finally {
			// Closing in finally also flushes the buffered writer; output is still null if
			// getTemplate or opening the file threw.
			IOUtils.close(output);
		}
	}

	/*
	 * Trace file processing.
	 */

	private static final Pattern TRACE_PATTERN = Pattern.compile(" ");

	private static void analyzeTrace(AnalysisEngine engine, File traceFile) {
		BufferedReader reader = null;
		try {
			// Only the compressed path goes through ReportingFileInputStream; plain files are read
			// with a FileReader.
			if (traceFile.getName().endsWith(".gz")) {
				reader = new BufferedReader(new InputStreamReader(
						new GZIPInputStream(new ReportingFileInputStream(
								new FileInputStream(traceFile)))));
			} else {
				reader = new BufferedReader(new FileReader(traceFile));
			}
			String line;
			while ((line = reader.readLine()) != null) {
				// Splitting is on single spaces, so "1  a b" with a doubled space splits into 4
				// fields, one of them empty, and aborts the run.
				line = line.trim();
				if (line.isEmpty()) continue; // TODO warning here?
				String[] splitLine = TRACE_PATTERN.split(line);
				if (splitLine.length != 3) {
					throw new RuntimeException("Error: trace in wrong format: " + line);
				}
				// The first field must parse as an int; otherwise a NumberFormatException escapes,
				// since neither catch block handles it.
				engine.trace(Integer.parseInt(splitLine[0]), splitLine[1], splitLine[2]);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught before the broader IOException; both are rethrown
			// unchecked, so main stops before summarizing.
			System.err.println("Cannot trace file: " + traceFile + " (" + e.getMessage() + ')');
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.err.println("Error reading trace file: " + e.getMessage());
			throw new RuntimeException(e);
		} finally {
			IOUtils.close(reader);
		}
	}

}
