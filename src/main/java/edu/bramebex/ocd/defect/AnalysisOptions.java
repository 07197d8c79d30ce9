package edu.bramebex.ocd.defect;

import edu.bramebex.ocd.defect.queue.WindowType;
import edu.bramebex.ocd.selftune.BoundedSteppingVariable;
import edu.bramebex.ocd.selftune.TunableVariable;
import edu.bramebex.ocd.util.EnumUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.kohsuke.args4j.Option;

/**
 * Configuration for various analysis engines.  Initialized via the <a
 * href="http://args4j.kohsuke.org/">args4j</a> library.  All fields have
 * reasonable defaults.  In normal usage, however, you will generally at
 * least want to configure the set of patterns to check for.
 *
 * @see #getRelevantVariables
 */
public class AnalysisOptions {

    /**
     * Time to wait for termination before giving up.
     */
    public static final long TERMINATION_TIMEOUT = 10L;


    /**
     * Maximum number of anomalies worth tracking.
     */
    public static final int MAX_ANOMALIES = 2000;

    /**
     * Set to true to dump all analysis state to sysout at program
     * termination.  Default is false.
     */
    @Option(name = "ocd.dumponexit")
    public boolean DUMP_ON_EXIT = false;


    /**
     * Set to a positive integer to dump a snapshot of analysis
     * results to stderr after every N traces. Set to zero to
     * dump once at VM shutdown.  Set to -1 to disable periodic
     * output.
     */
    @Option(name = "ocd.periodicdump")
    public int PERIODIC_DUMP = -1;


    /**
     * Passed as the size to the window manager that AnalysisEngine builds.
     */
    @Option(name = "ocd.window")
    public int WINDOW_SIZE = 25;

    /**
     * Options are Fixed (default) and
     * {@link edu.bramebex.ocd.defect.queue.SimplifiedPermutableWindow
     * Permutable}.
     *
     * <p>Both queue types implemented in {@link
     * edu.bramebex.ocd.defect.queue}.
     */
    @Option(name = "ocd.window.type")
    public WindowType WINDOW_TYPE = WindowType.FIXED;

    @Option(name = "ocd.workqueue")
    public int WORK_QUEUE_SIZE = 1;

    /**
     * A comma seperated list of patterns that we'd like to check
     * for. The default is "alternation", as answers to many
     * questions about program behavior fit into this pattern (or its
     * variations).  Other options are "pairing", "atomicity" and
     * "serializability."
     */
    @Option(name = "ocd.patterns")
    public String PATTERNS = BuiltInPattern.ALTERNATION.patterns;

    // Attach the window contents to reported anomalies.
    @Option(name = "ocd.extendedinfo")
    public boolean EXTENDED_ANOMALY_INFO = false;

    /**
     * Should we automatically tune the learning parameters towards
     * the target anomaly count.
     *
     * Default is true.
     *
     * @see #getRelevantVariables
     */
    @Option(name = "ocd.selftune")
    public boolean SELF_TUNE = true;

    /**
     * The self-tuner will try to adjust so that only about this many
     * bugs are found.  This is a "soft" upper bound.
     *
     * Default is 10.
     *
     * @see #SELF_TUNE
     */
    @Option(name = "ocd.learn.targetanoms")
    public int TARGET_ANOMALY_COUNT = 10;

    /**
     * Seconds, as passed to the self-tuner's TimedThrottler in AnalysisEngine.
     */
    @Option(name = "ocd.learn.tuninginterval")
    public int TUNING_INTERVAL = 2;

    /**
     * Decides which tunable variables getRelevantVariables hands to the self-tuner.
     */
    @Option(name = "ocd.learn.strategy")
    public LearningStrategy LEARNING_STRATEGY = LearningStrategy.COUNT_RATIO_CONTEXT;

    /**
     * May be changed at run time through LEARN_THRESHOLD_TV when the learning strategy includes
     * it.
     */
    @Option(name = "ocd.learn.mincount")
    public int LEARN_THRESHOLD = 25;

    @Option(name = "ocd.learn.stalecutoff")
    public int STALE_CUTOFF = 500;

    /**
     * Number of occurrences of S\S pairs required over F\F pairs to
     * consider the pattern as enforced.  Default value is 0.95.
     * Value lives in (0..1).
     *
     * @see #FAIL_RATIO
     */
    @Option(name = "ocd.learn.satratio")
    public double SAT_RATIO = 0.95;

    /**
     * Tuned through FAIL_RATIO_TV, which exposes it as 1 / (1 - FAIL_RATIO); the default 0.5
     * appears there as 2.0.
     */
    @Option(name = "ocd.learn.failratio")
    public double FAIL_RATIO = 0.5;

    @Option(name = "ocd.learn.failcutoff")
    public int FAIL_CUTOFF = 10;

    @Option(name = "ocd.learn.satcontexts.min")
    public int MIN_SUCCESS_CONTEXT_PAIRS = 2;

    @Option(name = "ocd.learn.failcontexts.max")
    public int MAX_FAILING_CONTEXT_PAIRS = 1;


    /**
     * If true (the default) use a separate sequence of events for
     * each thread of execution.  To construct a sequence, aggregates
     * events from a single thread only.
     */
    @Option(name = "ocd.septhreads")
    public boolean SEPARATE_THREADS = true;


    /**
     * Used to determine if "self tuning" parameters have been changed.
     *
     * <p>There may be transitory error, but is eventually consistent.
     */
    public int sequenceNumber = 0;


    @Override
    public String toString() {
        return "AnalysisOptions{" +
                "WINDOW_SIZE=" + WINDOW_SIZE +
                ", WORK_QUEUE_SIZE=" + WORK_QUEUE_SIZE +
                ", PATTERNS='" + PATTERNS + '\'' +
                ", TARGET_ANOMALY_COUNT=" + TARGET_ANOMALY_COUNT +
                ", TUNING_INTERVAL=" + TUNING_INTERVAL +
                ", LEARNING_STRATEGY=" + LEARNING_STRATEGY +
                ", LEARN_THRESHOLD=" + LEARN_THRESHOLD +
                ", STALE_CUTOFF=" + STALE_CUTOFF +
                ", SAT_RATIO=" + SAT_RATIO +
                ", FAIL_RATIO=" + FAIL_RATIO +
                ", FAIL_CUTOFF=" + FAIL_CUTOFF +
                ", MIN_SUCCESS_CONTEXT_PAIRS=" + MIN_SUCCESS_CONTEXT_PAIRS +
                ", MAX_FAILING_CONTEXT_PAIRS=" + MAX_FAILING_CONTEXT_PAIRS +
                ", SEPARATE_THREADS=" + SEPARATE_THREADS +
                ", MAX_ANOMALIES=" + MAX_ANOMALIES +
                '}';
    }


    /**
     * Process PATTERNS field, expanding built-in patterns.
     */
    public List<String> getPatterns() {
        // Built-in names are already expanded, and the returned list cannot be modified.
        return Collections.unmodifiableList(getPatterns(PATTERNS));
    }


    /**
     * Recursive expansion of built-in patterns.
     */
    private static List<String> getPatterns(String patternString) {
        // Entries are trimmed and empty ones dropped. Example: "p, ,q" yields [p, q] when neither
        // is a built-in name.
        final String[] patterns = patternString.split(PATTERN_DELIM);
        final List<String> collectedPatterns = new ArrayList<String>();
        for (String pattern : patterns) {
            pattern = pattern.trim();
            if (!pattern.isEmpty()) {
                final BuiltInPattern builtInPattern =
                        EnumUtils.valueOf(BuiltInPattern.class, pattern);
                // A built-in name is replaced by its own pattern string, expanded the same way, so
                // a built-in may name other built-ins. A null result keeps the entry as a literal
                // pattern.
                if (null != builtInPattern) {
                    collectedPatterns.addAll(getPatterns(builtInPattern.patterns));
                } else {
                    collectedPatterns.add(pattern);
                }
            }
        }
        return collectedPatterns;
    }

    /**
     * split treats this as a regular expression; a comma has no special meaning there.
     */
    public static final String PATTERN_DELIM = ",";


    /**
     * The set of {@link edu.bramebex.ocd.selftune.TunableVariable
     * TunableVariables} relevant to the current self-tuning settings.
     *
     * @see edu.bramebex.ocd.selftune Self Tunable Variables Library
     * @see #SELF_TUNE
     */
    Collection<TunableVariable> getRelevantVariables() {
        // The learning strategy, not the self-tuner, decides which of the variables below can be
        // adjusted.
        return LEARNING_STRATEGY.getRelevantVariables(this);
    }


    // Tunable variables
    final TunableVariable LEARN_THRESHOLD_TV =
            new BoundedSteppingVariable(5.0, Integer.MAX_VALUE,
                    5.0, TunableVariable.Bias.LOW) {
                public String getName() {
                    return "LEARN_THRESHOLD";
                }


                public double get() {
                    return LEARN_THRESHOLD;
                }


                public void set(double newValue) {
                    // The cast truncates toward zero: 27.9 becomes 27.
                    LEARN_THRESHOLD = (int) (newValue);
                    // Every setter bumps sequenceNumber so readers can tell that a tuned parameter
                    // changed.
                    sequenceNumber++;
                }

            };

    final TunableVariable FAIL_CUTOFF_TV =
            new BoundedSteppingVariable(1.0, Integer.MAX_VALUE,
                    2.0, TunableVariable.Bias.HIGH) {
                public String getName() {
                    return "FAIL_CUTOFF";
                }


                public double get() {
                    return FAIL_CUTOFF;
                }


                public void set(double newValue) {
                    FAIL_CUTOFF = (int) newValue;
                    sequenceNumber++;
                }

            };

    final TunableVariable MIN_SUCCESS_CONTEXT_PAIRS_TV =
            new BoundedSteppingVariable(2.0, 10.0,
                    1.0, TunableVariable.Bias.LOW) {
                public String getName() {
                    return "MIN_SUCCESS_CONTEXT_PAIRS";
                }


                public double get() {
                    return MIN_SUCCESS_CONTEXT_PAIRS;
                }


                public void set(double newValue) {
                    MIN_SUCCESS_CONTEXT_PAIRS = (int) newValue;
                    sequenceNumber++;
                }

            };

    final TunableVariable MAX_FAILING_CONTEXT_PAIRS_TV =
            new BoundedSteppingVariable(1.0, 3.0,
                    1.0) {
                public String getName() {
                    return "MAX_FAILING_CONTEXT_PAIRS";
                }


                public double get() {
                    return MAX_FAILING_CONTEXT_PAIRS;
                }


                public void set(double newValue) {
                    MAX_FAILING_CONTEXT_PAIRS = (int) newValue;
                    sequenceNumber++;
                }

            };

    /**
     * LEARN_THRESHOLD is read when this field is initialized, before args4j or tuning can set it,
     * so this argument is 25 whatever LEARN_THRESHOLD becomes later.
     */
    final TunableVariable STALE_CUTOFF_TV =
            new BoundedSteppingVariable(LEARN_THRESHOLD, Integer.MAX_VALUE,
                    25.0, TunableVariable.Bias.HIGH) {
                public String getName() {
                    return "STALE_CUTOFF";
                }


                public void set(double newValue) {
                    STALE_CUTOFF = (int) newValue;
                    sequenceNumber++;
                }


                public double get() {
                    return STALE_CUTOFF;
                }

            };

    final TunableVariable SAT_RATIO_TV =
            new BoundedSteppingVariable(2.0, Integer.MAX_VALUE,
                    1.0, TunableVariable.Bias.LOW) {
                public String getName() {
                    return "SAT_RATIO";
                }


                public void set(double newValue) {
                    // f(x) = (x - 1) / x, the inverse of get()
                    SAT_RATIO = (newValue - 1.0) / newValue;
                    sequenceNumber++;
                }


                // Maps the ratio r to 1 / (1 - r). The default 0.95 gives 20.0, and set(20.0)
                // stores 19 / 20 = 0.95 again.
                public double get() {
                    return 1 / (1 - SAT_RATIO);
                }

            };

    final TunableVariable FAIL_RATIO_TV =
            new BoundedSteppingVariable(2.0, Integer.MAX_VALUE,
                    1.0, TunableVariable.Bias.HIGH) {
                public String getName() {
                    return "FAIL_RATIO";
                }


                public void set(double newValue) {
                    FAIL_RATIO = (newValue - 1.0) / newValue;
                    sequenceNumber++;
                }


                // Same mapping as SAT_RATIO_TV: 0.5 gives 2.0, and set(3.0) stores 2 / 3.
                public double get() {
                    return 1 / (1 - FAIL_RATIO);
                }

            };

}
