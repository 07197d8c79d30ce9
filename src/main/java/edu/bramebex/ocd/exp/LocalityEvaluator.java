/*
 * Measures the temporal locality of object operations. Each event advances a counter, and when the
 * same object was seen before, the number of events since its last occurrence goes into overall
 * and per-runtime-class running statistics and histograms. onShutdown writes a text report to a
 * unique file with the global statistics, the spread of per-class means, the global histogram, and
 * one percentile row per class sorted by count. Both methods lock the instance, so events from
 * several threads and the final report are serialized.
 */
package edu.bramebex.ocd.exp;

import edu.bramebex.ocd.exp.util.Histogram;
import edu.bramebex.ocd.trace.ASMUtil;
import edu.bramebex.ocd.util.IOUtils;
import edu.bramebex.ocd.util.OnlineStatistics;
import edu.bramebex.ocd.util.WeakKeyIdentityHashMap;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalityEvaluator {

	/**
	 * Event counter; a distance is the difference of two counter values, so an immediate repeat of
	 * the same object gives 1.
	 */
	private long pc = 0;
	/**
	 * Maps each traced object to the counter value of its latest event; put hands back the
	 * previous value, or null on first sight.
	 */
	private final WeakKeyIdentityHashMap<Object, Long> history = new WeakKeyIdentityHashMap<Object, Long>();
	private final Map<Class<?>, OnlineStatistics> statsByType = new HashMap<Class<?>, OnlineStatistics>();
	private final Map<Class<?>, Histogram> histoByType = new HashMap<Class<?>, Histogram>();
	private final OnlineStatistics globalStats = new OnlineStatistics();
	private final Histogram globalHistogram;
	private final List<Long> intervals = new ArrayList<Long>();

	private static final long HISTO_MAX = 100;
	private static final long HISTO_INTERVAL = 5;

	private static final String FILENAME_PREFIX = "temporal_locality";
	private static final String FILENAME_SUFFIX = "txt";

	private static final int TERMINAL_WIDTH = 80;
	private static final String HEADER_STRING;
	private static final char HEADER_CHAR = '=';
	private static final String DIVIDER_STRING;
	private static final char DIVIDER_CHAR = '-';
	static {
		StringBuilder header = new StringBuilder(TERMINAL_WIDTH);
		StringBuilder divider = new StringBuilder(TERMINAL_WIDTH);
		for (int i = 0; i < TERMINAL_WIDTH; i += 1) {
			header.append(HEADER_CHAR);
			divider.append(DIVIDER_CHAR);
		}
		HEADER_STRING = header.toString();
		DIVIDER_STRING = divider.toString();
	}

	public LocalityEvaluator() {
		// With the constants above, the bounds are 5, 10, 15, …, 100, twenty in all, and this same
		// list object is passed to every histogram.
		for (long i = HISTO_INTERVAL; i <= HISTO_MAX; i += HISTO_INTERVAL) {
			intervals.add(i);
		}
		globalHistogram = new Histogram(intervals);
	}

	public void onEvent(Object which) {
		synchronized (this) {
			pc += 1;
			// A first sighting only records the counter. For example, object A seen at events 3
			// and 7 gives an interval of 4.
			Long lastSeen = history.put(which, pc);
			if (lastSeen != null) {
				long interval = (pc - lastSeen);
				// TODO don't ignore event/context
				Class<?> clazz = which.getClass();
				OnlineStatistics stats = statsByType.get(clazz);
				if (stats == null) {
					stats = new OnlineStatistics();
					statsByType.put(clazz, stats);
				}
				Histogram histogram = histoByType.get(clazz);
				if (histogram == null) {
					histogram = new Histogram(intervals);
					histoByType.put(clazz, histogram);
				}
				// The same interval feeds all four aggregates, so each repeat sighting counts once
				// globally and once for its class.
				stats.update(interval);
				histogram.update(interval);
				globalStats.update(interval);
				globalHistogram.update(interval);
			}
		}
	}

	public void onShutdown() {
		synchronized (this) {
			// TODO dump all histograms to disk
			PrintWriter out = null;
			try {
				// The report file is named through IOUtils.getUniqueFile from the
				// temporal_locality prefix and the txt suffix.
				out = new PrintWriter(new BufferedWriter(new FileWriter(IOUtils.getUniqueFile(FILENAME_PREFIX, FILENAME_SUFFIX))));
				out.println(HEADER_STRING);
				out.println("Global Summary statistics:");
				out.println(DIVIDER_STRING);
				// This counts only repeat sightings, since first sightings never reach the
				// statistics.
				out.println(globalStats.count() + " trace events");
				out.println(globalStats.mean() + " mean distance between object operations");
				out.println("Standard deviation: " + globalStats.stddev());
				out.println("Minimum: " + globalStats.min() + ", Maximum: " + globalStats.max() + '.');
				out.println(HEADER_STRING);
				out.println("Meta-average of mean locality by type:");
				out.println(DIVIDER_STRING);
				{
					// use more online analytics to produce a meta-average of the mean locality per type
					OnlineStatistics metaStats = new OnlineStatistics();
					for (OnlineStatistics classStats : statsByType.values()) {
						// Each class's mean counts once, however many events it had, so this
						// averages over types rather than over events.
						if (classStats.count() <= 0) continue;
						metaStats.update(classStats.mean());
					}
					out.println(metaStats.count() + " types");
					out.println(metaStats.mean() + " global mean of the mean locality per type");
					out.println("Standard deviation: " + metaStats.stddev());
					out.println("Minimum: " + metaStats.min() + ", Maximum: " + metaStats.max() + '.');
				}
				out.println(HEADER_STRING);
				out.println("Global histogram:");
				out.println(DIVIDER_STRING);
				globalHistogram.describe(out);
				out.println(HEADER_STRING);
				out.println("Details per class:");
				out.println(DIVIDER_STRING);
				{
					// The column labels match the getPercentile arguments 10, 25, 50, 100 and 200
					// below; Histogram decides what each value means.
					out.printf("%10s  W=10 W=25 W=50 W=100 W=200  Name\n", "Count");

					List<Map.Entry<Class<?>, Histogram>> sortedEntries = new ArrayList<Map.Entry<Class<?>, Histogram>>(histoByType.entrySet());
					// Swapping the arguments of Long.compare sorts by histogram count with the
					// largest first.
					Collections.sort(sortedEntries, new Comparator<Map.Entry<Class<?>, Histogram>>() {
						@Override
						public int compare(Map.Entry<Class<?>, Histogram> o1, Map.Entry<Class<?>, Histogram> o2) {
							if (o1 == o2) {
								return 0;
							} else {
								Histogram h1 = o1.getValue();
								Histogram h2 = o2.getValue();
								return Long.compare(h2.getCount(), h1.getCount());
							}
						}
					});

					for (Map.Entry<Class<?>, Histogram> entry : sortedEntries) {
						Class<?> clazz = entry.getKey();
						Histogram histo = entry.getValue();
						out.printf("%10d  %4d %4d %4d  %4d  %4d  %s\n",
								histo.getCount(), histo.getPercentile(10L),
								histo.getPercentile(25L), histo.getPercentile(50L),
								histo.getPercentile(100L), histo.getPercentile(200L),
								ASMUtil.toJavaTypeName(clazz.getName()));
					}
				}
				out.println(HEADER_STRING);
			} catch (IOException e) {
				System.err.println(e.getMessage());
				e.printStackTrace(System.err);
			} finally {
				// Reached on success and on failure alike; out is still null if the writer could
				// not be created.
				IOUtils.close(out);
			}
		}
	}

}
