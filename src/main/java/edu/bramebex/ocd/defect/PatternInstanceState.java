/*
 * States of a pattern instance, split into live ones (running or matched) and dead ones (failed or
 * timed out).
 */
package edu.bramebex.ocd.defect;

import java.util.EnumSet;
import java.util.Set;

public enum PatternInstanceState {
  MATCHING, MATCHED, MATCHED_TRIVIAL, FAILED, TIMEDOUT;
  public static final Set<PatternInstanceState> LIVE_STATES = EnumSet.of(MATCHING,MATCHED,MATCHED_TRIVIAL);
  public static final Set<PatternInstanceState> DEAD_STATES = EnumSet.of(FAILED,TIMEDOUT);
  public boolean isLive() { return LIVE_STATES.contains(this); }
  public boolean isDead() { return DEAD_STATES.contains(this); }
}
