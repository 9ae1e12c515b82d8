// Stand-in for the maker's persistence framework; the work is done on H2 through JDBC.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
    private final Table base;
    private final List<Join> joins = new ArrayList<>();
    private final List<Column> columns = new ArrayList<>();
    private final List<SortColumn> sortColumns = new ArrayList<>();
    private Criteria criteria;
    private Range range;
    private GroupByClause groupBy;

    public SelectQueryImpl(Table base) {
        this.base = base;
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public void addSelectColumn(Column column) {
        columns.add(column);
    }

    public void addSelectColumn(Column column, int index) {
        columns.add(index, column);
    }

    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    public void addSortColumns(List<SortColumn> sortColumns) {
        this.sortColumns.addAll(sortColumns);
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public List<Join> getJoins() {
        return joins;
    }

    public List<Column> getSelectColumns() {
        return new ArrayList<>(columns);
    }

    public List<SortColumn> getSortColumns() {
        return new ArrayList<>(sortColumns);
    }

    public List<Table> getTableList() {
        List<Table> tables = new ArrayList<>(List.of(base));
        for (Join j : joins) {
            for (Table t : List.of(Table.getTable(j.getBaseTableName(), j.getBaseTableAlias()), Table.getTable(j.getReferencedTableName(), j.getReferencedTableAlias()))) {
                if (!tables.contains(t)) {
                    tables.add(t);
                }
            }
        }
        return tables;
    }

    public void removeSelectColumn(Column column) {
        columns.remove(column);
    }

    public void removeSortColumn(SortColumn sortColumn) {
        sortColumns.remove(sortColumn);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Range getRange() {
        return range;
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public GroupByClause getGroupByClause() {
        return groupBy;
    }

    public void setGroupByClause(GroupByClause groupBy) {
        this.groupBy = groupBy;
    }
}
