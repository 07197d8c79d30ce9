/*
 * Builds a Window for a given size; WindowType implements it per strategy.
 */
package edu.bramebex.ocd.defect.queue;

public interface WindowFactory {
	Window makeWindow(int size);
}
