package edu.bramebex.ocd.selftune.power;

public abstract class PowerEstimator {

  /**
   * Update the state of the power estimator with the new observation.
   * 
   * @param lastEffect Most recent change in total effect of callee.
   */
  public abstract void update(double lastEffect);

  /**
   * Returns the estimated power constant for the callee.
   * 
   * @return Estimated power constant for the callee.
   */
  public abstract double estimateCurrentPower();
  
  /**
   * Computes the estimate on every call, so printing reflects the current history.
   */
  public String toString() {
    return this.getClass().getSimpleName() + "{" + "power=" + estimateCurrentPower() + "}";
  }
}
