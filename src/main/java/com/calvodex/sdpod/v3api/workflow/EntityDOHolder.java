package com.calvodex.sdpod.v3api.workflow;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.rule.VariableHolder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Resolves rule variables against a bean. The path "name", "category.name" or
 * "udf_fields.udf_char1" is read key by key (a leading "old"/"new" and the entity's name are
 * skipped); through an array every element is read, giving an array. Without a bean every
 * variable is null.
 */
public class EntityDOHolder implements VariableHolder {
    private final Entity entity;
    private final EntityBeanObject bean;

    /** The DataObject is always null in the callers and is not read. */
    public EntityDOHolder(Entity entity, DataObject dataObject, EntityBeanObject bean) {
        this.entity = entity;
        this.bean = bean;
    }

    @Override
    public BaseType getValue(Variable variable) {
        if (bean == null) {
            return null;
        }
        String[] path = variable.getName().split("\\.");
        int pos = path.length > 1 && (path[0].equals("old") || path[0].equals("new")) ? 1 : 0;
        pos += path.length > pos + 1 && path[pos].equals(entity.getName()) ? 1 : 0;
        Object value = bean;
        for (; pos < path.length && value != null; pos++) {
            value = get(value, path[pos]);
        }
        return new BaseType(value);
    }

    private static Object get(Object value, String key) {
        if (value instanceof JSONArray) {
            JSONArray result = new JSONArray();
            for (Object element : (JSONArray) value) {
                result.put(get(element, key));
            }
            return result;
        }
        return value instanceof JSONObject ? ((JSONObject) value).opt(key) : null;
    }
}
