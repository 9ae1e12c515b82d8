// Stand-in for the maker's persistence framework; the work is done on H2 through JDBC.
package com.adventnet.ds.query;

/** Rows start..start+n-1 of a result; start is 1-based. */
public class Range {
    private final int start, n;

    public Range(int start, int n) {
        this.start = start;
        this.n = n;
    }

    public int getStartIndex() {
        return start;
    }

    public int getNumberOfObjects() {
        return n;
    }
}
