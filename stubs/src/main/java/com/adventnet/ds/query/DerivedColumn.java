// Stand-in for the maker's persistence framework; the work is done on H2 through JDBC.
package com.adventnet.ds.query;

/** A sub-query used as a Criteria value: column IN (sub-query) with comparator 8, NOT IN with 9. */
public class DerivedColumn {
    private final SelectQuery subQuery;

    public DerivedColumn(String name, SelectQuery subQuery) {
        this.subQuery = subQuery;
    }

    public SelectQuery getSubQuery() {
        return subQuery;
    }
}
