/*
 * Walks the entity's fields against the incoming JSON and recurses into UDF holder objects with
 * their dynamic fields. It stops at the first failing field by throwing.
 */
package com.calvodex.sdpod.v3api.interfaces;

import java.util.Collection;
import org.json.JSONObject;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;

/**
 * Rejects a mandatory field left empty (4012) and a value its field type cannot take (4001). On
 * edit only the values that differ from the stored record are checked.
 */
public class EntityValidatorImpl implements EntityValidator {

    private final Entity entity;

    public EntityValidatorImpl(Entity entity) {
        this.entity = entity;
    }

    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        validate(EntityFields.getFields(entity), oldBean, newBean);
    }

    private static void validate(Collection<Field> fields, JSONObject oldJson, JSONObject newJson) throws Exception {
        for (Field field : fields) {
            String name = field.getName();
            Object value = newJson.opt(name);
            Object oldValue = oldJson == null ? null : oldJson.opt(name);
            if (field.isUDFFieldHolder()) {
                if (value instanceof JSONObject) {
                    // The stored object is used only when it is a JSON object. Otherwise old is
                    // null, so every dynamic field in the input is checked as on add.
                    validate(UDFValueHandler.getDynamicFields(field).values(), oldValue instanceof JSONObject ? (JSONObject) oldValue : null, (JSONObject) value);
                }
                continue;
            }
            // On edit, a field absent from the input is skipped, as is a field whose text equals
            // the stored text. For example, stored 5 and input "5" both read "5", so no check
            // runs. On add nothing is skipped, so a missing mandatory field fails with 4012.
            if (oldJson != null && (!newJson.has(name) || String.valueOf(oldValue).equals(String.valueOf(value)))) {
                continue;
            }
            // Null, JSON null and the empty string all count as empty.
            if (value == null || JSONObject.NULL.equals(value) || "".equals(value)) {
                if (field.isMandatory()) {
                    throw new SDPAPIException(4012, name);
                }
            } else if (field.getRefEntity() == null && !field.isGroupHolder() && !field.isCollection()) {
                try {
                    // The converted value is thrown away; only whether valueOf throws matters.
                    field.getFieldType().valueOf(field, value);
                } catch (Exception e) {
                    // Any conversion failure, whatever its cause, becomes 4001 naming the field.
                    throw new SDPAPIException(4001, name);
                }
            }
        }
    }
}
