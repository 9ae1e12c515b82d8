// Stand-in for the maker's persistence framework; the work is done on H2 through JDBC.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Column values of one row of a table, with the row's state in its DataObject. */
public class Row {
    static final int ADDED = 0, READ = 1, CHANGED = 2, DELETED = 3;
    final String table;
    final Map<String, Object> values = new LinkedHashMap<>();
    final Set<String> dirty = new LinkedHashSet<>();
    int state = ADDED;

    public Row(String table) {
        this.table = table;
    }

    /**
     * The identity column of a row not yet written answers a placeholder, which the write replaces by the
     * generated key everywhere in the DataObject (so other rows can point at this row before it exists).
     */
    public Object get(String column) {
        Object v = values.get(column);
        if (v == null && state == ADDED && column.equals(DataAccess.meta(table).identity)) {
            values.put(column, v = new NewKey());
        }
        return v;
    }

    /** Marks a read row changed. */
    public void set(String column, Object value) {
        values.put(column, value);
        dirty.add(column);
        if (state == READ) {
            state = CHANGED;
        }
    }

    /** All columns of the table. */
    public List<String> getColumns() {
        List<String> columns = DataAccess.meta(table).columns;
        return new ArrayList<>(columns.isEmpty() ? values.keySet() : columns);
    }

    Row copy() {
        Row r = new Row(table);
        r.values.putAll(values);
        r.dirty.addAll(dirty);
        r.state = state;
        return r;
    }

    static final class NewKey {
        @Override
        public String toString() {
            return "<key to be generated>";
        }
    }
}
