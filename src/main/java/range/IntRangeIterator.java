/*
 * Iterates an inclusive int range from first to last by step, ascending for a positive step and
 * descending otherwise. The constructor decides emptiness once, and nextInt advances next and
 * clears hasNext when it returns the final value.
 */
package range;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntRangeIterator implements Iterator<Integer> {
    public final int step;
    public final int end;
    public boolean hasNext;
    public int next;

    public IntRangeIterator(int first, int last, int step) {
        boolean notEmpty;
        this.step = step;
        this.end = last;
        if (step > 0) {
            notEmpty = first <= last;
        } else {
            notEmpty = first >= last;
        }
        this.hasNext = notEmpty;
        // For an empty range next holds last, but nextInt throws before it could return it.
        this.next = !notEmpty ? last : first;
    }

    @Override
    public final boolean hasNext() {
        return this.hasNext;
    }

    @Override
    public final Integer next() {
        return nextInt();
    }

    public final int nextInt() {
        int value = this.next;
        if (!this.hasNext) {
            throw new NoSuchElementException();
        }
        // The value is the last one when one more step would pass last in the step's direction.
        // For example, 1 to 8 by 2 yields 1, 3, 5, 7.
        if (this.step > 0 ? value > (long) this.end - this.step : value < (long) this.end - this.step) {
            this.hasNext = false;
        } else {
            // Reached only when value plus step stays within last, and the long arithmetic above
            // keeps end minus step from wrapping, so next never overflows. Descending from 5 to 1
            // by -2 yields 5, 3, 1.
            this.next = this.step + value;
        }
        return value;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
