/*
 * Accumulates the events of one pattern instance: the contexts seen for each encoded letter, the
 * first five and last five events, and a running total. Equivalence uses only the context sets,
 * while asModel renders the sampled events with their symbolic letters and a count of the events
 * skipped between them.
 */
package edu.bramebex.ocd.defect;

import edu.bramebex.ocd.util.ArrayReferenceSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

class InstanceTrace implements Modelable {
    static final int PREFIX_SIZE = 5;
    static final int SUFFIX_SIZE = 5;

    private final Assignment assignment;

    /**
     * Holds the contexts where letter 0 or letter 1 events occurred, filled by add according to
     * the encoded letter passed in.
     */
    private final Set<String> contexts0;
    private final Set<String> contexts1;
    private final List<Event> prefix;
    private final Queue<Event> suffix;
    private int eventCount;

    InstanceTrace(Assignment assignment) {
        this.assignment = assignment;
        contexts0 = new ArrayReferenceSet<String>(2);
        contexts1 = new ArrayReferenceSet<String>(2);
        prefix = new ArrayList<Event>(PREFIX_SIZE);
        // Has one slot beyond SUFFIX_SIZE because add appends before trimming the head.
        suffix = new ArrayDeque<Event>(SUFFIX_SIZE + 1);
    }

    void add(Event event, int concreteLetter) {
        eventCount++;
        if (concreteLetter == 0)
            contexts0.add(event.context);
        else
            contexts1.add(event.context);

        if (eventCount <= PREFIX_SIZE)
            prefix.add(event);
        else {
            suffix.add(event);
            // Once more than ten events have arrived, the oldest suffix entry is dropped, so after
            // 12 events prefix holds events 1 to 5, suffix holds 8 to 12, and events 6 and 7 are
            // only counted.
            if (eventCount > PREFIX_SIZE + SUFFIX_SIZE)
                suffix.remove();
        }
    }

    Set<String> getContexts0() {
        return contexts0;
    }

    Set<String> getContexts1() {
        return contexts1;
    }

    boolean bothLettersSeen() {
        return ! contexts0.isEmpty() && ! contexts1.isEmpty();
    }

    /**
     * Two traces are equivalent if both events happen in the same set of contexts
     *
     * @param other The trace to be compared with
     * @return true only if both events happened in the same contexts in the two traces.
     */
    public boolean equivalent(InstanceTrace other) {
        // Only the context sets matter; event counts and sampled events are ignored.
        return this.contexts0.equals(other.contexts0) && this.contexts1.equals(other.contexts1);
    }

    @Override
    public Object asModel() {
        // Leaves room for every event when ten or fewer arrived, otherwise for ten sampled lines
        // plus the skipped-count line.
        List<String> model = new ArrayList<String>(eventCount <= PREFIX_SIZE + SUFFIX_SIZE ?
                eventCount : PREFIX_SIZE + SUFFIX_SIZE + 1);

        for (Event evt : prefix) {
            model.add("[" + assignment.getSymbolicLetter(evt.type) + "] " + evt.type + '(' + evt.context + ')');
        }

        if (eventCount > PREFIX_SIZE + SUFFIX_SIZE) {
            // With 12 events, this reads " ... 2 more".
            model.add(" ... " + (eventCount - PREFIX_SIZE - SUFFIX_SIZE) + " more");
        }

        for (Event evt : suffix) {
            model.add("[" + assignment.getSymbolicLetter(evt.type) + "] " + evt.type + '(' + evt.context + ')');
        }

        return model;
    }

    /**
     * Adds 15 events in distinct contexts and prints the model after each, showing the switch to
     * the shortened form after the tenth.
     */
    public static void main(String[] args) {
        InstanceTrace trace = new InstanceTrace(new Assignment('a', "abc", 'b', "def"));
        for (int i = 0; i < 15; i++) {
            trace.add(new Event("abc", 4, "context" + i), 0);
            List model = (List) trace.asModel();
            for (Object o : model)
                System.out.println(o);
            System.out.println();
        }
    }
}
