// Stand-in for the maker's persistence framework; the work is done on H2 through JDBC.
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.Map;

/** UPDATE table SET column = value, ... WHERE criteria. */
public class UpdateQueryImpl implements UpdateQuery {
    private final String table;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Criteria criteria;

    public UpdateQueryImpl(String table) {
        this.table = table;
    }

    public String getTableName() {
        return table;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Map<String, Object> getUpdateColumns() {
        return values;
    }

    public void setUpdateColumn(String column, Object value) {
        values.put(column, value);
    }
}
