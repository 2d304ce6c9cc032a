/*
 * Tests an iterator over ints from a first value toward a last value by a step. It includes last
 * when a step lands on it, steps down with a negative step, and gives nothing when first is
 * already past last.
 */
package range;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public class IntRangeIteratorTest {

    private static List<Integer> all(IntRangeIterator it) {
        List<Integer> out = new ArrayList<>();
        while (it.hasNext()) out.add(it.nextInt());
        return out;
    }

    @Test
    public void stopsAtTheLastValueThatDoesNotPassLast() {
        // After 7 the next value would be 9, which passes 8, so the iterator stops.
        assertEquals(List.of(1, 3, 5, 7), all(new IntRangeIterator(1, 8, 2)));
        assertEquals(List.of(7, 5, 3, 1), all(new IntRangeIterator(7, 0, -2)));
        // 6 equals last and is included.
        assertEquals(List.of(2, 4, 6), all(new IntRangeIterator(2, 6, 2)));
        // A range whose first and last are the same extreme value yields that value once.
        assertEquals(List.of(Integer.MIN_VALUE),
                all(new IntRangeIterator(Integer.MIN_VALUE, Integer.MIN_VALUE, 1)));
        assertEquals(List.of(Integer.MAX_VALUE),
                all(new IntRangeIterator(Integer.MAX_VALUE, Integer.MAX_VALUE, -1)));
    }

    @Test(expected = NoSuchElementException.class)
    public void anEmptyRangeYieldsNothing() {
        // First 5 is already past last 1 for a positive step. So hasNext is false, and nextInt
        // throws the NoSuchElementException the test expects.
        IntRangeIterator it = new IntRangeIterator(5, 1, 1);
        assertFalse(it.hasNext());
        it.nextInt();
    }
}
