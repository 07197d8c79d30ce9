/*
 * Runs one two-letter pattern automaton for a single event instance, logging each event in a trace
 * and stepping the automaton on the letter its assignment encodes. update stores and returns the
 * resulting state, which PatternSchema uses to retire the run.
 */
package edu.bramebex.ocd.defect;

import edu.bramebex.ocd.util.ReferenceMultiSet;

import java.util.HashMap;
import java.util.Map;

public class PatternInstance implements Modelable {
  private final InstanceTrace trace;
  private final FSAInstance automaton;
  private final Assignment assignment;
  /**
   * Null until update runs once, so isRejected and asModel need at least one update first.
   */
  private PatternInstanceState state;

  public PatternInstance(FSA pattern, Assignment assignment) {
    this.automaton = new FSAInstance(pattern);
    this.trace = new InstanceTrace(assignment);
    this.assignment = assignment;
  }

  public PatternInstanceState update(Event event, ReferenceMultiSet<String> futureEvents) {
    int letter = assignment.getEncodedLetter(event.type);
    trace.add(event, letter);
    automaton.advance(letter);
    if (automaton.isRejected()) { return state = PatternInstanceState.FAILED; }
    // A run that is not rejected ends once no future event carries either assigned name. It is
    // then MATCHED if accepted with both letters traced, MATCHED_TRIVIAL if accepted without both,
    // and TIMEDOUT if not accepted.
    if (noForthcomingEvent(futureEvents)) {
      if (automaton.isSatisfied()) {
        if (trace.bothLettersSeen()) {
          return this.state = PatternInstanceState.MATCHED;
        } else {
          return this.state = PatternInstanceState.MATCHED_TRIVIAL;
        }
      } else {
        return this.state = PatternInstanceState.TIMEDOUT;
      }
    }
    return this.state = PatternInstanceState.MATCHING;
  }
  private boolean noForthcomingEvent(ReferenceMultiSet<String> futureEvents) {
    return !futureEvents.containsAny(assignment.asgn_0, assignment.asgn_1);
  }
  public boolean isRejected() {
    return state.isDead();
  }
  public InstanceTrace getTrace() {
    return trace;
  }
  public PatternInstanceState getState() {
    return state;
  }
  @Override
  public Object asModel() {
    Map<String, Object> model = new HashMap<String, Object>();
    model.put("state", state.toString());
    model.put("trace", trace.asModel());
    return model;
  }
}
