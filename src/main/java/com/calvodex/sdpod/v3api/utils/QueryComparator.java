package com.calvodex.sdpod.v3api.utils;

/** Helpers over the comparator ints (0 is, 1 is not, 2/3 like, 8/9 in, 12/13 contains, 14/15 between). */
public class QueryComparator {
    /** The negated comparators: 1, 3, 9, 13 and 15. */
    public static boolean isNotOperator(int comparator) {
        return comparator == 1 || comparator == 3 || comparator == 9 || comparator == 13 || comparator == 15;
    }

    /** Swaps a comparator with its negation (1 and 0, 3 and 2, 9 and 8, 13 and 12, 15 and 14); others stay. */
    public static int getInverseOperator(int comparator) {
        boolean paired = comparator <= 3 || comparator == 8 || comparator == 9 || (comparator >= 12 && comparator <= 15);
        return paired && comparator >= 0 ? comparator ^ 1 : comparator;
    }

    /** With a null value, "is" (0) asks for an empty value: a collection without rows. */
    public static boolean isEmptyOperation(int comparator) {
        return comparator == 0;
    }
}
