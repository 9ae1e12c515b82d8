// Stand-in for the maker's persistence framework; the work is done on H2 through JDBC.
package com.adventnet.ds.query;

/**
 * A comparison of a column with a value (comparators 0..15, see DataAccess), or an AND/OR of two criteria.
 * The fourth constructor argument is case sensitivity: false compares lower-cased.
 */
public class Criteria {
    private Column column;
    private Object value;
    private int comparator;
    private boolean caseSensitive = true;
    private Criteria left, right;
    private String operator;

    public Criteria(Column column, Object value, int comparator) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this(column, value, comparator);
        this.caseSensitive = caseSensitive;
    }

    private Criteria(Criteria left, Criteria right, String operator) {
        this.left = left;
        this.right = right;
        this.operator = operator;
    }

    public Criteria and(Criteria c) {
        return c == null ? this : new Criteria(this, c, " AND ");
    }

    public Criteria or(Criteria c) {
        return c == null ? this : new Criteria(this, c, " OR ");
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public int getComparator() {
        return comparator;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public Criteria getLeftCriteria() {
        return left;
    }

    public Criteria getRightCriteria() {
        return right;
    }

    public String getOperator() {
        return operator;
    }
}
