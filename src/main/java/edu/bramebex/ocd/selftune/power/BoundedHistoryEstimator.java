/*
 * Keeps the latest effects in a FIFO queue capped at WINDOW_SIZE for subclasses to estimate over.
 */
package edu.bramebex.ocd.selftune.power;

import java.util.LinkedList;
import java.util.Queue;

abstract class BoundedHistoryEstimator extends PowerEstimator {
  protected static final int DEFAULT_WINDOW_SIZE = 5;
  
  protected final int WINDOW_SIZE;

  public BoundedHistoryEstimator() {
    this(DEFAULT_WINDOW_SIZE);
  }

  public BoundedHistoryEstimator(int WINDOW_SIZE) {
    this.WINDOW_SIZE = WINDOW_SIZE;
  }

  protected final Queue<Double> history = new LinkedList<Double>();

  @Override
  public void update(double lastEffect) {
    history.add(lastEffect);
    // A sixth update with window 5 evicts the oldest entry.
    if (history.size() > WINDOW_SIZE) {
      history.remove();
    }
  }
}
