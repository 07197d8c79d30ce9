/*
 * Estimates power as the arithmetic mean of the bounded effect history.
 */
package edu.bramebex.ocd.selftune.power;

public class BoundedHistoryMean extends BoundedHistoryEstimator {

  public BoundedHistoryMean() {
    super();
  }

  public BoundedHistoryMean(int WINDOW_SIZE) {
    super(WINDOW_SIZE);
  }



  @Override
  public double estimateCurrentPower() {
    final int size = history.size();
    // Empty history yields 0.0 rather than dividing by zero.
    if (size == 0) {
      return 0.0;
    }
    double sum = 0.0;
    for (double effect : history) {
      sum += effect;
    }
    return sum / size;
  }
}
