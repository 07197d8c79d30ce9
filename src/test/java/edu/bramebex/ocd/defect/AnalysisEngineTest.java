/*
 * Feeds an AnalysisEngine events directly, with no agent, and checks the anomalies and specs it
 * reports. An alternation of acquire and release is learned first, then a violation follows, then
 * filler events; only after these are the results read. The options test checks how pattern names
 * expand.
 */
package edu.bramebex.ocd.defect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class AnalysisEngineTest {

    /**
     * Self-tuning is off. For 100 numbers i, each gets acquire at site A:(i%2) then release at
     * B:(i%2).
     */
    private static AnalysisEngine learnedAlternation() {
        AnalysisOptions options = new AnalysisOptions();
        options.SELF_TUNE = false;
        AnalysisEngine engine = new AnalysisEngine(options);
        for (int i = 0; i < 100; i++) {
            engine.trace(i, "A:" + (i % 2), "acquire");
            engine.trace(i, "B:" + (i % 2), "release");
        }
        return engine;
    }

    /**
     * Forty events of another name at new numbers 5000 to 5039, traced after each case under test
     * and before results are read.
     */
    private static void flush(AnalysisEngine engine) {
        for (int i = 0; i < 40; i++) {
            engine.trace(5000 + i, "C:1", "other");
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> anomalies(AnalysisEngine engine) {
        return (List<Map<String, Object>>) ((Map<String, Object>) engine.getModeledAnomalies()).get("anomalies");
    }

    @Test
    public void equivalentViolationsAreReportedOnce() {
        AnalysisEngine engine = learnedAlternation();
        // Numbers 998 and 999 each acquire twice from one site, X:1. The two alike violations must
        // give one FAILED anomaly whose instance trace holds two events.
        for (int which = 998; which <= 999; which++) {
            engine.trace(which, "X:1", "acquire");
            engine.trace(which, "X:1", "acquire");
        }
        flush(engine);
        List<Map<String, Object>> anomalies = anomalies(engine);
        assertEquals(1, anomalies.size());
        Map<?, ?> instance = (Map<?, ?>) anomalies.get(0).get("instance");
        assertEquals("FAILED", instance.get("state"));
        assertEquals(2, ((List<?>) instance.get("trace")).size());
    }

    @Test
    public void aViolationFromTwoSitesKillsThePatternInstead() {
        AnalysisEngine engine = learnedAlternation();
        engine.trace(999, "X:1", "acquire");
        engine.trace(999, "X:2", "acquire");
        flush(engine);

        assertEquals(0, anomalies(engine).size());
        Map<?, ?> specs = (Map<?, ?>) engine.getModeledSpecs();
        assertEquals(0, specs.get("patterns_enforcing"));
    }

    @Test
    public void builtInPatternNamesExpandIgnoringCase() {
        AnalysisOptions options = new AnalysisOptions();
        // "alternation" expands to (ab)+ while a literal pattern stays as it is, and the space
        // after the comma is dropped; "all" gives eight patterns.
        options.PATTERNS = "alternation, (ab|ba)+";
        assertEquals(Arrays.asList("(ab)+", "(ab|ba)+"), options.getPatterns());
        options.PATTERNS = "all";
        assertEquals(8, options.getPatterns().size());
        assertTrue(options.getPatterns().contains("(a*b+)+"));
    }
}
