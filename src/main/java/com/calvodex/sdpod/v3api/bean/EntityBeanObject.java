package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;

/**
 * One record of an entity as JSON, keyed by field name. Ids are kept as strings, reference fields
 * hold an object of the referenced entity, and dynamic or grouped fields live in the object of
 * their UDF holder or group.
 */
public class EntityBeanObject extends JSONObject {
    private final Entity entity;
    private boolean readOnly, partial, fillHtmlFields = true, trackKeys, temporary;

    private EntityBeanObject(Entity entity) {
        this.entity = entity;
    }

    public static EntityBeanObject getNewBeanObject(Entity entity) {
        return new EntityBeanObject(entity);
    }

    /** The "id" value as a number, whether it is stored as a string or a number; null if absent. */
    public Long getId() {
        Object id = opt("id");
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        try {
            return id == null || id == NULL ? null : Long.valueOf(id.toString().trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    public void setId(Long id) {
        put("id", id == null ? null : String.valueOf(id));
    }

    public String getEntityOrRelationName() {
        return entity == null ? null : entity.getName();
    }

    /** The value of the single reference field that points at the named entity, as a bean. */
    public Object getParentObject(String entityName) throws Exception {
        if (entity == null) {
            return null;
        }
        for (Field f : EntityFields.getFields(entity)) {
            if (f.getRefEntity() != null && !f.isCollection() && entityName.equals(f.getRefEntity().getName())) {
                Object v = opt(f);
                if (!(v instanceof JSONObject) || v instanceof EntityBeanObject) {
                    return v instanceof JSONObject ? v : null;
                }
                EntityBeanObject b = getNewBeanObject(f.getRefEntity());
                for (String k : ((JSONObject) v).keySet()) {
                    b.put(k, ((JSONObject) v).opt(k));
                }
                return b;
            }
        }
        return null;
    }

    /** A read-only bean refuses every later put or remove. */
    public void markreadonly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /** Copies the other bean's keys over this one's; UDF-holder and group objects are merged key by key. */
    public void merge(EntityBeanObject other) throws Exception {
        for (String k : other.keySet()) {
            Object nv = other.opt(k), ov = opt(k);
            Field f = entity == null ? null : EntityFields.getFieldByName(entity, k);
            if (f != null && (f.isUDFFieldHolder() || f.isGroupHolder()) && ov instanceof JSONObject && nv instanceof JSONObject) {
                JSONObject m = (JSONObject) copy(ov);
                for (String s : ((JSONObject) nv).keySet()) {
                    m.put(s, ((JSONObject) nv).opt(s));
                }
                nv = m;
            }
            put(k, nv);
        }
    }

    public void setFillHtmlFields(boolean fillHtmlFields) {
        this.fillHtmlFields = fillHtmlFields;
    }

    /**
     * A temporary bean holds its id until a value other than the id is asked for; it then reads
     * the stored record once (without HTML fields when they are not to be filled). Values put on
     * it stay as put.
     */
    public void setTemporary(boolean temporary) {
        this.temporary = temporary;
    }

    @Override
    public Object opt(String key) {
        load(key);
        return super.opt(key);
    }

    @Override
    public boolean has(String key) {
        load(key);
        return super.has(key);
    }

    private void load(String key) {
        if (!temporary || "id".equals(key)) {
            return;
        }
        temporary = false;
        try {
            EntityBeanObject stored = ((PreDefaultEntityHandler) entity.getHandlerInstance()).get(getId());
            for (String k : stored.keySet()) {
                Field f = EntityFields.getFieldByName(entity, k);
                if (!super.has(k) && (fillHtmlFields || f == null || !"html".equals(f.getType()))) {
                    super.put(k, stored.opt(k));
                }
            }
        } catch (Exception ex) {
            // A record that cannot be read leaves the bean with the values put on it.
        }
    }

    public void setPartialObject(boolean partial) {
        this.partial = partial;
    }

    public void trackUserGivenJSONKeys(boolean track) {
        this.trackKeys = track;
    }

    /** A deep copy with the same entity and flags; the copy is writable. */
    @Override
    public Object clone() {
        EntityBeanObject c = new EntityBeanObject(entity);
        c.partial = partial;
        c.fillHtmlFields = fillHtmlFields;
        c.trackKeys = trackKeys;
        c.temporary = temporary;
        for (String k : keySet()) {
            c.put(k, copy(opt(k)));
        }
        return c;
    }

    private static Object copy(Object v) {
        if (v instanceof EntityBeanObject) {
            return ((EntityBeanObject) v).clone();
        }
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v, c = new JSONObject();
            for (String k : o.keySet()) {
                c.put(k, copy(o.opt(k)));
            }
            return c;
        }
        if (v instanceof JSONArray) {
            JSONArray c = new JSONArray();
            for (Object o : (JSONArray) v) {
                c.put(copy(o));
            }
            return c;
        }
        return v;
    }

    @Override
    public JSONObject put(String key, Object value) {
        check();
        return super.put(key, value);
    }

    @Override
    public Object remove(String key) {
        check();
        return super.remove(key);
    }

    private void check() {
        if (readOnly) {
            throw new JSONException("The " + getEntityOrRelationName() + " bean is read-only");
        }
    }

    /** The holder (UDF holder or group) the field is kept in, or null for a top-level field. */
    private static String holder(Field f) {
        return f instanceof DynamicField ? ((DynamicField) f).getUdfHolder().getName() : f.getGroup();
    }

    public EntityBeanObject put(Field field, Object value) {
        String h = holder(field);
        if (h == null) {
            put(field.getName(), value);
        } else {
            check();
            JSONObject o = optJSONObject(h);
            if (o == null) {
                put(h, o = new JSONObject());
            }
            o.put(field.getName(), value);
        }
        return this;
    }

    public Object opt(Field field) {
        String h = holder(field);
        JSONObject o = h == null ? this : optJSONObject(h);
        return o == null ? null : o.opt(field.getName());
    }

    public boolean has(Field field) {
        String h = holder(field);
        JSONObject o = h == null ? this : optJSONObject(h);
        return o != null && o.has(field.getName());
    }

    public String optString(Field field) {
        Object v = opt(field);
        return v == null || v == NULL ? "" : v.toString();
    }
}
