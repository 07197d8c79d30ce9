package edu.bramebex.ocd.defect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.bramebex.ocd.selftune.MultivariateSelfTuner;
import edu.bramebex.ocd.trace.AppClassDetector;
import edu.bramebex.ocd.trace.chains.IDTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SmallMainsTest {

    @Test
    public void eachSmallMainRunsToItsEnd() {
        String[] none = new String[0];
        BuiltInPattern.main(none);
        FSA.main(none);
        InstanceTrace.main(none);
        IDTracker.main(none);
        MultivariateSelfTuner.main(none);
        AppClassDetector.main(none);
    }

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
        List<String> order = sorted("(ab|ba)+", "(a+b+)+", "(ab)(ab)*", "(ab)+", "(a*b+)+");
        assertEquals(4, order.size());
        assertEquals("(ab)+", order.get(0));
        assertTrue(order.toString(), order.indexOf("(a+b+)+") < order.indexOf("(a*b+)+"));
        assertTrue(order.containsAll(Arrays.asList("(ab|ba)+", "(a+b+)+", "(a*b+)+")));
    }
}
