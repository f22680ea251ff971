/*
 * Reverses a wrapped comparator's order, returning only -1, 0 or 1.
 */
package com.syterex.assistant.utility;

import java.util.Comparator;

public class ReverseComparator<T> implements Comparator<T> {
    private Comparator<T> comparator;

    public ReverseComparator(Comparator<T> comparator) {
        this.comparator = comparator;
    }

    @Override
    public int compare(T left, T right) {
        int value = comparator.compare(left, right);
        // Mapping signs rather than negating also works for Integer.MIN_VALUE, whose negation
        // overflows.
        if (value > 0) return -1;
        if (value < 0) return 1;
        return 0;
    }
}
