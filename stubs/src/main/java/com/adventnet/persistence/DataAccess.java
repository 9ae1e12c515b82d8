// Stand-in for the maker's persistence framework; the work is done on H2 through JDBC.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import java.lang.reflect.Array;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Entry point of the persistence stand-in: one JDBC connection per thread to the database at the setting
 * db.url, SQL generated from the query objects (every value a JDBC parameter), DataObject reads and writes,
 * and transactions. Comparators: 0 =, 1 <>, 2 like, 3 not like, 4 >=, 5 >, 6 <=, 7 <, 8 in, 9 not in,
 * 10 starts with, 11 ends with, 12 contains, 13 not contains, 14 between, 15 not between.
 */
public class DataAccess {
    private static final Logger LOGGER = Logger.getLogger(DataAccess.class.getName());
    private static final String[] OPS = {" = ", " <> ", " LIKE ", " NOT LIKE ", " >= ", " > ", " <= ", " < ", " = ", " <> ",
        " LIKE ", " LIKE ", " LIKE ", " NOT LIKE ", " = ", " <> "};
    private static final ThreadLocal<Map.Entry<String, Connection>> CONNECTION = new ThreadLocal<>();
    private static final Map<String, Meta> META = new ConcurrentHashMap<>();

    /** Columns (in order), primary key and identity column of a table, from the JDBC metadata. */
    static final class Meta {
        final List<String> columns = new ArrayList<>(), pk = new ArrayList<>();
        String identity;
    }

    /** Opens the database of the setting db.url and runs the classpath resource /schema.sql. */
    public static void initialize() throws DataAccessException {
        META.clear();
        try (PreparedStatement st = getConnection().prepareStatement("RUNSCRIPT FROM 'classpath:/schema.sql'")) {
            st.execute();
        } catch (SQLException e) {
            throw new DataAccessException(e);
        }
    }

    /** This thread's connection (autocommit unless a transaction is open). */
    public static Connection getConnection() throws DataAccessException {
        try {
            String u = System.getProperty("db.url");
            Map.Entry<String, Connection> c = CONNECTION.get();
            if (c == null || c.getValue().isClosed() || !c.getKey().equals(u)) {
                if (c != null) {
                    c.getValue().close();
                }
                c = Map.entry(u, DriverManager.getConnection(u));
                CONNECTION.set(c);
            }
            return c.getValue();
        } catch (SQLException e) {
            throw new DataAccessException(e);
        }
    }

    static Meta meta(String table) {
        return META.computeIfAbsent(table, t -> {
            Meta m = new Meta();
            try {
                Connection c = getConnection();
                DatabaseMetaData md = c.getMetaData();
                try (ResultSet rs = md.getColumns(null, c.getSchema(), t, null)) {
                    while (rs.next()) {
                        m.columns.add(rs.getString("COLUMN_NAME"));
                        if ("YES".equals(rs.getString("IS_AUTOINCREMENT"))) {
                            m.identity = rs.getString("COLUMN_NAME");
                        }
                    }
                }
                Map<Short, String> pk = new TreeMap<>();
                try (ResultSet rs = md.getPrimaryKeys(null, c.getSchema(), t)) {
                    while (rs.next()) {
                        pk.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
                    }
                }
                m.pk.addAll(pk.values());
                return m;
            } catch (Exception e) {
                throw new IllegalStateException("metadata of " + t, e);
            }
        });
    }

    // ---------------------------------------------------------------- transactions

    public static boolean isInTransaction() {
        try {
            Map.Entry<String, Connection> c = CONNECTION.get();
            return c != null && !c.getValue().isClosed() && !c.getValue().getAutoCommit();
        } catch (SQLException e) {
            return false;
        }
    }

    public static void beginTransaction() throws DataAccessException {
        try {
            getConnection().setAutoCommit(false);
        } catch (SQLException e) {
            throw new DataAccessException(e);
        }
    }

    public static void commitTransaction() throws DataAccessException {
        end(true);
    }

    public static void rollbackTransaction() throws DataAccessException {
        end(false);
    }

    private static void end(boolean commit) throws DataAccessException {
        if (!isInTransaction()) {
            return;
        }
        Connection c = CONNECTION.get().getValue();
        try {
            if (commit) {
                c.commit();
            } else {
                c.rollback();
            }
            c.setAutoCommit(true);
        } catch (SQLException e) {
            try {
                c.rollback();
                c.setAutoCommit(true);
            } catch (SQLException ignored) {
                // the first failure is the one reported
            }
            throw new DataAccessException(e);
        }
    }

    // ---------------------------------------------------------------- reads

    /** The rows of every table the query selects from, split by table and de-duplicated by primary key. */
    public static DataObject get(SelectQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        List<String[]> out = new ArrayList<>();
        String sql = select(query, params, out, true, true);
        WritableDataObject d = new WritableDataObject();
        Map<List<Object>, Row> seen = new HashMap<>();
        for (Object[] values : run(sql, params)) {
            Map<String, Row> byAlias = new LinkedHashMap<>();
            for (int i = 0; i < out.size(); i++) {
                String[] o = out.get(i);
                if (o[1] != null) {
                    byAlias.computeIfAbsent(o[0], a -> new Row(o[1])).values.put(o[2], values[i]);
                }
            }
            for (Row r : byAlias.values()) {
                if (r.values.values().stream().allMatch(Objects::isNull)) {
                    continue; // no row on this side of an outer join
                }
                List<String> pk = meta(r.table).pk;
                List<Object> key = new ArrayList<>(List.of(r.table));
                if (pk.isEmpty() || !r.values.keySet().containsAll(pk)) {
                    key.addAll(r.values.values());
                } else {
                    pk.forEach(c -> key.add(r.values.get(c)));
                }
                Row old = seen.putIfAbsent(key, r);
                if (old == null) {
                    r.state = Row.READ;
                    d.add(r);
                } else {
                    r.values.forEach(old.values::putIfAbsent);
                }
            }
        }
        return d;
    }

    /** Number of rows of the query, ignoring its range; a query selecting one COUNT column answers that count. */
    public static long count(SelectQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        List<Column> columns = query.getSelectColumns();
        String sql = select(query, params, null, false, false);
        if (columns.size() != 1 || !"COUNT".equals(columns.get(0).getFunction()) || query.getGroupByClause() != null) {
            sql = "SELECT COUNT(*) FROM (" + sql + ") Q";
        }
        Object n = run(sql, params).get(0)[0];
        return n == null ? 0 : ((Number) n).longValue();
    }

    /** The rows of the select columns, in order ("*" expanded; a DISTINCT query appends its sort columns). */
    public static List<Object[]> getValues(SelectQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        return run(select(query, params, null, false, true), params);
    }

    private static List<Object[]> run(String sql, List<Object> params) throws DataAccessException {
        try (PreparedStatement st = prepare(sql, params); ResultSet rs = st.executeQuery()) {
            int n = rs.getMetaData().getColumnCount();
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    Object v = rs.getObject(i + 1);
                    row[i] = v instanceof Clob ? ((Clob) v).getSubString(1, (int) ((Clob) v).length()) : v;
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new DataAccessException(e);
        }
    }

    private static PreparedStatement prepare(String sql, List<Object> params, String... keys) throws SQLException, DataAccessException {
        LOGGER.fine(() -> sql + " " + params);
        PreparedStatement st = keys.length > 0 ? getConnection().prepareStatement(sql, keys) : getConnection().prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            st.setObject(i + 1, params.get(i));
        }
        return st;
    }

    private static void execute(String sql, List<Object> params) throws DataAccessException {
        try (PreparedStatement st = prepare(sql, params)) {
            st.executeUpdate();
        } catch (SQLException e) {
            throw new DataAccessException(e);
        }
    }

    // ---------------------------------------------------------------- SQL generation

    private static String q(String name) {
        return '"' + name + '"';
    }

    private static String sql(Column c) {
        String e = "*".equals(c.getColumnName()) ? "*" : (c.getTableAlias() == null ? "" : q(c.getTableAlias()) + ".") + q(c.getColumnName());
        return c.getFunction() == null ? e : c.getFunction() + "(" + (c.isDistinct() ? "DISTINCT " : "") + e + ")";
    }

    /**
     * SELECT for the query. out (when not null) receives {table alias, table name (null for an aggregate), column}
     * per result column; withKeys adds the primary key columns of every table read; paged adds sort and range.
     */
    private static String select(SelectQuery query, List<Object> params, List<String[]> out, boolean withKeys, boolean paged) {
        List<Table> tables = query.getTableList();
        Map<String, String> names = new HashMap<>();
        tables.forEach(t -> names.put(t.getTableAlias(), t.getTableName()));
        List<Column> given = query.getSelectColumns(), columns = new ArrayList<>();
        if (given.isEmpty()) {
            tables.forEach(t -> given.add(Column.getColumn(t.getTableAlias(), "*")));
        }
        for (Column c : given) {
            if ("*".equals(c.getColumnName()) && c.getFunction() == null) {
                meta(names.getOrDefault(c.getTableAlias(), c.getTableAlias())).columns.forEach(n -> columns.add(Column.getColumn(c.getTableAlias(), n)));
            } else {
                columns.add(c);
            }
        }
        GroupByClause groupBy = query.getGroupByClause();
        boolean aggregate = groupBy != null, distinct = false;
        for (Column c : columns) {
            aggregate |= c.getFunction() != null;
            distinct |= c.getFunction() == null && c.isDistinct();
        }
        if (withKeys && !aggregate && !distinct) {
            Set<String> aliases = new LinkedHashSet<>();
            columns.forEach(c -> aliases.add(c.getTableAlias()));
            for (String a : aliases) {
                meta(names.getOrDefault(a, a)).pk.stream().map(k -> Column.getColumn(a, k)).filter(k -> !columns.contains(k)).forEach(columns::add);
            }
        }
        if (distinct && paged) { // DISTINCT needs the ORDER BY columns in its result
            query.getSortColumns().stream().map(SortColumn::getColumn).filter(k -> !columns.contains(k)).forEach(columns::add);
        }
        StringBuilder sb = new StringBuilder(distinct ? "SELECT DISTINCT " : "SELECT ");
        for (int i = 0; i < columns.size(); i++) {
            Column c = columns.get(i);
            sb.append(i > 0 ? ", " : "").append(sql(c)).append(" AS C").append(i);
            if (out != null) {
                out.add(new String[]{c.getTableAlias(), c.getFunction() == null ? names.getOrDefault(c.getTableAlias(), c.getTableAlias()) : null, c.getColumnName()});
            }
        }
        Table base = tables.get(0);
        sb.append(" FROM ").append(q(base.getTableName())).append(' ').append(q(base.getTableAlias()));
        Set<String> joined = new HashSet<>(List.of(base.getTableAlias()));
        for (Join j : query.getJoins()) {
            // a join is written from the side already in the query
            boolean reverse = !joined.contains(j.getBaseTableAlias()) && joined.contains(j.getReferencedTableAlias());
            String alias = reverse ? j.getBaseTableAlias() : j.getReferencedTableAlias();
            sb.append(j.getJoinType() == 2 ? " INNER JOIN " : " LEFT OUTER JOIN ").append(q(reverse ? j.getBaseTableName() : j.getReferencedTableName()))
                    .append(' ').append(q(alias)).append(" ON ");
            for (int i = 0; i < j.getBaseTableColumns().length; i++) {
                sb.append(i > 0 ? " AND " : "").append(q(j.getBaseTableAlias())).append('.').append(q(j.getBaseTableColumns()[i]))
                        .append(" = ").append(q(j.getReferencedTableAlias())).append('.').append(q(j.getReferencedTableColumns()[i]));
            }
            joined.add(alias);
        }
        where(sb, query.getCriteria(), params);
        if (groupBy != null) {
            sb.append(" GROUP BY ");
            groupBy.getGroupByColumns().forEach(c -> sb.append(sql(c)).append(", "));
            sb.setLength(sb.length() - 2);
        }
        if (paged) {
            List<SortColumn> sort = query.getSortColumns();
            for (int i = 0; i < sort.size(); i++) {
                sb.append(i > 0 ? ", " : " ORDER BY ").append(sql(sort.get(i).getColumn())).append(sort.get(i).isAscending() ? "" : " DESC");
            }
            Range range = query.getRange();
            if (range != null) {
                sb.append(" OFFSET ? ROWS FETCH NEXT ? ROWS ONLY");
                params.add(Math.max(0, range.getStartIndex() - 1));
                params.add(range.getNumberOfObjects());
            }
        }
        return sb.toString();
    }

    private static void where(StringBuilder sb, Criteria c, List<Object> params) {
        if (c != null) {
            sb.append(" WHERE ");
            criteria(c, sb, params);
        }
    }

    static boolean negated(int comparator) {
        return comparator == 1 || comparator == 3 || comparator == 9 || comparator == 13 || comparator == 15;
    }

    static boolean isLike(int comparator) {
        return comparator == 2 || comparator == 3 || comparator >= 10 && comparator <= 13;
    }

    /** SQL LIKE pattern (escape character backslash): * and ? are wildcards unless escaped with a backslash. */
    static String likePattern(String s, int comparator) {
        StringBuilder sb = new StringBuilder(comparator == 11 || comparator == 12 || comparator == 13 ? "%" : "");
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\\' && i + 1 < s.length() && (s.charAt(i + 1) == '*' || s.charAt(i + 1) == '?')) {
                sb.append(s.charAt(++i));
            } else if (ch == '*' || ch == '?') {
                sb.append(ch == '*' ? '%' : '_');
            } else {
                sb.append(ch == '%' || ch == '_' || ch == '\\' ? "\\" : "").append(ch);
            }
        }
        return sb.append(comparator >= 10 && comparator <= 13 && comparator != 11 ? "%" : "").toString();
    }

    private static void criteria(Criteria c, StringBuilder sb, List<Object> params) {
        if (c.getLeftCriteria() != null) {
            sb.append('(');
            criteria(c.getLeftCriteria(), sb, params);
            sb.append(c.getOperator());
            criteria(c.getRightCriteria(), sb, params);
            sb.append(')');
            return;
        }
        Column column = c.getColumn();
        Object v = c.getValue();
        int op = c.getComparator();
        boolean neg = negated(op);
        String e = sql(column);
        if (v == null) {
            sb.append(e).append(neg ? " IS NOT NULL" : " IS NULL");
        } else if (v instanceof Column) {
            sb.append(e).append(OPS[op]).append(sql((Column) v));
        } else if (v instanceof Criteria && column.getColumnName() == null) { // a holder without a column: the inner criteria itself
            sb.append(neg ? "NOT (" : "(");
            criteria((Criteria) v, sb, params);
            sb.append(')');
        } else if (v instanceof Criteria || v instanceof DerivedColumn) {
            SelectQuery sub;
            if (v instanceof DerivedColumn) {
                sub = ((DerivedColumn) v).getSubQuery();
            } else { // column IN (the column's values in the rows the inner criteria selects)
                List<String> tables = new ArrayList<>(List.of(column.getTableAlias()));
                tableAliases((Criteria) v, tables);
                sub = QueryConstructor.get(tables, null, (Criteria) v);
                sub.addSelectColumn(Column.getColumn(column.getTableAlias(), column.getColumnName()));
            }
            sb.append(e).append(neg ? " NOT IN (" : " IN (").append(select(sub, params, null, false, true)).append(')');
        } else {
            boolean array = v.getClass().isArray();
            Object sample = array && Array.getLength(v) > 0 ? Array.get(v, 0) : v;
            boolean lower = !c.isCaseSensitive() && sample instanceof String && (op <= 3 || op >= 8 && op <= 13);
            if (lower) {
                e = "LOWER(" + e + ")";
            }
            if (array && (op == 14 || op == 15)) {
                sb.append(e).append(neg ? " NOT BETWEEN ? AND ?" : " BETWEEN ? AND ?");
                params.add(Array.get(v, 0));
                params.add(Array.get(v, 1));
            } else if (array && Array.getLength(v) == 0) {
                sb.append(neg ? "TRUE" : "FALSE");
            } else if (array) {
                sb.append(e).append(neg ? " NOT IN (" : " IN (");
                for (int i = 0; i < Array.getLength(v); i++) {
                    Object x = Array.get(v, i);
                    sb.append(i > 0 ? ", ?" : "?");
                    params.add(lower && x instanceof String ? ((String) x).toLowerCase() : x);
                }
                sb.append(')');
            } else if (isLike(op)) {
                sb.append(e).append(OPS[op]).append("? ESCAPE '\\'");
                params.add(likePattern(lower ? v.toString().toLowerCase() : v.toString(), op));
            } else {
                sb.append(e).append(OPS[op]).append('?');
                params.add(lower ? ((String) v).toLowerCase() : v);
            }
        }
    }

    private static void tableAliases(Criteria c, List<String> tables) {
        if (c.getLeftCriteria() != null) {
            tableAliases(c.getLeftCriteria(), tables);
            tableAliases(c.getRightCriteria(), tables);
        } else if (c.getColumn().getTableAlias() != null && !tables.contains(c.getColumn().getTableAlias())) {
            tables.add(c.getColumn().getTableAlias());
        }
    }

    // ---------------------------------------------------------------- writes

    public static void update(UpdateQuery query) throws DataAccessException {
        UpdateQueryImpl u = (UpdateQueryImpl) query;
        List<Object> params = new ArrayList<>();
        StringBuilder sb = new StringBuilder("UPDATE ").append(q(u.getTableName())).append(" SET ");
        u.getUpdateColumns().forEach((k, v) -> {
            sb.append(params.isEmpty() ? "" : ", ").append(q(k)).append(" = ?");
            params.add(v);
        });
        where(sb, u.getCriteria(), params);
        execute(sb.toString(), params);
    }

    public static void delete(DeleteQuery query) throws DataAccessException {
        delete(query.getCriteria());
    }

    /** Deletes the rows of the table of the criteria's (first) column that match it. */
    public static void delete(Criteria criteria) throws DataAccessException {
        List<String> tables = new ArrayList<>();
        tableAliases(criteria, tables);
        StringBuilder sb = new StringBuilder("DELETE FROM ").append(q(tables.get(0)));
        List<Object> params = new ArrayList<>();
        where(sb, criteria, params);
        execute(sb.toString(), params);
    }

    /** Deletes the row with the row's primary key. */
    public static void delete(Row row) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        execute("DELETE FROM " + q(row.table) + keyWhere(row, params), params);
    }

    private static String keyWhere(Row row, List<Object> params) {
        List<String> pk = meta(row.table).pk;
        StringBuilder sb = new StringBuilder(" WHERE ");
        for (String c : pk.isEmpty() ? row.values.keySet() : pk) {
            Object v = row.values.get(c);
            sb.append(sb.length() > 7 ? " AND " : "").append(q(c)).append(v == null ? " IS NULL" : " = ?");
            if (v != null) {
                params.add(v);
            }
        }
        return sb.toString();
    }

    /**
     * Writes the DataObject in one transaction (joining an open one): deletes deleted rows (referencing tables
     * first), inserts added rows (referenced tables first), updates the changed columns of changed rows.
     * A key generated on insert is set on the row, replaces the row's key placeholder everywhere (see Row.get)
     * and fills the null foreign-key columns of the added rows that point at that table.
     */
    public static DataObject update(DataObject dataObject) throws DataAccessException {
        WritableDataObject d = (WritableDataObject) dataObject;
        List<String> order = new ArrayList<>(), left = new ArrayList<>(d.rows.keySet());
        while (!left.isEmpty()) { // a table comes after the tables it references
            String next = left.stream().filter(t -> left.stream().noneMatch(o -> !o.equals(t) && !MetaDataUtil.getForeignKeys(o, t).isEmpty()))
                    .findFirst().orElse(left.get(0));
            order.add(next);
            left.remove(next);
        }
        boolean own = !isInTransaction();
        if (own) {
            beginTransaction();
        }
        try {
            for (int i = order.size() - 1; i >= 0; i--) {
                for (Row r : d.rows.get(order.get(i))) {
                    if (r.state == Row.DELETED) {
                        delete(r);
                    }
                }
            }
            for (String t : order) {
                for (Row r : d.rows.get(t)) {
                    if (r.state == Row.ADDED) {
                        insert(d, r);
                    }
                }
            }
            for (String t : order) {
                for (Row r : d.rows.get(t)) {
                    if (r.state == Row.CHANGED && !r.dirty.isEmpty()) {
                        List<Object> params = new ArrayList<>();
                        StringBuilder sb = new StringBuilder("UPDATE ").append(q(t)).append(" SET ");
                        r.dirty.forEach(c -> {
                            sb.append(params.isEmpty() ? "" : ", ").append(q(c)).append(" = ?");
                            params.add(r.values.get(c));
                        });
                        execute(sb + keyWhere(r, params), params);
                    }
                }
            }
            if (own) {
                commitTransaction();
                own = false;
            }
        } finally {
            if (own) {
                rollbackTransaction();
            }
        }
        d.rows.values().forEach(l -> {
            l.removeIf(r -> r.state == Row.DELETED);
            l.forEach(r -> {
                r.state = Row.READ;
                r.dirty.clear();
            });
        });
        return d;
    }

    private static void insert(WritableDataObject d, Row r) throws DataAccessException {
        Meta m = meta(r.table);
        List<Object> params = new ArrayList<>();
        StringBuilder names = new StringBuilder(), marks = new StringBuilder();
        r.values.forEach((k, v) -> {
            if (v != null && !(v instanceof Row.NewKey)) {
                names.append(params.isEmpty() ? "" : ", ").append(q(k));
                marks.append(params.isEmpty() ? "?" : ", ?");
                params.add(v);
            }
        });
        String sql = "INSERT INTO " + q(r.table) + (params.isEmpty() ? " DEFAULT VALUES" : " (" + names + ") VALUES (" + marks + ")");
        Object placeholder = m.identity == null ? null : r.values.get(m.identity);
        boolean generate = m.identity != null && (placeholder == null || placeholder instanceof Row.NewKey);
        try (PreparedStatement st = generate ? prepare(sql, params, m.identity) : prepare(sql, params)) {
            st.executeUpdate();
            if (generate) {
                try (ResultSet keys = st.getGeneratedKeys()) {
                    keys.next();
                    Object key = keys.getObject(1);
                    r.values.put(m.identity, key);
                    for (List<Row> rows : d.rows.values()) {
                        for (Row x : rows) {
                            x.values.replaceAll((k, v) -> v != null && v == placeholder ? key : v);
                            for (ForeignKeyDefinition fk : MetaDataUtil.getForeignKeys(r.table, x.table)) {
                                if (x != r && x.state == Row.ADDED && fk.getFkRefColumns().equals(List.of(m.identity)) && x.values.get(fk.getFkColumns().get(0)) == null) {
                                    x.values.put(fk.getFkColumns().get(0), key);
                                }
                            }
                        }
                    }
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException(e);
        }
    }
}
