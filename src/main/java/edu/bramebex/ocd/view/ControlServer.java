/*
 * Serves a small set of HTTP control pages. Each request path is normalized and matched to a Page,
 * then rendered from a template model that is built mostly through the ControlInterface given to
 * setInterface. The path reset passes the request parameters to ControlInterface.reset and
 * redirects the browser to the root page. Until setInterface has been called, every request gets a
 * 500 response. dumpAllPages renders the same pages to local HTML files.
 */
package edu.bramebex.ocd.view;

import edu.bramebex.deps.ftl.log.Logger;
import edu.bramebex.deps.ftl.template.Configuration;
import edu.bramebex.deps.ftl.template.Template;
import edu.bramebex.deps.ftl.template.TemplateException;
import edu.bramebex.deps.ftl.template.TemplateModelException;
import edu.bramebex.ocd.util.IOUtils;
import edu.bramebex.ocd.util.NanoHTTPD;
import edu.bramebex.ocd.util.OcdThreadFactory;
import edu.bramebex.ocd.util.Pair;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ControlServer extends NanoHTTPD {
	/**
	 * Shared with every template under the name output_limit.
	 */
	public static final int MAX_OUTPUT = 250;

	private static final String PAGES_PACKAGE = "pages/";
	/**
	 * Sends the browser back to the root page after one second; it is returned after a reset.
	 */
	private static final String REFRESH_TO_ROOT_HTML = "<META HTTP-EQUIV=REFRESH CONTENT=\"1; URL=/\">";
	private static final String OUTPUT_LIMIT_SHAREDVARNAME = "output_limit";
	
	/**
	 * Volatile so that a value set by setInterface on one thread is seen by the threads that serve
	 * requests; serve answers with an error while it is still null.
	 */
	private volatile ControlInterface ctrlInterface;
	private final Configuration fmConfig;

	public ControlServer(final int port) throws IOException {
		super(port, OcdThreadFactory.withName("Control Server"));
		
		try {
			// Turns off the template engine's logging; the declared ClassNotFoundException is
			// ignored.
			Logger.selectLoggerLibrary(Logger.LIBRARY_NONE);
		} catch (ClassNotFoundException cnf) {
			
		}
		
		this.fmConfig = new Configuration();
		// Templates are found through ControlServer.class with the pages/ prefix, so the CONTROL
		// page requests control.ftl under that prefix.
		this.fmConfig.setClassForTemplateLoading(ControlServer.class, PAGES_PACKAGE);
		try {
			this.fmConfig.setSharedVariable(OUTPUT_LIMIT_SHAREDVARNAME, MAX_OUTPUT);
		} catch (TemplateModelException e) {
			throw new RuntimeException(e);
		}
	}

	public void setInterface(final ControlInterface m) {
		assert m != null;
		this.ctrlInterface = m;
	}
	
	/**    Constants    **/
	
	public enum Page {
		/**
		 * Matches the empty path, which is what "/" becomes after normalizeURI, and uses root.ftl.
		 */
		ROOT("", "root"),
		ANOMALIES("anomalies"),
		SPECS("specs"),
		CONTROL("control")
		;

		static final String TEMPLATE_EXTENSION = ".ftl"; 
		
		final String url;
		final String templateName;
		final String templateFile;

		private Page(final String url, final String templateBase) {
			this.url = url;
			this.templateName = templateBase;
			this.templateFile = templateBase + TEMPLATE_EXTENSION;
		}
		
		private Page(final String url) {
			this(url, url);
		}

		/**
		 * Returns null when no page matches; serve then tries reset and otherwise answers 404.
		 */
		static Page getPageForUrl(final String url) {
			for (final Page p : Page.values()) {
				if (p.url.equals(url)) {
					return p;
				}
			}
			return null;
		}
	}
	
	/**    Server Instance    **/

	private Response errorResponse(final String text) {
		return new Response("500 Internal Server Error", "text/plain", text);
	}

	private Response templateResponse(final Page page, final Object model) throws IOException, TemplateException {
		return new Response("200 OK", "text/html", renderTemplate(page, model));
	}

	private String renderTemplate(final Page page, final Object model) throws IOException, TemplateException {
		final Template template = fmConfig.getTemplate(page.templateFile);
		final Writer response = new StringWriter();
		template.process(model, response);
		return response.toString();
	}
	
	private Object getModel(final Page page) {
		switch (page) {
		case ROOT:
			// The root template gets an empty model.
			return new HashMap<String,Object>(1);
		case ANOMALIES:
			return ctrlInterface.getAnomalies();
		case SPECS:
			return ctrlInterface.getSpecs();
		case CONTROL:
			// Maps mutableOptions and immutableOptions to lists of OptionBean, one per pair, built
			// from the pair's first and second values.
			Map<String, List<OptionBean>> model = new HashMap<>();
			
			List<Pair<String,String>> mutableOptions = ctrlInterface.getMutableOptions();
			List<OptionBean> mutableOptionBeans = new ArrayList<>(mutableOptions.size());
			for (final Pair<String,String> option : mutableOptions) {
				mutableOptionBeans.add(new OptionBean(option.first, option.second)); 
			}
			model.put("mutableOptions", mutableOptionBeans);
			
			List<Pair<String,String>> immutableOptions = ctrlInterface.getImmutableOptions();
			List<OptionBean> immutableOptionBeans = new ArrayList<>(immutableOptions.size());
			for (final Pair<String,String> option : immutableOptions) {
				immutableOptionBeans.add(new OptionBean(option.first, option.second)); 
			}
			model.put("immutableOptions", immutableOptionBeans);
			
			return model;
		}
		return null;
	}

	@Override
	public Response serve(String uri, final String method,
			final Properties header, final Properties parms) {
		if (ctrlInterface == null) {
			return errorResponse("Error: OCD Not yet initialized.  Try again momentarily.");
		}

		// For example, "//Specs/" becomes "specs" and matches SPECS, so matching ignores case and
		// surrounding slashes.
		uri = normalizeURI(uri);

		try {
			final Page page = Page.getPageForUrl(uri);
			if (page != null) {
				return templateResponse(page, getModel(page));
			}

			if (uri.equals("reset")) {
				// Each request parameter becomes one key/value pair, in the iteration order of the
				// Properties table; the casts expect string keys and values.
				final List<Pair<String,String>> newOptions = new ArrayList<>(parms.size());
				for (Map.Entry<Object, Object> entry : parms.entrySet()) {
					String key = (String)entry.getKey();
					String value = (String)entry.getValue();
					newOptions.add(Pair.of(key,value));
				}
				ctrlInterface.reset(newOptions);
				return new Response("200 OK", "text/html", REFRESH_TO_ROOT_HTML);
			}

			return new Response("404 Not Found", "text/plain", "Error: unknown request.");
		} catch (IOException e) {
			return errorResponse("Internal error: " + e.getMessage());
		} catch (TemplateException e) {
			return errorResponse("Internal error processing template: " + e.getMessage());
		}
	}

	private String normalizeURI(String uri) {
		while (uri.startsWith("/")) {
			uri = uri.substring(1);
		}

		while (uri.endsWith("/")) {
			uri = uri.substring(0, uri.length() - 1);
		}

		uri = uri.toLowerCase();
		return uri;
	}

	public void dumpAllPages() {
		dumpAllPages("");
	}

	/** Renders each page to an HTML file named after the current time, the page and the given annotation. */
	public void dumpAllPages(final String annotation) {
		final Date now = new Date();
		for (final Page page : Page.values()) {
			Writer output = null;
			try {
				final String filename = String.format("dump-%tH.%<tM.%<tS.%<tL-%s-%s.html", now, page.templateName, annotation);
				final File dumpFile = new File(filename);
				// All pages in one call share a single timestamp, so a repeat call in the same
				// millisecond with the same annotation skips files that already exist.
				if (dumpFile.exists()) { // don't overwrite existing files
					continue;
				}
				output = new BufferedWriter(new FileWriter(dumpFile));
				// An IO or template error on one page is dropped, and the loop moves on to the
				// next page. The finally block closes the writer, which is still null when the
				// page was skipped.
				output.write(renderTemplate(page, getModel(page)));
			} catch (IOException e) {	
			} catch (TemplateException e) {
			} finally {
				IOUtils.close(output);
			}
		}
	}
}
