/*
 * A stepping variable with infinite bounds, so both directions stay possible for any finite value.
 */
package edu.bramebex.ocd.selftune;

public abstract class UnboundedSteppingVariable extends BoundedSteppingVariable {
    public UnboundedSteppingVariable(double step, Bias bias) {
        super(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, step, bias);
    }

    public UnboundedSteppingVariable(double step) {
        super(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, step);
    }
}
