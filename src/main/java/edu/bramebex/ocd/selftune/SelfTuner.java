/*
 * One tuning step per call, from a no-op to the multivariate stepper.
 */
package edu.bramebex.ocd.selftune;

public interface SelfTuner {
    void tune();
}
