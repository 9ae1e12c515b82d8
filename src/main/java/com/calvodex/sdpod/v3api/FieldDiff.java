package com.calvodex.sdpod.v3api;

/**
 * One changed field: its name (or column name), the UDF holder or group it belongs to (null for
 * a top-level field), and the previous and current values.
 */
public class FieldDiff {
    private final String fieldOrColName, udfHolder;
    private final Object oldValue, newValue;

    public FieldDiff(String fieldOrColName, Object oldValue, Object newValue) {
        this(fieldOrColName, null, oldValue, newValue);
    }

    public FieldDiff(String fieldOrColName, String udfHolder, Object oldValue, Object newValue) {
        this.fieldOrColName = fieldOrColName;
        this.udfHolder = udfHolder;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getFieldOrColName() {
        return fieldOrColName;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public String getUDFHolder() {
        return udfHolder;
    }
}
