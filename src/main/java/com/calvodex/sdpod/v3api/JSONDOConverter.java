package com.calvodex.sdpod.v3api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.utils.DButilities;

/**
 * Converts between entity beans (JSON) and DataObjects (table rows).
 */
public class JSONDOConverter {

    /**
     * A new DataObject for the request's current bean: the main row first, then one row per other
     * table that gets a value. Child rows leave their key to the persistence layer, which copies
     * the generated id into them. A navigation parent sets the relationship column, or adds a
     * mapping row.
     */
    public static DataObject convertToDO(APIRequest request) throws Exception {
        Entity entity = request.entity;
        DataObject dobj = new WritableDataObject();
        dobj.addRow(new Row(EntityFields.getIdentifierField(entity).getTableName()));
        apply(entity, request.inputData.getCurrentBeanObject(), dobj, null);
        NavigationInfo nav = request.navigationInfo;
        if (nav != null && nav.getParentId() != null) {
            Field rel = EntityFields.getRelationshipField(entity, nav.getParentEntity());
            if (rel != null && !rel.isCollection() && rel.getTableName() != null) {
                Row r = dobj.containsTable(rel.getTableName()) ? dobj.getFirstRow(rel.getTableName()) : newRow(dobj, entity, rel.getTableName(), null);
                r.set(rel.getColumnName(), nav.getParentId());
            } else {
                entity.getHandlerInstance().addMappingRowsForSubEntity(nav, entity, dobj, null, EntityOperation.ADD);
            }
        }
        return dobj;
    }

    /** Applies the request's current bean to the stored record's DataObject; only changed columns are set. */
    public static void updateDOForEdit(APIRequest request, DataObject dobj) throws Exception {
        Field idf = EntityFields.getIdentifierField(request.entity);
        Object id = dobj.getFirstValue(idf.getTableName(), idf.getColumnName());
        apply(request.entity, request.inputData.getCurrentBeanObject(), dobj, id == null ? null : ((Number) id).longValue());
    }

    private static void apply(Entity entity, EntityBeanObject bean, DataObject dobj, Long id) throws Exception {
        for (String key : bean.keySet()) {
            Field f = EntityFields.getFieldByName(entity, key);
            if (f == null || f.isIdentifier()) {
                continue;
            }
            Object v = bean.opt(key);
            if (f.isUDFFieldHolder() || f.isGroupHolder()) {
                if (v instanceof JSONObject) {
                    for (String s : ((JSONObject) v).keySet()) {
                        Field d = f.isUDFFieldHolder() ? UDFValueHandler.getDynamicField(f, s) : EntityFields.getFieldFromGroup(entity, f, s);
                        if (d != null) {
                            setField(entity, dobj, id, d, ((JSONObject) v).opt(s));
                        }
                    }
                }
            } else {
                setField(entity, dobj, id, f, v);
            }
        }
    }

    /** Reference values are resolved to ids by the referenced entity's handler (4001 when not allowed). */
    private static void setField(Entity entity, DataObject dobj, Long id, Field f, Object v) throws Exception {
        if (f.isCollection()) {
            setCollection(entity, dobj, id, f, v);
            return;
        }
        if (f.isDummyColumn() || f.getTableName() == null) {
            return;
        }
        String t = f.getTableName(), c = f.getColumnName();
        Row r = dobj.containsTable(t) ? dobj.getFirstRow(t) : null;
        Object cur = r == null ? null : r.get(c), nv = null;
        if (v != null && v != JSONObject.NULL) {
            Entity re = f.getRefEntity();
            nv = re == null ? f.getFieldType().valueOf(f, v)
                    : re.getHandlerInstance().checkAllowedValueAndGetID(entity, f, id, bean(re, v), cur == null ? null : ((Number) cur).longValue());
        }
        if (!Objects.equals(cur, nv)) {
            (r == null ? newRow(dobj, entity, t, id) : r).set(c, nv);
        }
    }

    /** Collections kept in a mapping table: rows are added for new ids and deleted for dropped ones. */
    private static void setCollection(Entity entity, DataObject dobj, Long id, Field f, Object v) throws Exception {
        Entity re = f.getRefEntity();
        String t = f.getTableName(), c = f.getColumnName();
        if (f.isStandaloneCRUD() || re == null || t == null || t.equals(EntityFields.getIdentifierField(re).getTableName()) || !(v instanceof JSONArray)) {
            return;
        }
        ArrayList<Long> cur = new ArrayList<>();
        List<Row> rows = new ArrayList<>();
        for (Iterator<Row> it = dobj.containsTable(t) ? dobj.getRows(t) : null; it != null && it.hasNext();) {
            Row r = it.next();
            rows.add(r);
            cur.add(((Number) r.get(c)).longValue());
        }
        JSONArray in = new JSONArray();
        for (Object o : (JSONArray) v) {
            in.put(bean(re, o));
        }
        List<Long> want = new ArrayList<>();
        for (Object o : re.getHandlerInstance().checkAllowedValuesAndGetIDs(entity, f, id, in, cur)) {
            want.add(((EntityBeanObject) o).getId());
        }
        for (Row r : rows) {
            if (!want.contains(((Number) r.get(c)).longValue())) {
                dobj.deleteRow(r);
            }
        }
        String owner = ((PreDefaultEntityHandler) entity.getHandlerInstance()).getReferringColumnName(f);
        for (Long w : want) {
            if (!cur.contains(w)) {
                Row r = new Row(t);
                if (id != null) {
                    r.set(owner, id);
                }
                r.set(c, w);
                dobj.addRow(r);
            }
        }
    }

    /** A bean of the referenced entity for a reference value; a plain value is taken as the id. */
    private static EntityBeanObject bean(Entity re, Object v) {
        if (v instanceof EntityBeanObject) {
            return (EntityBeanObject) v;
        }
        EntityBeanObject b = EntityBeanObject.getNewBeanObject(re);
        if (v instanceof JSONObject) {
            for (String k : ((JSONObject) v).keySet()) {
                b.put(k, ((JSONObject) v).opt(k));
            }
        } else {
            b.put("id", v);
        }
        return b;
    }

    /** A new row of a secondary table; on edit it is keyed by the record id (same column name as the main key). */
    private static Row newRow(DataObject dobj, Entity entity, String table, Long id) throws Exception {
        Row r = new Row(table);
        if (id != null) {
            r.set(EntityFields.getIdentifierField(entity).getColumnName(), id);
        }
        dobj.addRow(r);
        return r;
    }

    /**
     * Runs the query and turns each row into a bean, the values placed by column alias: "field",
     * "holder.field" (UDF holder or group), "ref#sub..." (a path into the referenced entity). With
     * aggregate columns (aliases "field:fun") each row is keyed by the aliases themselves. Reference
     * objects holding only an id get the referenced entity's partial fields, except for the
     * partial-data queries themselves (no list info and no request).
     */
    public static JSONArray converToJSONArray(SelectQuery query, Entity entity, ListInfo listInfo, APIRequest request) throws Exception {
        List<String> names = new ArrayList<>();
        boolean flat = false;
        for (Column c : query.getSelectColumns()) {
            String a = c.getColumnAlias();
            if (a == null) {
                Field f = EntityFields.getFieldByColumnName(entity, c.getColumnName());
                a = f != null ? f.getName() : c.getColumnName();
            }
            names.add(a);
            flat |= a.indexOf(':') > 0;
        }
        Field idf = EntityFields.getIdentifierField(entity);
        if (!flat && !names.contains(idf.getName())) {
            query.addSelectColumn(Column.getColumn(idf.getTableName(), idf.getColumnName(), idf.getName()));
            names.add(idf.getName());
        }
        Map<Entity, List<EntityBeanObject>> refs = new HashMap<>();
        JSONArray arr = new JSONArray();
        for (Object[] row : DButilities.getInstance().executeAndGetValueFromDB(query, false)) {
            EntityBeanObject b = EntityBeanObject.getNewBeanObject(entity);
            for (int i = 0; i < row.length && i < names.size(); i++) {
                set(b, entity, names.get(i), row[i], flat, refs);
            }
            arr.put(b);
        }
        if (listInfo != null || request != null) {
            fillReferences(refs);
        }
        return arr;
    }

    private static void set(EntityBeanObject b, Entity e, String alias, Object v, boolean flat, Map<Entity, List<EntityBeanObject>> refs) throws Exception {
        int i = alias.indexOf('#');
        Field f = alias.indexOf(':') > 0 ? null : field(e, i < 0 ? alias : alias.substring(0, i));
        if (f == null || (i > 0 && (flat || f.getRefEntity() == null || f.isCollection()))) {
            b.put(alias, v == null ? JSONObject.NULL : v);
        } else if (flat) {
            b.put(alias, value(f, v, null, refs));
        } else if (i < 0) {
            b.put(f, value(f, v, b.opt(f), refs));
        } else {
            Object cur = b.opt(f);
            if (!(cur instanceof EntityBeanObject)) {
                if (v == null) {
                    if (cur == null) {
                        b.put(f, JSONObject.NULL);
                    }
                    return;
                }
                b.put(f, cur = newRef(f.getRefEntity(), refs));
            }
            set((EntityBeanObject) cur, f.getRefEntity(), alias.substring(i + 1), v, false, refs);
        }
    }

    /** The field named "field" or "holder.field" (UDF holder or group), else null. */
    private static Field field(Entity e, String path) {
        String[] p = path.split("\\.", 2);
        Field f = EntityFields.getFieldByName(e, p[0]);
        if (f == null || p.length == 1) {
            return f;
        }
        return f.isUDFFieldHolder() ? UDFValueHandler.getDynamicField(f, p[1]) : f.isGroupHolder() ? EntityFields.getFieldFromGroup(e, f, p[1]) : null;
    }

    /** The output value of a stored value: ids as strings, references as objects of the referenced entity. */
    private static Object value(Field f, Object v, Object cur, Map<Entity, List<EntityBeanObject>> refs) throws Exception {
        if (v == null) {
            return JSONObject.NULL;
        }
        if (f.getRefEntity() != null && !f.isCollection()) {
            EntityBeanObject r = cur instanceof EntityBeanObject ? (EntityBeanObject) cur : newRef(f.getRefEntity(), refs);
            r.put("id", String.valueOf(v));
            return r;
        }
        return f.isIdentifier() ? String.valueOf(v) : v;
    }

    private static EntityBeanObject newRef(Entity re, Map<Entity, List<EntityBeanObject>> refs) {
        EntityBeanObject r = EntityBeanObject.getNewBeanObject(re);
        r.setPartialObject(true);
        refs.computeIfAbsent(re, k -> new ArrayList<>()).add(r);
        return r;
    }

    /** Reference objects that hold only an id get the partial fields of the referenced record. */
    private static void fillReferences(Map<Entity, List<EntityBeanObject>> refs) throws Exception {
        for (Map.Entry<Entity, List<EntityBeanObject>> en : refs.entrySet()) {
            Map<Long, List<EntityBeanObject>> byId = new LinkedHashMap<>();
            for (EntityBeanObject r : en.getValue()) {
                if (r.length() == 1 && r.getId() != null) {
                    byId.computeIfAbsent(r.getId(), k -> new ArrayList<>()).add(r);
                }
            }
            EntityHandler h = en.getKey().getHandlerInstance();
            if (byId.isEmpty() || !(h instanceof PreDefaultEntityHandler)) {
                continue;
            }
            for (Object o : ((PreDefaultEntityHandler) h).getPartialData(byId.keySet().toArray(new Long[0]))) {
                EntityBeanObject p = (EntityBeanObject) o;
                for (EntityBeanObject r : byId.getOrDefault(p.getId(), List.of())) {
                    for (String k : p.keySet()) {
                        r.put(k, p.opt(k));
                    }
                }
            }
        }
    }

    /**
     * The bean of the record held in the DataObject: main and secondary table values, dynamic
     * fields in their UDF holder, references as objects filled with the referenced partial fields,
     * and collections whose rows the DataObject holds.
     */
    public static EntityBeanObject convertToJSON(DataObject dobj, Entity entity, APIRequest request) throws Exception {
        Map<Entity, List<EntityBeanObject>> refs = new HashMap<>();
        EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity);
        for (Field f : EntityFields.getFields(entity)) {
            if (f.isUDFFieldHolder()) {
                for (Field d : UDFValueHandler.getDynamicFields(f).values()) {
                    fromDO(bean, d, dobj, refs);
                }
            } else if (!f.isGroupHolder()) {
                fromDO(bean, f, dobj, refs);
            }
        }
        fillReferences(refs);
        return bean;
    }

    private static void fromDO(EntityBeanObject bean, Field f, DataObject dobj, Map<Entity, List<EntityBeanObject>> refs) throws Exception {
        String t = f.getTableName();
        if (f.isCollection()) {
            Entity re = f.getRefEntity();
            if (f.isStandaloneCRUD() || re == null || t == null || !dobj.containsTable(t)) {
                return;
            }
            // Kept in the referenced entity's own table, the element id is that table's key.
            Field rid = EntityFields.getIdentifierField(re);
            String c = t.equals(rid.getTableName()) ? rid.getColumnName() : f.getColumnName();
            JSONArray a = new JSONArray();
            for (Iterator<Row> it = dobj.getRows(t); it.hasNext();) {
                EntityBeanObject r = newRef(re, refs);
                a.put(r.put("id", String.valueOf(it.next().get(c))));
            }
            bean.put(f, a);
        } else if (!f.isDummyColumn() && t != null) {
            bean.put(f, value(f, dobj.containsTable(t) ? dobj.getFirstValue(t, f.getColumnName()) : null, null, refs));
        }
    }

    /**
     * For a parent field kept in a mapping table, adds the row linking the parent id and the child
     * id (null on add: the persistence layer fills in the generated id). Nothing for relations
     * kept in the child's own table.
     */
    public static void addMappingRowInMappingTable(NavigationInfo nav, Entity entity, DataObject dobj, Object value) throws Exception {
        Field rf = nav.getRefField();
        String t = rf.getTableName();
        if (t == null || t.equals(EntityFields.getIdentifierField(entity).getTableName())) {
            return;
        }
        Row r = new Row(t);
        r.set(((PreDefaultEntityHandler) nav.getParentEntity().getHandlerInstance()).getReferringColumnName(rf), nav.getParentId());
        r.set(rf.getColumnName(), value);
        dobj.addRow(r);
    }
}
