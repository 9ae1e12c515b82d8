package com.calvodex.sdpod.v3api.utils;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

public class EntityBeanUtil {
    /**
     * The fields of the new bean whose values differ from the old bean's, keyed by field name;
     * keys absent from the new bean are not compared. UDF-holder and group objects are compared
     * member by member and keyed "holder.member". Reference objects that both carry an id are
     * compared by id, other objects by the keys of the new one.
     */
    public static Map<String, FieldDiff> getDiff(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        Map<String, FieldDiff> diff = new LinkedHashMap<>();
        String name = newBean.getEntityOrRelationName();
        Entity entity = name == null ? null : Entity.getByName(name);
        for (String k : newBean.keySet()) {
            Field f = entity == null ? null : EntityFields.getFieldByName(entity, k);
            if (entity != null && f == null) {
                continue;
            }
            Object o = oldBean == null ? null : oldBean.opt(k), n = newBean.opt(k);
            if (f != null && (f.isUDFFieldHolder() || f.isGroupHolder()) && n instanceof JSONObject) {
                JSONObject oh = o instanceof JSONObject ? (JSONObject) o : new JSONObject(), nh = (JSONObject) n;
                for (String s : nh.keySet()) {
                    if (differs(oh.opt(s), nh.opt(s))) {
                        diff.put(k + "." + s, new FieldDiff(s, k, oh.opt(s), nh.opt(s)));
                    }
                }
            } else if (differs(o, n)) {
                diff.put(k, new FieldDiff(k, o, n));
            }
        }
        return diff;
    }

    private static boolean differs(Object o, Object n) {
        if (o instanceof JSONObject && n instanceof JSONObject) {
            JSONObject oo = (JSONObject) o, no = (JSONObject) n;
            if (oo.has("id") && no.has("id")) {
                return differs(oo.opt("id"), no.opt("id"));
            }
            for (String k : no.keySet()) {
                if (differs(oo.opt(k), no.opt(k))) {
                    return true;
                }
            }
            return false;
        }
        if (o instanceof JSONArray && n instanceof JSONArray) {
            return !values((JSONArray) o).equals(values((JSONArray) n));
        }
        return !Objects.equals(text(o), text(n));
    }

    private static Set<String> values(JSONArray a) {
        Set<String> s = new HashSet<>();
        for (Object v : a) {
            s.add(text(v));
        }
        return s;
    }

    /** Null for null and JSON null, an object's id when it has one, else the text form. */
    private static String text(Object v) {
        if (v == null || v == JSONObject.NULL) {
            return null;
        }
        return v instanceof JSONObject && ((JSONObject) v).has("id") ? text(((JSONObject) v).opt("id")) : v.toString();
    }

    /** A bean of the entity holding the id, that reads the stored record's values when they are asked for. */
    public static EntityBeanObject getTempObject(Entity entity, Long id) {
        EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity);
        bean.setId(id);
        bean.setTemporary(true);
        return bean;
    }

    /** Ids are generated on add, so an id in the input is dropped. */
    public static void snipIdForAdd(EntityBeanObject bean) {
        bean.remove("id");
    }
}
