// Stand-in for the maker's persistence framework; the work is done on H2 through JDBC.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {
    void addJoin(Join join);

    void addSelectColumn(Column column);

    void addSelectColumn(Column column, int index);

    void addSortColumn(SortColumn sortColumn);

    void addSortColumns(List<SortColumn> sortColumns);

    Criteria getCriteria();

    List<Join> getJoins();

    /** A copy. */
    List<Column> getSelectColumns();

    /** A copy. */
    List<SortColumn> getSortColumns();

    /** The base table, then the tables the joins bring in, in join order. */
    List<Table> getTableList();

    void removeSelectColumn(Column column);

    void removeSortColumn(SortColumn sortColumn);

    void setCriteria(Criteria criteria);

    Range getRange();

    void setRange(Range range);

    GroupByClause getGroupByClause();

    void setGroupByClause(GroupByClause groupBy);
}
