/*
 * A tunable variable moved in fixed steps within inclusive bounds, with increment and decrement
 * built on the subclass's get and set.
 */
package edu.bramebex.ocd.selftune;

public abstract class BoundedSteppingVariable extends TunableVariable {
    protected final double lowerBound;
    protected final double upperBound;
    protected final double step;

    protected BoundedSteppingVariable(double lowerBound, double upperBound, double step) {
        this(lowerBound, upperBound, step, Bias.NONE);
    }

    protected BoundedSteppingVariable(double lowerBound, double upperBound, double step, Bias bias) {
        super(bias);
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.step = step;
    }

    public abstract void set(double value);

    @Override public boolean canIncrement() {
        // The comparison is exact: with upper bound 1.0 and step 0.25, 0.75 can step up to 1.0,
        // but 1.0 cannot step further.
        return get() + step <= upperBound;
    }

    /**
     * There is no bounds check here, so callers test canIncrement or canDecrement first.
     */
    @Override public void increment() {
        set(get() + step);
    }

    @Override public boolean canDecrement() {
        return get() - step >= lowerBound;
    }

    @Override public void decrement() {
        set(get() - step);
    }
}
