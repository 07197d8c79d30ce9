/*
 * Checks that several classes' small main methods print what they compute, by capturing standard
 * output while each one runs with no arguments and then inspecting chosen lines. It also checks
 * that sorting FSAs by subsumption puts stricter patterns first and keeps only the shortest of
 * patterns that accept the same strings.
 */
package edu.bramebex.ocd.defect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.bramebex.ocd.selftune.MultivariateSelfTuner;
import edu.bramebex.ocd.trace.AppClassDetector;
import edu.bramebex.ocd.trace.chains.IDTracker;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SmallMainsTest {

    /** Runs the main with no arguments and returns the lines it prints. */
    private static List<String> printed(Runnable main) {
        // The real stream is kept so the finally block can put it back even if the main throws;
        // otherwise later tests would print into this buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream lines = new ByteArrayOutputStream();
        // Autoflush pushes each println into the byte buffer before the buffer is read.
        System.setOut(new PrintStream(lines, true));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        // The optional \r gives the same lines for either line ending, and String.split drops
        // trailing empty strings, so a final newline adds no empty entry.
        return Arrays.asList(lines.toString().split("\\r?\\n"));
    }

    @Test
    public void eachSmallMainPrintsWhatItComputed() {
        final String[] none = new String[0];
        // %32s right-justifies the name in 32 characters, so "ALTERNATION" (11 characters) is
        // preceded by 21 spaces.
        assertTrue(printed(() -> BuiltInPattern.main(none)).contains(String.format("%32s: (ab)+", "ALTERNATION")));

        List<String> sortedPatterns = printed(() -> FSA.main(none));
        assertEquals(8, sortedPatterns.size());
        assertEquals("(ab)+", sortedPatterns.get(0));

        // 15 events of one instance: the last model keeps a prefix and a suffix of five
        List<String> models = printed(() -> InstanceTrace.main(none));
        // Fifteen events minus a prefix of five and a suffix of five leave five omitted, so the
        // ellipsis line comes just before the last five lines.
        assertEquals(" ... 5 more", models.get(models.size() - 6));

        // one object keeps its id whatever instance asks; null is 0
        List<String> ids = printed(() -> IDTracker.main(none));
        assertEquals(ids.get(0), ids.get(1));
        assertEquals(ids.get(0), ids.get(2));
        assertFalse(ids.get(0).equals(ids.get(3)));
        assertEquals("0", ids.get(6));

        List<String> objective = printed(() -> MultivariateSelfTuner.main(none));
        assertEquals(50, objective.size());
        assertEquals("Current OF value: 100.0", objective.get(0));
        // substring(18) cuts the 18-character prefix "Current OF value: " and leaves the number;
        // the whole list is the failure message, so every printed value shows.
        assertTrue(objective.toString(), Double.parseDouble(objective.get(49).substring(18)) < 100.0);

        // Only the first four printed lines are compared, so anything printed later does not
        // affect the result.
        assertEquals(Arrays.asList("java/lang/", "java/", "", "java/lang/"),
                printed(() -> AppClassDetector.main(none)).subList(0, 4));
    }

    /**
     * sortBySubsumption works on the list in place and may also shrink it; the patterns are read
     * back in whatever order and number it leaves.
     */
    private static List<String> sorted(String... patterns) {
        List<FSA> fsas = new ArrayList<FSA>();
        for (String pattern : patterns) {
            fsas.add(new FSA(pattern));
        }
        FSA.sortBySubsumption(fsas);
        List<String> order = new ArrayList<String>();
        for (FSA fsa : fsas) {
            order.add(fsa.getPattern());
        }
        return order;
    }

    @Test
    public void subsumptionPutsStricterPatternsFirstAndKeepsTheShortestOfEquals() {
        // "(ab)(ab)*" accepts the same strings as "(ab)+", so only the shorter survives and five
        // patterns become four; "(a+b+)+" accepts a subset of "(a*b+)+", so it must come first.
        // "(ab|ba)+" accepts "ba", which neither of those two accepts, so only its presence is
        // checked.
        List<String> order = sorted("(ab|ba)+", "(a+b+)+", "(ab)(ab)*", "(ab)+", "(a*b+)+");
        assertEquals(4, order.size());
        assertEquals("(ab)+", order.get(0));
        assertTrue(order.toString(), order.indexOf("(a+b+)+") < order.indexOf("(a*b+)+"));
        assertTrue(order.containsAll(Arrays.asList("(ab|ba)+", "(a+b+)+", "(a*b+)+")));
    }
}
