/*
 * Adds joins to a query only for the tables it needs. Fields are reduced to table names, with UDF
 * joins handed to UDFValueHandler. Each missing table is then joined through a foreign key found
 * against the tables already in the query. Because every join extends that set, the order of the
 * table list decides which later tables can be reached. The criteria helpers walk a criteria tree
 * and pass each column's table alias to a consumer, so callers can learn which tables a filter
 * touches.
 */
package com.calvodex.sdpod.v3api.entity.metadata;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.QueryConstructor;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/** Joins into a query only the tables that its fields, criteria and columns need. */
public class DynamicTableJoinUtil {

    /** Joins the tables of the fields; dynamic fields and UDF holders join their UDF table. */
    public static void addJoinToSelectQuery(SelectQuery query, Entity entity, List<Field> fields) throws Exception {
        List<String> tables = new ArrayList<>();
        for (Field field : fields) {
            // UDF values live in tables that UDFValueHandler joins itself, so these fields never
            // contribute a table name.
            if (field.isDynamicField() || field.isUDFFieldHolder()) {
                UDFValueHandler.addJoinToQuery(query, field);
            } else if (field.getTableName() != null && !field.isDummyColumn()) {
                tables.add(field.getTableName());
            }
        }
        addJoinToSelectQueryUsingTables(query, entity, tables);
    }

    /** Joins each table missing from the query through a foreign key to a table present; throws when none fits. */
    public static void addJoinToSelectQueryUsingTables(SelectQuery query, Entity entity, List<String> tables) throws Exception {
        for (String table : tables) {
            // Re-read on every pass so a table joined earlier can anchor a later one: with a query
            // on A and tables [B, C], where C has a key only to B, C joins after B, while [C, B]
            // throws.
            List<Table> present = query.getTableList();
            if (!present.contains(Table.getTable(table))) {
                List<String> names = present.stream().map(Table::getTableName).collect(Collectors.toList());
                ForeignKeyDefinition fk = QueryConstructor.getSuitableFK(names, table);
                if (fk == null) {
                    throw new IllegalArgumentException("No foreign key joins " + table + " to " + names);
                }
                QueryConstructor.addJoin(query, table, fk, true);
            }
        }
    }

    /** Reports the table alias of every column the criteria compares (sub-queries keep their own tables). */
    public static void getColumnTableAliases(Criteria criteria, Consumer<String> consumer, int depth) throws Exception {
        if (criteria == null) {
            return;
        }
        // A compound criteria node holds children and no column of its own, so only leaves report
        // aliases.
        if (criteria.getLeftCriteria() != null || criteria.getRightCriteria() != null) {
            getColumnTableAliases(criteria.getLeftCriteria(), consumer, depth + 1);
            getColumnTableAliases(criteria.getRightCriteria(), consumer, depth + 1);
            return;
        }
        // A leaf contributes its column and, when it compares against another column, that column
        // as well.
        List<Column> columns = new ArrayList<>(List.of(criteria.getColumn()));
        if (criteria.getValue() instanceof Column) {
            columns.add((Column) criteria.getValue());
        }
        getColumnTableAliases(columns, consumer);
    }

    public static void getColumnTableAliases(List<Column> columns, Consumer<String> consumer) throws Exception {
        for (Column column : columns) {
            // Columns without an alias are skipped; the same alias is reported again for each
            // column that carries it.
            if (column.getTableAlias() != null) {
                consumer.accept(column.getTableAlias());
            }
        }
    }

    public static SelectQuery getSelectQueryWithRequiredTables(Entity entity, List<String> tables) throws Exception {
        return SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(tables);
    }
}
