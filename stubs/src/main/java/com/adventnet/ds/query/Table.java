// Stand-in for the maker's persistence framework; the work is done on H2 through JDBC.
package com.adventnet.ds.query;

import java.util.Objects;

public class Table {
    private final String name, alias;

    public Table(String name) {
        this(name, name);
    }

    private Table(String name, String alias) {
        this.name = name;
        this.alias = alias == null ? name : alias;
    }

    public static Table getTable(String name) {
        return new Table(name);
    }

    public static Table getTable(String name, String alias) {
        return new Table(name, alias);
    }

    public String getTableName() {
        return name;
    }

    public String getTableAlias() {
        return alias;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Table && Objects.equals(name, ((Table) o).name) && Objects.equals(alias, ((Table) o).alias);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, alias);
    }
}
