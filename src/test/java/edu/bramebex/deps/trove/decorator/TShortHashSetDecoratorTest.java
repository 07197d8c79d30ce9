/*
 * Checks that a clone of a short-set decorator is independent: adding to the copy leaves the
 * source holding one element.
 */
package edu.bramebex.deps.trove.decorator;

import static org.junit.Assert.assertEquals;

import edu.bramebex.deps.trove.TShortHashSet;

import org.junit.Test;

public class TShortHashSetDecoratorTest {

    @Test
    public void aCloneHoldsItsOwnCopyOfTheSet() {
        TShortHashSetDecorator set = new TShortHashSetDecorator(new TShortHashSet());
        set.add((short) 1);
        TShortHashSetDecorator copy = set.clone();
        copy.add((short) 2);
        assertEquals(1, set.size());
        assertEquals(2, copy.size());
    }
}
