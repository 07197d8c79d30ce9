/*
 * Estimates power as the running mean of every effect ever seen, delegating accumulation to
 * OnlineStatistics with no window.
 */
package edu.bramebex.ocd.selftune.power;

import edu.bramebex.ocd.util.OnlineStatistics;

public class SimpleMean extends PowerEstimator {
  private final OnlineStatistics stats = new OnlineStatistics();

  @Override
  public void update(double lastEffect) {
    stats.update(lastEffect);
  }

  @Override
  public double estimateCurrentPower() {
    return stats.mean();
  }

}
