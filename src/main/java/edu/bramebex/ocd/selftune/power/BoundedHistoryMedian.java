/*
 * Estimates power as the median of the bounded effect history, sorting a copy so the queue keeps
 * its insertion order.
 */
package edu.bramebex.ocd.selftune.power;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BoundedHistoryMedian extends BoundedHistoryEstimator {

  public BoundedHistoryMedian() {
    super();
  }

  public BoundedHistoryMedian(int WINDOW_SIZE) {
    super(WINDOW_SIZE);
  }

  @Override
  public double estimateCurrentPower() {
    final int size = history.size();
    if (size == 0) {
      return 0.0;
    }
    final List<Double> sorted = new ArrayList<Double>(history);
    Collections.sort(sorted);
    
    // Even sizes average the two middle values: four entries use sorted indices 1 and 2.
    if (size % 2 == 0) {
      final int mid = size / 2;
      double val1 = sorted.get(mid - 1);
      double val2 = sorted.get(mid);
      return (val1 + val2) / 2;
    } 
    final int mid = (size + 1) / 2;
    return sorted.get(mid - 1);

  }
}
