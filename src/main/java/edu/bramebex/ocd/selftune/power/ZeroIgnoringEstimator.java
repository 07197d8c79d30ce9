/*
 * Wraps another estimator, forwarding only nonzero effects to it while estimates come straight
 * from the wrapped one.
 */
package edu.bramebex.ocd.selftune.power;

public class ZeroIgnoringEstimator extends PowerEstimator {
  private final PowerEstimator estimator;
  
  @Override
  public void update(double lastEffect) {
    // Both 0.0 and -0.0 are skipped.
    if (Math.abs(lastEffect) != 0.0) {
      estimator.update(lastEffect);
    }
  }

  @Override
  public double estimateCurrentPower() {
    return estimator.estimateCurrentPower();
  }

  public ZeroIgnoringEstimator(PowerEstimator estimator) {
    this.estimator = estimator;
  }
}
