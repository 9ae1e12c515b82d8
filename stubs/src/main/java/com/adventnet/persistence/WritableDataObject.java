// Stand-in for the maker's persistence framework; the work is done on H2 through JDBC.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Keeps rows per table in memory and answers lookups over them: every read goes through live,
 * which skips rows marked deleted and applies a filter, so getRow, getRows, size and containsTable
 * all see the same view. Rows are matched by primary key through find, where two values are equal
 * only when both are non-null and they compare equal: as decimals if either is a Number, by
 * compareTo if both are Comparable of the same class, or else by their strings. deleteRow removes
 * a row still marked added outright, marks a found row of any other state deleted, and adds a
 * deleted copy of a row it does not hold. updateRow copies values through Row.set, so a read
 * target row turns changed. Criteria are evaluated in memory against row values, treating any
 * operator other than AND as OR, and a sub-query value throws.
 */
public class WritableDataObject implements DataObject {
    final Map<String, List<Row>> rows = new LinkedHashMap<>();
    private boolean immutable;

    public WritableDataObject() {
    }

    public void makeImmutable() {
        immutable = true;
    }

    private void checkWritable() {
        if (immutable) {
            throw new IllegalStateException("DataObject is immutable");
        }
    }

    void add(Row row) {
        rows.computeIfAbsent(row.table, t -> new ArrayList<>()).add(row);
    }

    private List<Row> live(String table, Predicate<Row> filter) {
        List<Row> result = new ArrayList<>();
        for (Row r : rows.getOrDefault(table, List.of())) {
            if (r.state != Row.DELETED && filter.test(r)) {
                result.add(r);
            }
        }
        return result;
    }

    // the row of this DataObject that is, or has the same primary key as, the given row
    private Row find(Row row) {
        List<String> pk = DataAccess.meta(row.table).pk;
        for (Row r : live(row.table, r -> true)) {
            if (r == row || !pk.isEmpty() && pk.stream().allMatch(c -> eq(r.values.get(c), row.values.get(c)))) {
                return r;
            }
        }
        return null;
    }

    public void addRow(Row row) {
        checkWritable();
        row.state = Row.ADDED;
        add(row);
    }

    public Object clone() {
        WritableDataObject d = new WritableDataObject();
        rows.values().forEach(l -> l.forEach(r -> d.add(r.copy())));
        return d;
    }

    public boolean containsTable(String table) {
        return !live(table, r -> true).isEmpty();
    }

    public void deleteRow(Row row) {
        checkWritable();
        Row r = find(row);
        if (r == null) {
            add(r = row.copy());
        } else if (r.state == Row.ADDED) {
            rows.get(r.table).remove(r);
            return;
        }
        r.state = Row.DELETED;
    }

    public DataObject getDataObject(String table, Criteria criteria) {
        WritableDataObject d = new WritableDataObject();
        live(table, r -> matches(criteria, r)).forEach(d::add);
        return d;
    }

    public Row getFirstRow(String table) {
        return getRow(table);
    }

    public Object getFirstValue(String table, String column) {
        Row r = getRow(table);
        return r == null ? null : r.values.get(column);
    }

    private static Row first(List<Row> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }

    public Row getRow(String table) {
        return first(live(table, r -> true));
    }

    public Row getRow(String table, Criteria criteria) {
        return first(live(table, r -> matches(criteria, r)));
    }

    public Row getRow(String table, Row row) {
        return first(live(table, r -> related(r, row)));
    }

    public Iterator<Row> getRows(String table) {
        return live(table, r -> true).iterator();
    }

    public Iterator<Row> getRows(String table, Criteria criteria) {
        return live(table, r -> matches(criteria, r)).iterator();
    }

    public Iterator<Row> getRows(String table, Row row) {
        return live(table, r -> related(r, row)).iterator();
    }

    public List<String> getTableNames() {
        List<String> tables = new ArrayList<>();
        rows.keySet().stream().filter(this::containsTable).forEach(tables::add);
        return tables;
    }

    public boolean isEmpty() {
        return getTableNames().isEmpty();
    }

    /** Adds the rows (with their states) whose primary key is not here yet. */
    public void merge(DataObject dataObject) {
        checkWritable();
        ((WritableDataObject) dataObject).rows.values().forEach(l -> l.forEach(r -> {
            if (find(r) == null) {
                add(r);
            }
        }));
    }

    public int size(String table) {
        return live(table, r -> true).size();
    }

    /** Copies the row's values into the row with the same primary key, which becomes changed. */
    public void updateRow(Row row) {
        checkWritable();
        Row r = find(row);
        if (r == null) {
            throw new IllegalArgumentException("no such row in " + row.table);
        }
        row.values.forEach(r::set);
    }

    // the two rows are joined by a foreign key, in either direction
    private static boolean related(Row r, Row other) {
        for (ForeignKeyDefinition fk : MetaDataUtil.getForeignKeys(other.table, r.table)) {
            if (joined(r, fk.getFkColumns(), other, fk.getFkRefColumns())) {
                return true;
            }
        }
        for (ForeignKeyDefinition fk : MetaDataUtil.getForeignKeys(r.table, other.table)) {
            if (joined(other, fk.getFkColumns(), r, fk.getFkRefColumns())) {
                return true;
            }
        }
        return false;
    }

    private static boolean joined(Row a, List<String> aColumns, Row b, List<String> bColumns) {
        for (int i = 0; i < aColumns.size(); i++) {
            if (!eq(a.values.get(aColumns.get(i)), b.values.get(bColumns.get(i)))) {
                return false;
            }
        }
        return true;
    }

    static boolean eq(Object a, Object b) {
        return a != null && b != null && (a == b || compare(a, b) == 0);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
            } catch (NumberFormatException e) {
                // not both numbers: compare as below
            }
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** In-memory evaluation of a criteria against the row's values, with the comparators of DataAccess. */
    static boolean matches(Criteria c, Row r) {
        if (c == null) {
            return true;
        }
        if (c.getLeftCriteria() != null) {
            boolean left = matches(c.getLeftCriteria(), r);
            return c.getOperator().trim().equals("AND") ? left && matches(c.getRightCriteria(), r) : left || matches(c.getRightCriteria(), r);
        }
        Object v = r.values.get(c.getColumn().getColumnName()), w = c.getValue();
        int op = c.getComparator();
        boolean neg = DataAccess.negated(op);
        if (w instanceof DerivedColumn || w instanceof Criteria) {
            throw new UnsupportedOperationException("sub-query criteria cannot be evaluated in memory");
        }
        if (w instanceof Column) {
            w = r.values.get(((Column) w).getColumnName());
            if (w == null) {
                return false;
            }
        } else if (w == null) {
            return (v == null) != neg;
        }
        if (v == null) {
            return false;
        }
        if (w.getClass().isArray()) {
            if (op == 14 || op == 15) {
                return (compare(v, Array.get(w, 0)) >= 0 && compare(v, Array.get(w, 1)) <= 0) != neg;
            }
            boolean any = false;
            for (int i = 0; i < Array.getLength(w); i++) {
                any |= test(v, Array.get(w, i), 0, !c.isCaseSensitive());
            }
            return any != neg;
        }
        return test(v, w, op, !c.isCaseSensitive());
    }

    private static boolean test(Object v, Object w, int op, boolean lower) {
        if (lower && w instanceof String) {
            v = v.toString().toLowerCase();
            w = ((String) w).toLowerCase();
        }
        if (DataAccess.isLike(op)) {
            StringBuilder re = new StringBuilder("(?s)");
            String like = DataAccess.likePattern(w.toString(), op);
            for (int i = 0; i < like.length(); i++) {
                char ch = like.charAt(i);
                re.append(ch == '\\' ? Pattern.quote(String.valueOf(like.charAt(++i))) : ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
            }
            return Pattern.matches(re.toString(), v.toString()) != DataAccess.negated(op);
        }
        int k = compare(v, w);
        switch (op) {
            case 4: return k >= 0;
            case 5: return k > 0;
            case 6: return k <= 0;
            case 7: return k < 0;
            default: return (k == 0) != DataAccess.negated(op);
        }
    }
}
