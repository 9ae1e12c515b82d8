package com.calvodex.sdpod.v3api;

import java.util.Map;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/** Short system-log messages for entity operations. */
public class EntitySysLogger {
    /** For example "request with id 12". */
    public static String getDefaultMessageForLogging(Entity entity, EntityBeanObject bean) {
        return entity.getName() + " with id " + bean.getId();
    }

    /** For example "request with id 12, changed fields: subject, udf_fields.udf_char1". */
    public static String getDefaultMessageForLogging(Entity entity, EntityBeanObject bean, Map<String, FieldDiff> diff) {
        return getDefaultMessageForLogging(entity, bean) + ", changed fields: " + String.join(", ", diff.keySet());
    }
}
