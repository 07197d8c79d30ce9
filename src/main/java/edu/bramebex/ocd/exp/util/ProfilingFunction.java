/*
 * Times the span between paired enter and exit calls and returns the mean as the objective value
 * for self-tuning. exit names the event just timed, records its update count, slice size and new
 * spec count, and tracks the fastest and slowest events. eval prints a summary, clears all
 * statistics and returns the mean elapsed nanoseconds of the window just closed.
 */
package edu.bramebex.ocd.exp.util;

import edu.bramebex.ocd.defect.Event;
import edu.bramebex.ocd.selftune.ObjectiveFunction;
import edu.bramebex.ocd.util.OnlineStatistics;

public class ProfilingFunction implements ObjectiveFunction {
    private final OnlineStatistics stats;
    /**
     * Timestamp from the latest enter; each exit measures from this value, so exit must follow an
     * enter.
     */
    private long last_entry;
    private Event fastest;
    private long fastestTime = Long.MAX_VALUE;
    private Event slowest;
    private long slowestTime = 0;
    private final OnlineStatistics updateCounts;
    private final OnlineStatistics sliceSizes;
    private final OnlineStatistics newSpecCounts;
    
    public ProfilingFunction() {
        stats = new OnlineStatistics();
        updateCounts = new OnlineStatistics();
        sliceSizes = new OnlineStatistics();
        newSpecCounts = new OnlineStatistics();
    }

    public void enter() {
        last_entry = System.nanoTime();
    }

    public void exit(Event evt, int updateCount, int sliceSize, int newSpecs) {
        long interval = System.nanoTime() - last_entry;
        // Both comparisons are strict, so on a tie the earlier event stays recorded.
        if (interval < fastestTime) {
            fastestTime = interval;
            fastest = evt;
        }
        if (interval > slowestTime) {
            slowestTime = interval;
            slowest = evt;
        }
        stats.update(interval);
        updateCounts.update(updateCount);
        sliceSizes.update(sliceSize);
        newSpecCounts.update(newSpecs);
    }
    
    @Override
    public double eval() {
        double val = stats.mean();
        System.out.printf("current overhead per event: %dns, min: %dns (%s), max: %dns (%s)%n",
                          (long)val, fastestTime, fastest.type, slowestTime,
                          slowest.type);
        System.out.printf(" avg upd count: %d, min: %d, max: %d%n",
                          (int)updateCounts.mean(), (int)updateCounts.min(),
                          (int)updateCounts.max());
        System.out.printf(" avg slice size count: %d, min: %d, max: %d%n",
                          (int)sliceSizes.mean(), (int)sliceSizes.min(),
                          (int)sliceSizes.max());
        System.out.printf(" avg new spec count: %d, min: %d, max: %d%n",
                          (int)newSpecCounts.mean(), (int)newSpecCounts.min(),
                          (int)newSpecCounts.max());
        // Only the times are reset, not the fastest and slowest events. The first exit after eval
        // replaces fastest, and replaces slowest too whenever its interval exceeds 0.
        stats.reset();
        updateCounts.reset();
        sliceSizes.reset();
        newSpecCounts.reset();
        fastestTime = Long.MAX_VALUE;
        slowestTime = 0;
        return val;
    }
    
    
}
