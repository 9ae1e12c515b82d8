// Stand-in for the maker's persistence framework; the work is done on H2 through JDBC.
package com.adventnet.ds.query;

import java.util.Arrays;
import java.util.Objects;

/** base JOIN referenced ON base.baseColumns[i] = referenced.referencedColumns[i]; type 1 = LEFT OUTER, 2 = INNER. */
public class Join {
    private final Table base, referenced;
    private final String[] baseColumns, referencedColumns;
    private final int type;

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int type) {
        this(Table.getTable(baseTable), Table.getTable(referencedTable), baseColumns, referencedColumns, type);
    }

    public Join(Table base, Table referenced, String[] baseColumns, String[] referencedColumns, int type) {
        this.base = base;
        this.referenced = referenced;
        this.baseColumns = baseColumns;
        this.referencedColumns = referencedColumns;
        this.type = type;
    }

    public String getBaseTableAlias() {
        return base.getTableAlias();
    }

    public String getReferencedTableAlias() {
        return referenced.getTableAlias();
    }

    public String getBaseTableName() {
        return base.getTableName();
    }

    public String getReferencedTableName() {
        return referenced.getTableName();
    }

    public String[] getBaseTableColumns() {
        return baseColumns;
    }

    public String[] getReferencedTableColumns() {
        return referencedColumns;
    }

    public int getJoinType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Join)) {
            return false;
        }
        Join j = (Join) o;
        return base.equals(j.base) && referenced.equals(j.referenced) && Arrays.equals(baseColumns, j.baseColumns)
                && Arrays.equals(referencedColumns, j.referencedColumns) && type == j.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(base, referenced, Arrays.hashCode(baseColumns), Arrays.hashCode(referencedColumns), type);
    }
}
