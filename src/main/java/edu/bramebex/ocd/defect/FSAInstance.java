/*
 * Tracks one run through an FSA table, starting at its start state and moving one encoded letter
 * per advance call; isSatisfied and isRejected read the current state.
 */
package edu.bramebex.ocd.defect;

public class FSAInstance {
    private int state;
    private final FSA pattern;

    public FSAInstance(FSA pattern) {
        this.pattern = pattern;
        state = pattern.getStart();
    }

    public boolean isSatisfied() {
        return pattern.isAccepting(state);
    }

    public boolean isRejected() {
        return pattern.getError() == state;
    }

    public void advance(int letter) {
        state = pattern.getNext(state,  letter);
    }
}
