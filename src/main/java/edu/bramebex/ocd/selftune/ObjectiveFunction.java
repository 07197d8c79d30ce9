/*
 * Supplies the value a tuner evaluates on each tune call.
 */
package edu.bramebex.ocd.selftune;

public interface ObjectiveFunction {
    double eval();
}
