package edu.bramebex.ocd.util;

/**
 * Running count, mean, standard deviation, minimum and maximum of a series of values,
 * without keeping the values (Welford's method).
 */
public class OnlineStatistics {
	private long count;
	private double mean;
	private double m2;
	private double min;
	private double max;

	public OnlineStatistics() {
		reset();
	}

	public void update(double value) {
		count++;
		double delta = value - mean;
		mean += delta / count;
		m2 += delta * (value - mean);
		min = Math.min(min, value);
		max = Math.max(max, value);
	}

	public long count() {
		return count;
	}

	/** The mean, 0 when there are no values. */
	public double mean() {
		return mean;
	}

	/** The population standard deviation, 0 when there are no values. */
	public double stddev() {
		return count == 0 ? 0.0 : Math.sqrt(m2 / count);
	}

	/** The smallest value, NaN when there are none. */
	public double min() {
		return count == 0 ? Double.NaN : min;
	}

	/** The largest value, NaN when there are none. */
	public double max() {
		return count == 0 ? Double.NaN : max;
	}

	public void reset() {
		count = 0;
		mean = 0.0;
		m2 = 0.0;
		min = Double.POSITIVE_INFINITY;
		max = Double.NEGATIVE_INFINITY;
	}
}
