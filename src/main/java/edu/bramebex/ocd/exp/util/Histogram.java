/*
 * Counts non-negative values into buckets given by inclusive upper limits and reports cumulative
 * percentages. The constructor always closes the list with an overflow bucket at Long.MAX_VALUE.
 * update places each value in the first bucket whose limit is at or above it, getPercentile sums
 * counts up to a value, and describe prints each range with its share and running percentile.
 * Limits must ascend for these ranges to be meaningful, because every lookup stops at the first
 * bucket that fits.
 */
package edu.bramebex.ocd.exp.util;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Histogram {
    private final List<Entry> entries;
    static class Entry {
        final long limit;
        long num;
        Entry(long limit) {
            this.limit = limit;
            this.num = 0;
        }

        void hit() {
            this.num++;
        }
    }

    /**
     * Number of update calls, the denominator of every percentage.
     */
    private long count = 0;
    
    public Histogram(List<Long> buckets) {
        this.entries = new ArrayList<Entry>(buckets.size());
        for (long limit : buckets) {
            entries.add(new Entry(limit));
        }
        // fill overflow bin
        entries.add(new Entry(Long.MAX_VALUE));
    }

    public Histogram(Long...buckets) {
        this(Arrays.asList(buckets));
    }

    /**
     * With buckets 10 and 100, update(50) skips the 10 bucket and hits the 100 bucket, while
     * update(500) lands in the overflow bucket.
     */
    public void update(long num) {
        assert num >= 0;
        count++;
        for (Entry entry : entries) {
            if (num <= entry.limit) {
                entry.hit();
                return;
            }
        }
    }
    
    /**
     * Sums counts through the first bucket whose limit is at or above value, then returns that
     * share of all updates as a truncated whole percent. With counts 3, 5 and 2, getPercentile(50)
     * adds 3 and 5 and returns 80.
     */
    public long getPercentile(long value) {
        long runningTotal = 0;
        for (Entry entry : entries) {
            runningTotal += entry.num;
            if (value <= entry.limit) break;
        }
        return (long)(((double)runningTotal / this.count) * 100.0);
    }
    
    public long getCount() { return count; }
    
    public void describe(PrintWriter out) {
        out.println("Total number of items: " + count);
        out.println("Histogram: ");
        long runningTotal = 0;
        if (!entries.isEmpty()) {
            Entry last = entries.get(0);
            runningTotal += last.num;
            out.printf("%4d - %-4s: %d (%.1f%%, ", 0, last.limit, last.num,
                       ((double)last.num / this.count * 100.0));            
            out.printf("percentile = %.1f%%)\n", (double)runningTotal / this.count * 100.0);
            for (int i = 1; i < entries.size() - 1; i++) {
                Entry cur = entries.get(i);
                runningTotal += cur.num;
                // Each range starts one above the previous limit, so buckets 10 and 100 print as 0
                // - 10, 11 - 100 and 101 - MAX.
                out.printf("%4d - %-4s: %d (%.1f%%, ", last.limit + 1, cur.limit,
                           cur.num, ((double)cur.num / this.count * 100.0));
                out.printf("percentile = %.1f%%)\n", (double)runningTotal / this.count * 100.0);
                
                last = cur;
            }
            if (entries.size() > 1) { // else the first entry was the overflow bin
                Entry cur = entries.get(entries.size() - 1);
                runningTotal += cur.num;
                out.printf("%4d - %-4s: %d (%.1f%%, ", last.limit + 1, "MAX", cur.num,
                           (((double)cur.num / this.count) * 100.0));
                out.printf("percentile = %.1f%%)\n", ((double)runningTotal / this.count * 100.0));
            }
        }
    }
}
