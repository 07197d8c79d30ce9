/*
 * Takes each traced event into a window, either one per thread or one shared, and processes the
 * events as they drain out. For each drained event it updates every SpecSchema that pairs the
 * event's type with another type, creates schemas for new pairs taken from the window's slice, and
 * drops schemas that report dead. Schemas are indexed under both of their event types in specsMap,
 * and SchemaHistory stops a pair from ever being created twice. Anomalies go to the
 * AnomalyTracker, and the throttled self-tuner is ticked once per drained event. Event processing
 * and model snapshots lock the same engine monitor.
 */
package edu.bramebex.ocd.defect;

import edu.bramebex.ocd.defect.queue.HistoryAddingWindowFactory;
import edu.bramebex.ocd.defect.queue.SingleWindowMgr;
import edu.bramebex.ocd.defect.queue.ThreadLocalWindowMgr;
import edu.bramebex.ocd.defect.queue.Window;
import edu.bramebex.ocd.defect.queue.WindowFactory;
import edu.bramebex.ocd.defect.queue.WindowManager;
import edu.bramebex.ocd.selftune.MultivariateSelfTuner;
import edu.bramebex.ocd.selftune.NullSelfTuner;
import edu.bramebex.ocd.selftune.ObjectiveFunction;
import edu.bramebex.ocd.selftune.SelfTuner;
import edu.bramebex.ocd.util.ReferenceMultiSet;
import edu.bramebex.ocd.util.TimedThrottler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Main driver object that contains the core logic for detecting anomalous
 * behavior.  Once constructed, single instances of this object are then fed
 * events via the {@link #trace} method.
 */
public class AnalysisEngine {

    private final WindowManager windowManager;
    private final List<FSA> patterns;
    private final AnalysisOptions options;
    private final TimedThrottler selfTuner;
    /**
     * Maps an event type to every schema naming it as event_0 or event_1. Each schema sits in two
     * lists, one per event type, and onEvent adds to and removes from both so the map stays
     * symmetric.
     */
    private final Map<String, List<SpecSchema>> specsMap;
    /**
     * Records every pair ever created and is never pruned, so a schema that died is not built
     * again for the same pair.
     */
    private final SchemaHistory schemaHistory;
    private final AnomalyTracker anomalyTracker;

    // Initial capacity for the per-event lists of schemata.
    private static final int EXPECTED_SPEC_SCHEMA_SIZE = 4;


    /**
     * Create a new AnalysisEngine configured by the supplied options.
     */
    public AnalysisEngine(AnalysisOptions options) {
        this.options = options;
        this.windowManager = initWindowManager(options);
        this.patterns = initPatterns(options);
        this.specsMap = new HashMap<String, List<SpecSchema>>();
        this.schemaHistory = new SchemaHistory();
        this.anomalyTracker = new AnomalyTracker(options);
        // Built last. Its objective function reads anomalyTracker each time it is evaluated, not
        // at construction.
        this.selfTuner = initSelfTuner(options);
    }


    private WindowManager initWindowManager(AnalysisOptions options) {
        WindowFactory windowFactory = options.WINDOW_TYPE;
        // Wraps the configured factory so that windows can be dumped into anomalies later in
        // updateSchema.
        if (options.EXTENDED_ANOMALY_INFO)
            windowFactory = new HistoryAddingWindowFactory(windowFactory);
        // With separate threads, each thread's events fill their own window, so a slice never
        // mixes events from two threads.
        if (options.SEPARATE_THREADS) {
            return new ThreadLocalWindowMgr(options.WINDOW_SIZE,
                    windowFactory);
        } else {
            return new SingleWindowMgr(options.WINDOW_SIZE, windowFactory);
        }
    }


    /**
     * Create and validate patterns.
     */
    private List<FSA> initPatterns(AnalysisOptions options) {
        List<FSA> patterns = new ArrayList<FSA>();
        for (String pattern : options.getPatterns()) {
            FSA automaton = new FSA(pattern);
            // Any alphabet size other than two aborts construction of the engine with a
            // RuntimeException.
            if (automaton.getAlphabet() != 2) {
                throw new RuntimeException("Pattern must have an alphabet " +
                                           "of size exactly two: " + pattern);
            }
            patterns.add(automaton);
        }
        // Inconsistent alphabets only print a warning, and construction continues.
        if (!FSA.alphabetsConsistent(patterns)) {
            System.err.println("Warning: pattern alphabets are not consistent --- " +
                    "may report spurious false positives.");
        }
        // Sorted once, then frozen. Every SpecSchema receives this same ordered list.
        FSA.sortBySubsumption(patterns);
        return Collections.unmodifiableList(patterns);
    }


    private TimedThrottler initSelfTuner(AnalysisOptions options) {
        SelfTuner tuner;
        // With tuning off, the NullSelfTuner is still wrapped, so onEvent can call tick() on every
        // drained event without checking.
        if (options.SELF_TUNE)
            tuner = new MultivariateSelfTuner(
                    new TargetAnomalyCountFunction(options),
                    options.getRelevantVariables());
        else
            tuner = NullSelfTuner.INSTANCE;
        // The tune call is handed to a TimedThrottler with TUNING_INTERVAL counted in seconds
        // (default 2).
        return new TimedThrottler(new Runnable() {
            public void run() {
                tuner.tune();
            }
        }, options.TUNING_INTERVAL, TimeUnit.SECONDS);
    }


    /**
     * Main interface point for receiving and processing events of
     * interest.
     */
    public void trace(int which, String context, String event) {
        // The window is fetched before the engine lock is taken. Under ThreadLocalWindowMgr it
        // belongs to the calling thread.
        Window currentWindow = windowManager.currentWindow();
        onEvent(new Event(event, which, context), currentWindow);
    }


    /**
     * Synchronized because the window, specsMap and schemaHistory are all changed here, and
     * getModel reads them under the same monitor.
     */
    private synchronized void onEvent(Event current, Window window) {
        window.enqueue(current);
        Event expiring;
        // drain is polled until it returns null, so one trace may process zero events or several
        // expiring ones.
        while ((expiring = window.drain()) != null) {
            final ReferenceMultiSet<String> slice = window.slice(expiring);
            final List<SpecSchema> schemata = schemataFor(expiring.type);
            // First update existing schemas with this event type.
            for (Iterator<SpecSchema> it = schemata.iterator();
                 it.hasNext();) {
                final SpecSchema schema = it.next();
                updateSchema(schema, expiring, slice, window);

                // Remove dead patterns from our schemata.
                if (schema.dead()) {
                    // The pair's list is looked up before removal because a dead schema must leave
                    // both lists, or the map loses its symmetry.
                    final List<SpecSchema> pairSchemata =
                            schemataFor(schema.pairEvent(expiring.type));
                    // Removing through the iterator lets the loop go on over schemata without a
                    // ConcurrentModificationException.
                    it.remove(); // Cheaper to remove from schemata from the iterator.
                    pairSchemata.remove(schema);
                }
            }

            // Then add new schemas for this event type 
            for (String newPairEvent : slice) {
                // Same-type pairs are skipped. Because seen records both orders, a pair such as
                // (a,b) is created once, whichever of a or b expires first, and repeats of a type
                // in the slice are caught after the first.
                if (!expiring.type.equals(newPairEvent) &&
                    !schemaHistory.haveSeen(expiring.type, newPairEvent)) {
                    schemaHistory.seen(expiring.type, newPairEvent);
                    // The new schema is updated here exactly once for this event, since the loop
                    // over existing schemata has already finished.
                    final SpecSchema newSchema = new SpecSchema(this.patterns, expiring.type,
                            newPairEvent, this.options);
                    // A little more processing than is necessary, but
                    // this centralizes logic for both the pair and
                    // single event case.
                    updateSchema(newSchema, expiring, slice, window);

                    // The schema is added to both lists, mirroring the removal of dead schemas
                    // above.
                    final List<SpecSchema> pairSchemata = schemataFor(newPairEvent);
                    pairSchemata.add(newSchema);
                    schemata.add(newSchema);
                }
            }
            selfTuner.tick();
        }
    }


    private void updateSchema(SpecSchema schema, Event expiring,
                              ReferenceMultiSet<String> slice,
                              Window window) {
        // Returns null when this event shows no violation.
        Anomaly anomaly = schema.update(expiring, slice);
        if (null != anomaly) {
            // The anomaly gets the expiring event, a window dump and the schema only when extended
            // info is on.
            if (options.EXTENDED_ANOMALY_INFO)
                anomaly.setExtendedFailureInfo(expiring, window.dump(), schema);
            onAnomaly(anomaly);
        }
    }


    private void onAnomaly(Anomaly anomaly) {
        anomalyTracker.onAnomaly(anomaly);
    }


    /**
     * Creates and stores an empty list on a miss, so callers can add to the returned list
     * directly. Note that even a lookup inserts an entry.
     */
    private List<SpecSchema> schemataFor(String eventType) {
        List<SpecSchema> schemata = specsMap.get(eventType);
        if (null == schemata) {
            schemata = new ArrayList<SpecSchema>(EXPECTED_SPEC_SCHEMA_SIZE);
            specsMap.put(eventType, schemata);
        }
        return schemata;
    }


    // Warning: involves full scan of state.
    private void invariant() {
        // Full check: each listed schema must name its key as one of its two events and must also
        // appear in the list of its paired event.
        for (Map.Entry<String, List<SpecSchema>> entry : specsMap.entrySet()) {
            String key = entry.getKey();
            for (SpecSchema schema : entry.getValue()) {
                if (!schema.event_0.equals(key) && !schema.event_1.equals(key)) {
                    throw new RuntimeException("Mismatch in key -> SpecSchema map.");
                }
                final String pair = schema.pairEvent(key);
                List<SpecSchema> pairSchema = specsMap.get(pair);
                if (!pairSchema.contains(schema)) {
                    throw new RuntimeException("Asymmetric update to key -> SpecSchema map.");
                }

            }
        }

    }


    public void shutdown() {
    }


    public void awaitTermination() throws InterruptedException {
    }


    /**
     * Keeps symmetric adjacency sets of event types whose schemas have been created.
     */
    private static class SchemaHistory {
        final Map<String,Set<String>> processedSchemata =
                new HashMap<String, Set<String>>();


        SchemaHistory() {
        }


        /**
         * Both orders are stored, so haveSeen gives the same answer whichever event is passed
         * first.
         */
        void seen(String event_0, String event_1) {
            seen_ordered(event_0, event_1);
            seen_ordered(event_1, event_0);
        }


        private void seen_ordered(String event_0, String event_1) {
            Set<String> event_0_set = processedSchemata.get(event_0);
            if (null == event_0_set) {
                event_0_set = new HashSet<String>();
                processedSchemata.put(event_0, event_0_set);
            }
            event_0_set.add(event_1);
        }


        boolean haveSeen(String event_0, String event_1) {
            final Set<String> pairEvents = processedSchemata.get(event_0);
            return null != pairEvents && pairEvents.contains(event_1);
        }


        /**
         * Each pair is stored twice. For example, seen("a","b") gives a→{b} and b→{a}, a total of
         * 2, so the method returns 1.
         */
        int countSeen() {
            int seen = 0;
            for (Set<String> paired : processedSchemata.values()) {
                seen += paired.size();
            }
            assert 0 == seen % 2;
            return seen / 2;
        }

    }


    /**
     * Runs the callable under the monitor that onEvent holds, so the model never reflects a
     * half-processed event. Interruption yields an empty map; any other exception is printed and
     * yields null.
     */
    private Object getModel(Callable<Object> method) {
        try {
            synchronized (this) {
                return method.call();
            }
        } catch (InterruptedException e) {
            return Collections.emptyMap();
        } catch (Exception e) {
            System.err.println("Error retrieving model: " + e.getMessage());
            e.printStackTrace(System.err);
            return null;
        }
    }


    /**
     * Returns a model of all anomalies encountered so far.
     *
     * @return produced model
     */
    public Object getModeledAnomalies() {
        return getModel(GET_ANOMALIES);
    }


    /**
     * Produces the tracker's model while the engine lock is held.
     */
    private final Callable<Object> GET_ANOMALIES = new Callable<Object>() {
        public Object call() throws Exception {
            return anomalyTracker.asModel();
        }

    };


    /**
     * Returns a model of all live schemas along with counts of
     * enforcing / learning / dead patterns.
     *
     * @return produced model
     */
    public Object getModeledSpecs() {
        return getModel(GET_SPECS);
    }


    public final Callable<Object> GET_SPECS = new Callable<Object>() {
        public Object call() throws Exception {
            Map<String, Object> model = new HashMap<String, Object>();
            int enforcing = 0;
            int learning = 0;
            int dead = 0;

            // Sorted set of unique specs
            final Set<SpecSchema> uniqueSchemata =
                    new TreeSet<SpecSchema>();
            for (List<SpecSchema> liveSchemata : specsMap.values()) {
                for (SpecSchema liveSchema : liveSchemata) {
                    uniqueSchemata.add(liveSchema);
                }
            }

            final List<Object> schemaModels =
                    new ArrayList<Object>(uniqueSchemata.size());
            for (SpecSchema schema : uniqueSchemata) {
                SpecSchema.PatternCounts counts = schema.getCounts();
                enforcing += counts.enforcing;
                learning += counts.learning;
                dead += counts.dead;
                schemaModels.add(schema.asModel());
            }
            model.put("liveSchemata", schemaModels);
            // Counts unique pairs ever created, dead ones included, unlike liveSchemata.
            model.put("seenSchemata", schemaHistory.countSeen());
            model.put("patterns_enforcing", enforcing);
            model.put("patterns_learning", learning);
            model.put("patterns_dead", dead);
            model.put("patterns_total", enforcing + learning + dead);
            return model;
        }

    };

    /**
     * Objective function giving the difference between the number of
     * anomalies tracked and the target anomaly count.
     */
    private class TargetAnomalyCountFunction implements ObjectiveFunction {
        private final int target_anomaly_count;


        public TargetAnomalyCountFunction(AnalysisOptions options) {
            target_anomaly_count = options.TARGET_ANOMALY_COUNT;
        }


        /**
         * Positive when there are more anomalies than the target. For example, 14 tracked against
         * a target of 10 gives 4.
         */
        public double eval() {
            return anomalyTracker.count() - target_anomaly_count;
        }

    }

}
