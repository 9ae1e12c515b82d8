package com.calvodex.sdpod.v3api.entity;

public class FieldTypes {

    /** The value converted to the stored type of the field (see FieldType.valueOf). */
    public static Object valueOf(Field field, Object value) {
        return field.getFieldType().valueOf(field, value);
    }
}
