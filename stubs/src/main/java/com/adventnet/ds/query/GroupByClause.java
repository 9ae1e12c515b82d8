// Stand-in for the maker's persistence framework; the work is done on H2 through JDBC.
package com.adventnet.ds.query;

import java.util.List;

public class GroupByClause {
    private final List<Column> columns;

    public GroupByClause(List<Column> columns) {
        this.columns = columns;
    }

    public List<Column> getGroupByColumns() {
        return columns;
    }
}
