// Stand-in for the maker's persistence framework; the work is done on H2 through JDBC.
package com.adventnet.ds.query;

import java.util.Objects;

/** A column of a table alias ("*" = all columns), optionally DISTINCT and/or inside an aggregate function. */
public class Column {
    private final String table, name;
    private String alias, function;
    private boolean distinct;

    private Column(String table, String name, String alias) {
        this.table = table;
        this.name = name;
        this.alias = alias;
    }

    public static Column getColumn(String tableAlias, String name) {
        return new Column(tableAlias, name, null);
    }

    public static Column getColumn(String tableAlias, String name, String alias) {
        return new Column(tableAlias, name, alias);
    }

    public String getColumnName() {
        return name;
    }

    public String getTableAlias() {
        return table;
    }

    /** Null unless given. */
    public String getColumnAlias() {
        return alias;
    }

    public void setColumnAlias(String alias) {
        this.alias = alias;
    }

    /** SQL aggregate function (COUNT, SUM, AVG, MAX, MIN) or null. */
    public String getFunction() {
        return function;
    }

    public boolean isDistinct() {
        return distinct;
    }

    private Column derive(String fn, boolean dist) {
        Column c = new Column(table, name, alias);
        c.function = fn;
        c.distinct = dist;
        return c;
    }

    public Column count() {
        return derive("COUNT", distinct);
    }

    public Column summation() {
        return derive("SUM", distinct);
    }

    public Column average() {
        return derive("AVG", distinct);
    }

    public Column maximum() {
        return derive("MAX", distinct);
    }

    public Column minimum() {
        return derive("MIN", distinct);
    }

    public Column distinct() {
        return derive(function, true);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Column)) {
            return false;
        }
        Column c = (Column) o;
        return Objects.equals(table, c.table) && Objects.equals(name, c.name) && Objects.equals(function, c.function) && distinct == c.distinct;
    }

    @Override
    public int hashCode() {
        return Objects.hash(table, name, function, distinct);
    }
}
