package com.calvodex.sdpod.v3api.entity;

import java.math.BigDecimal;
import org.json.JSONArray;
import org.json.JSONObject;

/** The type of a field; a field's "type" key is the lower-case constant name. */
public enum FieldType {
    ATTACHMENT, BOOLEAN, COST, DATE, DATETIME, DOUBLE, EMAIL, FLOAT, HTML, I18N_STRING, INT, IP_ADDRESS, LONG, MEMORY, MULTI_SELECT, REFERED_FIELD, SEQUENCE_NUMBER, STRING, UNKNOWN;

    /**
     * Converts an input value (JSON value or text) to the Java type stored for the field: Long for
     * long, date, time, memory and reference ids ({"id": ..} or the id itself), Integer, Double,
     * Float, Boolean, and String for text types. An object of another type gives its "value".
     * Throws when the value does not fit the type; JSON null gives null.
     */
    public Object valueOf(Field field, Object value) {
        if (value instanceof JSONObject) {
            value = ((JSONObject) value).opt(this == REFERED_FIELD ? "id" : "value");
        }
        if (value == null || JSONObject.NULL.equals(value)) {
            return null;
        }
        String text = value.toString().trim();
        switch (this) {
            case LONG: case SEQUENCE_NUMBER: case DATE: case DATETIME: case MEMORY: case REFERED_FIELD:
                return new BigDecimal(text).longValueExact();
            case INT:
                return new BigDecimal(text).intValueExact();
            case DOUBLE: case COST:
                return Double.valueOf(text);
            case FLOAT:
                return Float.valueOf(text);
            case BOOLEAN:
                if (value instanceof Boolean || text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
                    return Boolean.valueOf(text);
                }
                throw new IllegalArgumentException("Not a boolean: " + value);
            case STRING: case HTML: case EMAIL: case I18N_STRING: case IP_ADDRESS:
                if (value instanceof JSONObject || value instanceof JSONArray) {
                    throw new IllegalArgumentException("Not a text: " + value);
                }
                return value.toString();
            default:
                return value;
        }
    }

    /** A multi-select value (a JSON array, or its text) as its elements joined with commas; others unchanged. */
    public Object getValueToDisplay(Object value, Field field) {
        if (this != MULTI_SELECT || value == null) {
            return value;
        }
        JSONArray arr = value instanceof JSONArray ? (JSONArray) value : new JSONArray(value.toString());
        StringBuilder sb = new StringBuilder();
        for (Object element : arr) {
            sb.append(sb.length() > 0 ? "," : "").append(element);
        }
        return sb.toString();
    }

    /** The stored value as the text kept in history diffs; null stays null. */
    public Object getTextFormattedValueForHistoryOrMail(Object value, Field field) {
        return value == null ? null : getValueToDisplay(value, field).toString();
    }
}
