/*
 * Nudges a set of tunable variables one step at a time to drive an objective function's value
 * toward zero. Each tune call evaluates the function and credits the change since the previous
 * call to the variable and direction last moved. It then asks each variable for its move whose
 * predicted value lies nearest zero, picks one with odds favouring the best, and executes it only
 * if that prediction is no farther from zero than the current value. Each variable keeps a power
 * estimate, the observed effect of one increment. lastAction and lastValue carry unsynchronized
 * state from one call to the next.
 */
package edu.bramebex.ocd.selftune;

import edu.bramebex.ocd.selftune.power.BoundedHistoryMean;
import edu.bramebex.ocd.selftune.power.PowerEstimator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import static java.lang.Math.abs;
import static java.lang.Math.pow;

@SuppressWarnings("UnusedDeclaration")
public class MultivariateSelfTuner implements SelfTuner {
    private final List<ActiveVariable> activeVariables;
    private final ObjectiveFunction func;

    private final Random random = new Random();

    /**
     * Null means no move was made last round, so the next call credits no change to any variable.
     */
    private Action lastAction;
    private double lastValue;

    public static final boolean LOG = false;

    public MultivariateSelfTuner(ObjectiveFunction func,
                                    Collection<? extends TunableVariable> variables) {
        activeVariables = new ArrayList<>(variables.size());
        for (TunableVariable var : variables) {
            activeVariables.add(new ActiveVariable(var));
        }

        this.func = func;
        lastAction = null;
        lastValue = 0;
    }

    public void tune() {
        final double currentValue = func.eval();
        if (lastAction != null) {
            // The previous value was measured before the move, so this delta is taken as the
            // move's effect, including any drift from other causes.
            lastAction.activeVar.update(lastAction.actionType, currentValue - lastValue);
        }
        lastAction = chooseMutationAction(currentValue);
        // With current value 10, a prediction of 4 is executed; a prediction of -12 is farther
        // from zero, so no move is made and nothing is credited next time.
        if (lastAction != null && isAtLeastAsCloseToZero(lastAction.bestEffect, currentValue)) {
            lastAction.execute();
        } else {
            lastAction = null;
        }
        lastValue = currentValue;
    }

    private static boolean isAtLeastAsCloseToZero(double val1, double val2) {
        return abs(val1) <= abs(val2);
    }

    private Action chooseMutationAction(double currentOFValue) {
        List<Action> potentialActions = new ArrayList<>(activeVariables.size());
        for (ActiveVariable variable : activeVariables) {
            Action action = variable.getBestAction(currentOFValue);
            // getBestAction can return an action in a direction that cannot move, so only possible
            // ones are kept.
            if (action.isPossible()) {
                potentialActions.add(action);
            }
        }

        // examine all possible actions, probabilistically selecting those
        // with expected effect on objective function closest to zero
        Collections.shuffle(potentialActions);
        // Collections.sort is stable, so the shuffle leaves actions with equal predicted distance
        // in random order.
        Collections.sort(potentialActions); // closest to zero first

        if (!potentialActions.isEmpty()) {
            int length = potentialActions.size();
            double probability = getChoiceProbability(length);
            // Each action but the last is taken with probability p in order, and the last gets the
            // remainder; with three actions p is about 0.646, giving about 0.646, 0.229 and 0.125.
            for (int i = 0; i < length-1; i++) {
                if (random.nextDouble() < probability) {
                    return potentialActions.get(i);
                }
            }
            return potentialActions.get(length-1);
        } else {
            return null;
        }
    }

    /**
     * p is chosen so that passing over every earlier action, (1 - p)^(length - 1), equals
     * 0.5^length; for a single action the loop never runs, and 1.0 is returned.
     */
    private static double getChoiceProbability(int length) {
        if (length <= 1) {
            return 1.0;
        }
        final double lastChoiceProb = pow(0.5, length);
        return 1.0 - pow(lastChoiceProb, 1.0 / (length-1));
    }

    @Override public String toString() {
        return "SelfTuner{" +
               "activeVariables=" + activeVariables +
               '}';
    }

    static enum ActionType {
        INCREMENT(1),
        DECREMENT(-1);

        /**
         * The sign turns an observed change into a per-increment effect before it reaches the
         * power estimator.
         */
        final int mod;

        ActionType(int mod) {
            this.mod = mod;
        }
    }

    static class Action implements Comparable<Action> {
        final ActiveVariable activeVar;
        final ActionType actionType;
        /**
         * The predicted objective value after the action, not the size of the change.
         */
        final double bestEffect;

        Action(ActiveVariable activeVar, ActionType actionType, double bestEffect) {
            this.bestEffect = bestEffect;
            this.actionType = actionType;
            this.activeVar = activeVar;
        }

        boolean isPossible() {
            switch (actionType) {
                case INCREMENT:
                    return activeVar.variable.canIncrement();
                case DECREMENT:
                    return activeVar.variable.canDecrement();
                default:
                    throw new AssertionError();
            }
        }

        public void execute() {
            switch (actionType) {
                case INCREMENT:
                    activeVar.variable.increment();
                    break;
                case DECREMENT:
                    activeVar.variable.decrement();
                    break;
                default:
                    throw new AssertionError();
            }
        }

        @Override public int compareTo(Action other) {
            // Ascending order by distance from zero puts the most promising action first.
            return Double.compare(abs(bestEffect), abs(other.bestEffect));
        }
    }

    /**
     * An inner class, so the tie-breaks share the tuner's Random.
     */
    class ActiveVariable {
        final TunableVariable variable;
        private final PowerEstimator powerEstimator;

        ActiveVariable(TunableVariable variable) {
            this.variable = variable;
            this.powerEstimator = new BoundedHistoryMean();
        }

        /**
         * If a decrement lowered the value by 3, the delta -3 is recorded as +3, meaning one
         * increment is expected to raise it by 3; a zero delta is recorded without the sign
         * multiplication.
         */
        void update(ActionType actionType, double delta) {
            if (Math.abs(delta) == 0.0) {
                powerEstimator.update(delta);
            } else {
                powerEstimator.update(actionType.mod * delta);
            }
        }

        double getPower() {
            return powerEstimator.estimateCurrentPower();
        }

        /**
         * Predictions assume a linear effect: with value 10 and power 2, increment predicts 12 and
         * decrement 8, so decrement wins; if increment is impossible, decrement is returned
         * without checking it.
         */
        Action getBestAction(double objFuncValue) {
            double power = getPower();
            double incr = objFuncValue + power;
            double decr = objFuncValue - power;
            Action incrAction = new Action(this, ActionType.INCREMENT, incr);
            Action decrAction = new Action(this, ActionType.DECREMENT, decr);
            if (!incrAction.isPossible()) { // check possibility
                return decrAction;
            }
            if (!decrAction.isPossible()) {
                return incrAction;
            }
            // use bias as tie breaker
            int cmp = incrAction.compareTo(decrAction);
            if (cmp < 0) {
                return incrAction;
            } else if (cmp > 0) {
                return decrAction;
            } else {
                // same, so look to the bias for help
                switch (variable.getBias()) {
                    case HIGH:
                        // With BIAS_DELTA at 0.2, a HIGH bias picks increment on 70% of ties, and
                        // a LOW bias picks decrement on 70%.
                        return (random.nextDouble() < BIAS_DELTA+0.5) ? incrAction : decrAction;
                    case LOW:
                        return (random.nextDouble() < BIAS_DELTA+0.5) ? decrAction : incrAction;
                    case NONE:
                        return (random.nextBoolean()) ? incrAction : decrAction;
                    default:
                        throw new IllegalArgumentException("variable.getBias() is null");
                }
            }
        }

        @Override public String toString() {
            return "ActiveVariable{" +
                   "variable=" + variable +
                   ", power=" + powerEstimator +
                   '}';
        }
    }

    private static final double BIAS_DELTA = 0.2;

    /**
     * A demo with four unbounded variables of step 1, where only test2 and test3 enter the
     * function, printing its value before each of 50 tune calls.
     */
    public static void main(String[] args) {
        class TestTunableVariable extends UnboundedSteppingVariable {
            double val = 0.0;
            TestTunableVariable() {
                super(1.0);
            }

            @Override public void set(double newValue) {
                val = newValue;
            }

            @Override public double get() {
                return val;
            }
        }
        TestTunableVariable test1 = new TestTunableVariable();
        TestTunableVariable test2 = new TestTunableVariable();
        TestTunableVariable test3 = new TestTunableVariable();
        TestTunableVariable test4 = new TestTunableVariable();
        final ObjectiveFunction f = new ObjectiveFunction() {
            double val = 100.0;
            @Override public double eval() {
                return val - test3.get() - 50.0 * test2.get();
            }
        };

        SelfTuner tuner = new MultivariateSelfTuner(f, Arrays.asList(test1, test2, test3, test4));
        for (int i = 0; i < 50; i++) {
            System.out.println("Current OF value: " + f.eval());
            tuner.tune();
        }
    }
}
