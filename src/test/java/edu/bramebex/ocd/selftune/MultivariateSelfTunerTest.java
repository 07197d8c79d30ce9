/*
 * Checks that MultivariateSelfTuner, given one variable made with 1.0 that starts at 0 and the
 * objective 50 minus that variable, brings the objective to exactly zero within 200 tune calls.
 */
package edu.bramebex.ocd.selftune;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

public class MultivariateSelfTunerTest {

    @Test
    public void tuningDrivesTheObjectiveToZeroAndStaysThere() {
        final UnboundedSteppingVariable x = new UnboundedSteppingVariable(1.0) {
            double value = 0.0;

            public void set(double newValue) {
                value = newValue;
            }

            public double get() {
                return value;
            }
        };
        ObjectiveFunction distance = new ObjectiveFunction() {
            public double eval() {
                return 50.0 - x.get();
            }
        };
        SelfTuner tuner = new MultivariateSelfTuner(distance, Collections.singletonList(x));
        for (int i = 0; i < 200; i++) {
            tuner.tune();
        }
        // A delta of 0.0 demands exactly zero, so the variable must end at 50 rather than near it.
        assertEquals(0.0, distance.eval(), 0.0);
    }
}
