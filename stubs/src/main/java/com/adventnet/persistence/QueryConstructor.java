// Stand-in for the maker's persistence framework; the work is done on H2 through JDBC.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Builds queries over tables joined by their JDBC foreign keys. */
public class QueryConstructor {

    /**
     * A query on the first table, joined to each other table through a foreign key with a table already in the
     * query; leftJoins[i] (all true when null) makes table i's join LEFT OUTER, else INNER. Tables without such a
     * key are left out.
     */
    public static SelectQuery get(List<String> tables, boolean[] leftJoins, Criteria criteria) {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tables.get(0)));
        List<String> rest = new ArrayList<>(tables.subList(1, tables.size()));
        for (boolean added = true; added; ) {
            added = false;
            for (Iterator<String> it = rest.iterator(); it.hasNext(); ) {
                String table = it.next();
                List<String> present = new ArrayList<>();
                query.getTableList().forEach(t -> present.add(t.getTableName()));
                ForeignKeyDefinition fk = present.contains(table) ? null : getSuitableFK(present, table);
                if (fk != null) {
                    addJoin(query, table, fk, leftJoins == null || leftJoins[tables.indexOf(table)]);
                    added = true;
                }
                if (fk != null || present.contains(table)) {
                    it.remove();
                }
            }
        }
        query.setCriteria(criteria);
        return query;
    }

    /** No shipped entity uses a personality: the name is taken as a base table joined to the tables that reference it. */
    public static SelectQuery getForPersonality(String name, Criteria criteria) {
        List<String> tables = new ArrayList<>(List.of(name));
        MetaDataUtil.getForeignKeys(name, null).forEach(fk -> tables.add(fk.getSlaveTableName()));
        return get(tables, null, criteria);
    }

    /** The (mutable) list of the joins get would build. */
    public static List<Join> getJoins(List<String> tables) {
        return new ArrayList<>(get(tables, null, null).getJoins());
    }

    /** A foreign key between the table and one of the tables (the first such table wins), or null. */
    public static ForeignKeyDefinition getSuitableFK(List<String> tables, String table) {
        for (String t : tables) {
            List<ForeignKeyDefinition> fks = t.equals(table) ? List.of() : MetaDataUtil.getForeignKeys(t, table);
            if (fks.isEmpty() && !t.equals(table)) {
                fks = MetaDataUtil.getForeignKeys(table, t);
            }
            if (!fks.isEmpty()) {
                return fks.get(0);
            }
        }
        return null;
    }

    /** Joins the table to the query through the foreign key (whose other table is in the query): LEFT OUTER when left, else INNER. */
    public static void addJoin(SelectQuery query, String table, ForeignKeyDefinition fk, boolean left) {
        if (fk == null) {
            return;
        }
        String[] fkColumns = fk.getFkColumns().toArray(new String[0]), refColumns = fk.getFkRefColumns().toArray(new String[0]);
        query.addJoin(table.equals(fk.getSlaveTableName())
                ? new Join(fk.getMasterTableName(), table, refColumns, fkColumns, left ? 1 : 2)
                : new Join(fk.getSlaveTableName(), table, fkColumns, refColumns, left ? 1 : 2));
    }
}
