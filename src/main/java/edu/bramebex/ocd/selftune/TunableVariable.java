/*
 * Base for a numeric setting that a tuner can read and step up or down, with subclasses defining
 * the value and the moves. The bias tells MultivariateSelfTuner which direction to favour when
 * both directions predict the same distance from zero.
 */
package edu.bramebex.ocd.selftune;

@SuppressWarnings({"UnusedDeclaration"})
public abstract class TunableVariable {
    public static enum Bias {
        HIGH,
        LOW,
        NONE
    }

    protected final Bias bias;

    protected TunableVariable(Bias bias) {
        this.bias = bias;
    }

    protected TunableVariable() {
        this(Bias.NONE);
    }

    public final Bias getBias() {
        return bias;
    }

    // The default name appears in toString unless a subclass overrides it.
    public String getName() {
        return "unknown";
    }

    public abstract double get();

    public abstract boolean canIncrement();
    public abstract void increment();

    public abstract boolean canDecrement();
    public abstract void decrement();

    @Override public String toString() {
        return "TunableVariable{" +
               "name=" + getName() +
               ", value=" + get() +
               '}';
    }
}
