/*
 * Estimates power as the most frequent value in the bounded history, counting exact double matches
 * in a hash map and scanning entries for the highest count.
 */
package edu.bramebex.ocd.selftune.power;

import edu.bramebex.deps.trove.TDoubleIntHashMap;
import edu.bramebex.deps.trove.TDoubleIntProcedure;

public class BoundedHistoryMode extends BoundedHistoryEstimator {

  public BoundedHistoryMode() {
    super();
  }

  public BoundedHistoryMode(int WINDOW_SIZE) {
    super(WINDOW_SIZE);
  }

  @Override
  public double estimateCurrentPower() {
    final int size = history.size();
    if (size == 0) {
      return 0.0;
    }

    final TDoubleIntHashMap map = new TDoubleIntHashMap();
    for (double pastEffect : history) {
      map.adjustOrPutValue(pastEffect, 1, 1);
    }
    final CalcMax max = new CalcMax();
    map.forEachEntry(max);
    return max.getVal();
  }

  static class CalcMax implements TDoubleIntProcedure {
    double val = 0.0;
    int maxcount = 0;

    @Override
    public boolean execute(double val, int count) {
      // Ties go to the last entry the map visits, since >= replaces on equal counts.
      if (count >= maxcount) {
        this.val = val;
        maxcount = count;
      }
      return true;
    }

    public double getVal() {
      return val;
    }
  }
}
