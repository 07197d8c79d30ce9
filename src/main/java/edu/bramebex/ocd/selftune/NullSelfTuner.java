/*
 * A single shared tuner whose tune call does nothing.
 */
package edu.bramebex.ocd.selftune;

public enum NullSelfTuner implements SelfTuner {
    INSTANCE;

    public void tune() {}
}
