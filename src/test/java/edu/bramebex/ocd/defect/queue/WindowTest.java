/*
 * Checks the two window kinds made by WindowType. A fixed window hands back its oldest event only
 * once it holds more events than its size, and slice gives the types of the later events of that
 * event's instance. A dynamic window drains only once the number of distinct event types in it
 * passes its limit.
 */
package edu.bramebex.ocd.defect.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import edu.bramebex.ocd.defect.Event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class WindowTest {

    private static List<String> list(Iterable<String> slice) {
        List<String> types = new ArrayList<String>();
        for (String type : slice) {
            types.add(type);
        }
        return types;
    }

    @Test
    public void fixedWindowDrainsTheOldestAndSlicesItsInstance() {
        Window window = WindowType.FIXED.makeWindow(2);
        Event first = new Event("a", 1, "c:1");
        window.enqueue(first);
        window.enqueue(new Event("x", 2, "c:2"));
        // Two events in a window of size two are not more than its size, so nothing drains yet.
        assertNull(window.drain());

        window.enqueue(new Event("b", 1, "c:3"));
        window.enqueue(new Event("b", 1, "c:4"));
        assertSame(first, window.drain());
        // the rest of instance 1 in the window, one entry an occurrence
        assertEquals(Arrays.asList("b", "b"), list(window.slice(first)));
        // The three events not yet drained are still held.
        assertEquals(3, window.dump().size());

        Event second = window.drain();
        assertEquals("x", second.type);
        // No later event has instance 2, so its slice is empty.
        assertEquals(new ArrayList<String>(), list(window.slice(second)));
        assertNull(window.drain());
    }

    @Test
    public void dynamicWindowDrainsOnlyPastItsUniqueEventCount() {
        Window window = WindowType.DYNAMIC_UNIQUE_EVENTS.makeWindow(2);
        for (int i = 0; i < 5; i++) {
            window.enqueue(new Event("a", 1, "c:" + i));
        }
        window.enqueue(new Event("b", 2, "c:9"));
        // Five "a" and one "b" are two distinct types, which does not pass the limit of two;
        // adding "c" makes three, and draining then gives back the five "a" events and stops with
        // two types left.
        assertNull(window.drain());

        window.enqueue(new Event("c", 3, "c:9"));
        for (int i = 0; i < 5; i++) {
            assertEquals("a", window.drain().type);
        }
        assertNull(window.drain());
    }
}
