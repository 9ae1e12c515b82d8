package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The dynamic (user-defined) fields of a UDF holder. They live in their own table (REQUEST_UDF),
 * whose key column (the holder's "udf_template_table_pk", else the entity's identifier column)
 * holds the record id; that table is left-joined from the entity's identifier table.
 */
public class UDFValueHandler {

    public static Map<String, Field> getDynamicFields(Field holder) {
        return holder.getDynamicFields();
    }

    public static Field getDynamicField(Field holder, String name) {
        return holder.getDynamicFields().get(name);
    }

    /** Joins the UDF table of a dynamic field, or every UDF table of a holder. */
    public static void addJoinToQuery(SelectQuery query, Field field) throws Exception {
        if (field instanceof DynamicField) {
            appendTableToQuery(query, ((DynamicField) field).getUdfHolder(), field, false);
        } else {
            appendTableToQuery(query, field, false);
        }
    }

    /** Left-joins the table of udfField when missing (the join is always a left join, whatever the flag). */
    public static void appendTableToQuery(SelectQuery query, Field holder, Field udfField, boolean flag) throws Exception {
        if (!query.getTableList().contains(Table.getTable(udfField.getTableName()))) {
            query.addJoin(join(holder, udfField.getTableName()));
        }
    }

    public static void appendTableToQuery(SelectQuery query, Field holder, boolean flag) throws Exception {
        for (Field field : holder.getDynamicFields().values()) {
            appendTableToQuery(query, holder, field, flag);
        }
    }

    /** Removes the record's rows from the entity's UDF tables. */
    public static void deleteUDFData(Entity entity, Long id) throws Exception {
        for (Field holder : EntityFields.getUDFHolderFields(entity)) {
            Set<String> tables = new LinkedHashSet<>();
            holder.getDynamicFields().values().forEach(f -> tables.add(f.getTableName()));
            for (String table : tables) {
                DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn(table, keyColumn(holder)), id, 0));
            }
        }
    }

    /** No dynamic field here is a collection, so there are no UDF collection rows to add. */
    public static void fillDOForUDFCollectionFields(DataObject dataObject, Long id, Entity entity) {
    }

    public static Join getJoinForDynamicField(DynamicField field) {
        return join(field.getUdfHolder(), field.getTableName());
    }

    private static String keyColumn(Field holder) {
        String pk = holder.getUdfTemplateTablePK();
        return pk != null ? pk : holder.getEntity().getIdentifierField().getColumnName();
    }

    private static Join join(Field holder, String table) {
        Field id = holder.getEntity().getIdentifierField();
        return new Join(id.getTableName(), table, new String[] {id.getColumnName()}, new String[] {keyColumn(holder)}, 1);
    }
}
