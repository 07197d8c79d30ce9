/*
 * Decides for one pattern schema whether it is LEARNING, ENFORCING or DEAD, from the satisfied and
 * failed counts and context sets in a PatternSchemaState, compared with thresholds from
 * AnalysisOptions. RATIO, COUNT, CONTEXT, STALE_PRUNER, AGGRESSIVE_HEURISTICS and EVERYONE_DIES
 * test the state directly. The other constants combine these through lazyMeet or pruneStale, and
 * so evaluate the same state several times per call. Each constant also returns, through
 * getRelevantVariables, the tunable variables it exposes. Combined constants union the lists of
 * their parts, while the UNTUNEDCONTEXT variants leave the context thresholds out.
 */
package edu.bramebex.ocd.defect;

import edu.bramebex.ocd.defect.PatternSchemaState.LearningStatus;
import edu.bramebex.ocd.selftune.TunableVariable;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public enum LearningStrategy {
  RATIO {
    @Override
    LearningStatus evaluate(PatternSchemaState state, AnalysisOptions options) {
      int satcount = state.getSatCount();
      int failcount = state.getFailCount();
      int occurrences = satcount + failcount;
      // Fewer than LEARN_THRESHOLD outcomes is too little evidence, so no ratio is taken. If the
      // threshold is zero or less and nothing has been seen, 0/0 gives NaN, both comparisons below
      // are false, and the result is LEARNING.
      if (occurrences < options.LEARN_THRESHOLD) { return LearningStatus.LEARNING; }
      double sat_ratio = (double) satcount / occurrences;
      // Example: 3 satisfied out of 10 gives 0.3, which is DEAD if FAIL_RATIO is 0.5; 19 of 20
      // gives 0.95, which is ENFORCING if SAT_RATIO is 0.9. A ratio equal to either bound, or
      // between them, stays LEARNING.
      if (sat_ratio < options.FAIL_RATIO) { return LearningStatus.DEAD; }
      if (sat_ratio > options.SAT_RATIO) { return LearningStatus.ENFORCING; }
      return LearningStatus.LEARNING;
    }
    @Override
    Collection<TunableVariable> getRelevantVariables(AnalysisOptions options) {
      return Arrays.asList(options.LEARN_THRESHOLD_TV, options.FAIL_RATIO_TV, options.SAT_RATIO_TV);
    }
  },
  COUNT {
    @Override
    LearningStatus evaluate(PatternSchemaState state, AnalysisOptions options) {
      int satcount = state.getSatCount();
      int failcount = state.getFailCount();
      // The failure cutoff is checked before the evidence threshold, so a schema can die while
      // still short of LEARN_THRESHOLD; a failcount equal to FAIL_CUTOFF is still allowed.
      if (failcount > options.FAIL_CUTOFF) { return LearningStatus.DEAD; }
      int occurrences = satcount + failcount;
      if (occurrences < options.LEARN_THRESHOLD) { return LearningStatus.LEARNING; }
      return LearningStatus.ENFORCING;
    }
    @Override
    Collection<TunableVariable> getRelevantVariables(AnalysisOptions options) {
      return Arrays.asList(options.LEARN_THRESHOLD_TV, options.FAIL_CUTOFF_TV);
    }
  },
  CONTEXT {
    @Override
    LearningStatus evaluate(PatternSchemaState state, AnalysisOptions options) {
      Set<String> sat_contexts_0 = state.getSatContexts0();
      Set<String> fail_contexts_0 = state.getFailContexts0();
      Set<String> sat_contexts_1 = state.getSatContexts1();
      Set<String> fail_contexts_1 = state.getFailContexts1();
      // Satisfied pairs take the smaller of the two side sets and failing pairs the larger:
      // satisfied sides of 4 and 2 contexts give 2, failing sides of 1 and 3 give 3.
      int sat_context_pairs = Math.min(sat_contexts_0.size(), sat_contexts_1.size());
      int fail_context_pairs = Math.max(fail_contexts_0.size(), fail_contexts_1.size());
      // DEAD is tested first, so too many failing pairs kill the schema however many satisfied
      // pairs it has.
      if (fail_context_pairs > options.MAX_FAILING_CONTEXT_PAIRS) { return LearningStatus.DEAD; }
      if (sat_context_pairs < options.MIN_SUCCESS_CONTEXT_PAIRS) { return LearningStatus.LEARNING; }
      return LearningStatus.ENFORCING;
    }
    @Override
    Collection<TunableVariable> getRelevantVariables(AnalysisOptions options) {
      return Arrays.asList(options.MAX_FAILING_CONTEXT_PAIRS_TV, options.MIN_SUCCESS_CONTEXT_PAIRS_TV);
    }
  },
  /**
   * DEAD if COUNT or CONTEXT is DEAD, ENFORCING only when both enforce, otherwise LEARNING.
   */
  COUNT_CONTEXT {
    @Override
    LearningStatus evaluate(PatternSchemaState state, AnalysisOptions options) { return lazyMeet(COUNT, CONTEXT, state, options); }
    @Override
    Collection<TunableVariable> getRelevantVariables(AnalysisOptions options) {
      return unionTunableVars(options, COUNT, CONTEXT);
    }
  },
  RATIO_CONTEXT {
    @Override
    LearningStatus evaluate(PatternSchemaState state, AnalysisOptions options) { return lazyMeet(RATIO, CONTEXT, state, options); }
    @Override
    Collection<TunableVariable> getRelevantVariables(AnalysisOptions options) {
      return unionTunableVars(options, RATIO, CONTEXT);
    }
  },
  /**
   * A nested meet: RATIO_CONTEXT itself meets RATIO and CONTEXT, so COUNT, RATIO and CONTEXT must
   * all enforce.
   */
  COUNT_RATIO_CONTEXT {
    @Override
    LearningStatus evaluate(PatternSchemaState state, AnalysisOptions options) { return lazyMeet(COUNT, RATIO_CONTEXT, state, options); }
    @Override
    Collection<TunableVariable> getRelevantVariables(AnalysisOptions options) {
      return unionTunableVars(options, COUNT, RATIO_CONTEXT);
    }
  },
  /**
   * Evaluates exactly like COUNT_CONTEXT but reports only COUNT's variables, so the context
   * thresholds stay out of the tunable list.
   */
  COUNT_UNTUNEDCONTEXT {
    @Override
    LearningStatus evaluate(PatternSchemaState state, AnalysisOptions options) { return lazyMeet(COUNT, CONTEXT, state, options); }
    @Override
    Collection<TunableVariable> getRelevantVariables(AnalysisOptions options) {
      return COUNT.getRelevantVariables(options);
    }
  },
  RATIO_UNTUNEDCONTEXT {
    @Override
    LearningStatus evaluate(PatternSchemaState state, AnalysisOptions options) { return lazyMeet(RATIO, CONTEXT, state, options); }
    @Override
    Collection<TunableVariable> getRelevantVariables(AnalysisOptions options) {
      return RATIO.getRelevantVariables(options);
    }
  },
  /**
   * Evaluates through RATIO_CONTEXT, context test included, while its variable list comes from
   * RATIO_UNTUNEDCONTEXT, which has no context variables.
   */
  COUNT_RATIO_UNTUNEDCONTEXT {
    @Override
    LearningStatus evaluate(PatternSchemaState state, AnalysisOptions options) { return lazyMeet(COUNT, RATIO_CONTEXT, state, options); }
    @Override
    Collection<TunableVariable> getRelevantVariables(AnalysisOptions options) {
      return unionTunableVars(options, COUNT, RATIO_UNTUNEDCONTEXT);
    }
  },
  /**
   * Never enforces: DEAD once total outcomes exceed STALE_CUTOFF, otherwise LEARNING.
   */
  STALE_PRUNER {
    @Override
    LearningStatus evaluate(PatternSchemaState state, AnalysisOptions options) {
      final int occurrences = state.getSatCount() + state.getFailCount();
      if (occurrences > options.STALE_CUTOFF) { return LearningStatus.DEAD; }
      return LearningStatus.LEARNING;
    }
    @Override
    Collection<TunableVariable> getRelevantVariables(AnalysisOptions options) {
      return Arrays.asList(options.STALE_CUTOFF_TV);
    }
  },
  /**
   * A schema still LEARNING under COUNT_CONTEXT after more than STALE_CUTOFF outcomes becomes
   * DEAD.
   */
  COUNT_CONTEXT_STALEPRUNED {
    @Override
    LearningStatus evaluate(PatternSchemaState state, AnalysisOptions options) {
      return pruneStale(COUNT_CONTEXT, state, options);
    }
    @Override
    Collection<TunableVariable> getRelevantVariables(AnalysisOptions options) {
      // The varargs overload adds STALE_CUTOFF_TV directly next to COUNT_CONTEXT's variables.
      return unionTunableVars(options, COUNT_CONTEXT, options.STALE_CUTOFF_TV);
    }
  },
  RATIO_CONTEXT_STALEPRUNED {
    @Override
    LearningStatus evaluate(PatternSchemaState state, AnalysisOptions options) {
        return pruneStale(RATIO_CONTEXT, state, options);
    }
    @Override
    Collection<TunableVariable> getRelevantVariables(AnalysisOptions options) {
      return unionTunableVars(options, RATIO_CONTEXT, options.STALE_CUTOFF_TV);
    }
  },
  AGGRESSIVE_HEURISTICS {
    @Override
    LearningStatus evaluate(PatternSchemaState state, AnalysisOptions options) {
      // Reads no options and never returns DEAD; two empty sets have equal size, so a schema with
      // no satisfied contexts is ENFORCING here.
      if (state.getSatContexts0().size() == state.getSatContexts1().size()) { return LearningStatus.ENFORCING; }
      return LearningStatus.LEARNING;
    }
    @Override
    Collection<TunableVariable> getRelevantVariables(AnalysisOptions options) {
      return Collections.emptyList();
    }
  },
  /**
   * AGGRESSIVE_HEURISTICS never kills, so DEAD comes only from the stale-pruned COUNT_CONTEXT
   * side, and ENFORCING needs both sides.
   */
  CCS_AGGRESSIVE {
    @Override
    LearningStatus evaluate(PatternSchemaState state, AnalysisOptions options) {
      return lazyMeet(AGGRESSIVE_HEURISTICS, COUNT_CONTEXT_STALEPRUNED, state, options);
    }
    @Override
    Collection<TunableVariable> getRelevantVariables(AnalysisOptions options) {
      return unionTunableVars(options, AGGRESSIVE_HEURISTICS, COUNT_CONTEXT_STALEPRUNED);
    }
  },
  RCS_AGGRESSIVE {
    @Override
    LearningStatus evaluate(PatternSchemaState state, AnalysisOptions options) {
      return lazyMeet(AGGRESSIVE_HEURISTICS, RATIO_CONTEXT_STALEPRUNED, state, options);
    }
    @Override
    Collection<TunableVariable> getRelevantVariables(AnalysisOptions options) {
      return unionTunableVars(options, AGGRESSIVE_HEURISTICS, RATIO_CONTEXT_STALEPRUNED);
    }
  },
  /**
   * Puts the RATIO test in front of CCS_AGGRESSIVE; a DEAD ratio returns at once and skips the
   * rest.
   */
  CRCS_AGGRESSIVE {
    @Override
    LearningStatus evaluate(PatternSchemaState state, AnalysisOptions options) {
      return lazyMeet(RATIO, CCS_AGGRESSIVE, state, options);
    }
    @Override
    Collection<TunableVariable> getRelevantVariables(AnalysisOptions options) {
      return unionTunableVars(options, RATIO, CCS_AGGRESSIVE);
    }
  },
  /**
   * Every schema is DEAD whatever its state, and no variables are exposed.
   */
  EVERYONE_DIES {
    @Override
    LearningStatus evaluate(PatternSchemaState state, AnalysisOptions options) { return LearningStatus.DEAD; }
    @Override
    Collection<TunableVariable> getRelevantVariables(AnalysisOptions options) {
      return Collections.emptySet();
    }
  };

  abstract LearningStatus evaluate(PatternSchemaState state, AnalysisOptions options);
  abstract Collection<TunableVariable> getRelevantVariables(AnalysisOptions options);
  /**
   * A new HashSet is built, so a variable reached through both strategies appears once, such as
   * LEARN_THRESHOLD_TV from COUNT and RATIO in COUNT_RATIO_CONTEXT.
   */
  static Collection<TunableVariable> unionTunableVars(AnalysisOptions options, LearningStrategy l1, LearningStrategy l2) {
    Set<TunableVariable> unionedVars = new HashSet<TunableVariable>();
    unionedVars.addAll(l1.getRelevantVariables(options));
    unionedVars.addAll(l2.getRelevantVariables(options));
    return unionedVars;
  }
  static Collection<TunableVariable> unionTunableVars(AnalysisOptions options, LearningStrategy l1, TunableVariable...others) {
    Set<TunableVariable> unionedVars = new HashSet<TunableVariable>();
    unionedVars.addAll(l1.getRelevantVariables(options));
    Collections.addAll(unionedVars, others);
    return unionedVars;
  }
  /**
   * DEAD ranks lowest, then LEARNING, then ENFORCING, and the result is the lower of the two. l2
   * is not evaluated once l1 is DEAD. Example: ENFORCING and LEARNING give LEARNING.
   */
  static LearningStatus lazyMeet(LearningStrategy l1, LearningStrategy l2, PatternSchemaState state, AnalysisOptions options) {
    LearningStatus l1Status = l1.evaluate(state, options);
    if (l1Status == LearningStatus.DEAD) { return LearningStatus.DEAD; }
    LearningStatus l2Status = l2.evaluate(state, options);
    if (l2Status == LearningStatus.DEAD) { return LearningStatus.DEAD; }
    if (l1Status == LearningStatus.LEARNING || l2Status == LearningStatus.LEARNING) { return LearningStatus.LEARNING; }
    return LearningStatus.ENFORCING;
  }
  /**
   * Either side ENFORCING wins, and l2 is skipped when l1 enforces; DEAD only when both are DEAD,
   * otherwise LEARNING.
   */
  static LearningStatus lazyJoin(LearningStrategy l1, LearningStrategy l2, PatternSchemaState state, AnalysisOptions options) {
    LearningStatus l1Status = l1.evaluate(state, options);
    if (l1Status == LearningStatus.ENFORCING) { return LearningStatus.ENFORCING; }
    LearningStatus l2Status = l2.evaluate(state, options);
    if (l2Status == LearningStatus.ENFORCING) { return LearningStatus.ENFORCING; }
    if (l1Status == LearningStatus.DEAD && l2Status == LearningStatus.DEAD) { return LearningStatus.DEAD; }
    return LearningStatus.LEARNING;
  }
  /**
   * ENFORCING from either side wins as in lazyJoin, but one DEAD without an ENFORCING gives DEAD:
   * LEARNING with DEAD gives DEAD, where lazyJoin gives LEARNING.
   */
  static LearningStatus lazyHalfJoin(LearningStrategy l1, LearningStrategy l2, PatternSchemaState state, AnalysisOptions options) {
    LearningStatus l1Status = l1.evaluate(state, options);
    if (l1Status == LearningStatus.ENFORCING) { return LearningStatus.ENFORCING; }
    LearningStatus l2Status = l2.evaluate(state, options);
    if (l2Status == LearningStatus.ENFORCING) { return LearningStatus.ENFORCING; }
    if (l1Status == LearningStatus.LEARNING && l2Status == LearningStatus.LEARNING) { return LearningStatus.LEARNING; }
    return LearningStatus.DEAD;
  }
  /**
   * Only a LEARNING verdict can be pruned; ENFORCING and DEAD pass through unchanged, so age never
   * kills an enforcing schema.
   */
  static LearningStatus pruneStale(LearningStrategy strategy, PatternSchemaState state, AnalysisOptions options) {
    LearningStatus status = strategy.evaluate(state, options);
    if (status != LearningStatus.LEARNING) { return status; }
    final int occurrences = state.getSatCount() + state.getFailCount();
    if (occurrences > options.STALE_CUTOFF) { return LearningStatus.DEAD; }
    return LearningStatus.LEARNING;
  }
}
