/*
 * Collects the outcomes of finished pattern instances for one schema, counting successes and
 * failures and gathering the contexts from their traces for letters 0 and 1. evaluate asks the
 * LearningStrategy taken from the options at construction for a LearningStatus. It caches that
 * status until a new outcome arrives or the options' sequence number changes. LearningStatus also
 * offers non-lazy meet, join, halfJoin and complement over its three values.
 */
package edu.bramebex.ocd.defect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class PatternSchemaState implements Modelable {
  private final AnalysisOptions options;
  private final LearningStrategy learningStrategy;
  private int satcount;
  private int failcount;
  /**
   * Set by every new outcome and checked together with lastOptionSeqNo to decide whether
   * cachedStatus is stale.
   */
  private boolean selfDirty;
  private int lastOptionSeqNo;
  private LearningStatus cachedStatus;
  private final Set<String> sat_contexts_0;
  private final Set<String> sat_contexts_1;
  private final Set<String> fail_contexts_0;
  private final Set<String> fail_contexts_1;

  public PatternSchemaState(AnalysisOptions options) {
    this.options = options;
    this.learningStrategy = options.LEARNING_STRATEGY;
    this.satcount = 0;
    this.failcount = 0;
    // TreeSets count a context seen in many instances only once and keep contexts sorted, so the
    // lists built in asModel come out in order.
    this.sat_contexts_0 = new TreeSet<>();
    this.sat_contexts_1 = new TreeSet<>();
    this.fail_contexts_0 = new TreeSet<>();
    this.fail_contexts_1 = new TreeSet<>();
    this.selfDirty = true;
    this.lastOptionSeqNo = options.sequenceNumber;
    this.cachedStatus = null;
  }

  public LearningStatus evaluate() {
    // Recomputes when counts changed or the options were retuned; selfDirty starts true, so the
    // first call always evaluates.
    if (selfDirty || options.sequenceNumber != lastOptionSeqNo) {
      selfDirty = false;
      lastOptionSeqNo = options.sequenceNumber;
      cachedStatus = learningStrategy.evaluate(this, options);
    }
    return cachedStatus;
  }
  public Set<String> getSatContexts0() {
    return sat_contexts_0;
  }
  public Set<String> getSatContexts1() {
    return sat_contexts_1;
  }
  public Set<String> getFailContexts0() {
    return fail_contexts_0;
  }
  public Set<String> getFailContexts1() {
    return fail_contexts_1;
  }
  public int getSatCount() {
    return satcount;
  }

  public int getFailCount() {
    return failcount;
  }

  /**
   * Failed and timed-out runs feed the fail sets that CONTEXT compares with
   * MAX_FAILING_CONTEXT_PAIRS.
   */
  void failed(PatternInstance instance) {
    InstanceTrace trace = instance.getTrace();
    fail_contexts_0.addAll(trace.getContexts0());
    fail_contexts_1.addAll(trace.getContexts1());
    failcount++;
    selfDirty = true;
  }
  void succeeded(PatternInstance instance) {
    InstanceTrace trace = instance.getTrace();
    sat_contexts_0.addAll(trace.getContexts0());
    sat_contexts_1.addAll(trace.getContexts1());
    satcount++;
    selfDirty = true;
  }

  public boolean isStrongerThan(PatternSchemaState other) {
    int thisOccurrences = satcount + failcount;
    int otherOccurrences = other.satcount + other.failcount;
    // A schema with no outcomes is weaker than any that has some, and two empty ones give false.
    // Otherwise the higher satisfied ratio wins: 3/4 = 0.75 beats 5/8 = 0.625, and equal ratios
    // give false.
    if (thisOccurrences == 0 || otherOccurrences == 0) { return thisOccurrences > otherOccurrences; }
    double thisSatRatio = (double) satcount / thisOccurrences;
    double otherSatRatio = (double) other.satcount / otherOccurrences;
    return thisSatRatio > otherSatRatio;
  }

  @Override
  public Object asModel() {
    Map<String,Object> model = new HashMap<String, Object>();
    // Calling evaluate here can refresh the cached status as a side effect.
    model.put("status", evaluate().toString());
    model.put("count", satcount + failcount);
    model.put("sat", satcount);
    model.put("fail", failcount);
    model.put("sat_contexts_0", new ArrayList<String>(sat_contexts_0));
    model.put("sat_contexts_1", new ArrayList<String>(sat_contexts_1));
    model.put("fail_contexts_0", new ArrayList<String>(fail_contexts_0));
    model.put("fail_contexts_1", new ArrayList<String>(fail_contexts_1));
    return model;
  }

  public static enum LearningStatus {
    LEARNING, ENFORCING, DEAD;
    /**
     * Swaps DEAD and ENFORCING and leaves LEARNING unchanged.
     */
    LearningStatus complement() {
      switch (this) {
      case LEARNING: return LEARNING;
      case DEAD: return ENFORCING;
      case ENFORCING: return DEAD;
      default: throw new AssertionError();
      }
    }
    static LearningStatus meet(LearningStatus l1, LearningStatus l2) {
      if (l1 == DEAD || l2 == DEAD) { return DEAD; }
      if (l1 == ENFORCING && l2 == ENFORCING) { return ENFORCING; }
      return LEARNING;
    }
    static LearningStatus join(LearningStatus l1, LearningStatus l2) {
      if (l1 == DEAD && l2 == DEAD) { return DEAD; }
      if (l1 == ENFORCING || l2 == ENFORCING) { return ENFORCING; }
      return LEARNING;
    }
    /**
     * Unlike join, one DEAD without any ENFORCING gives DEAD.
     */
    static LearningStatus halfJoin(LearningStatus l1, LearningStatus l2) {
      if (l1 == ENFORCING || l2 == ENFORCING) { return ENFORCING; }
      if (l1 == DEAD || l2 == DEAD) { return DEAD; }
      return LEARNING;
    }
  }
}
