/*
 * Lets defect-analysis objects expose a plain model of their contents.
 */
package edu.bramebex.ocd.defect;

public interface Modelable {
  public Object asModel();
}
