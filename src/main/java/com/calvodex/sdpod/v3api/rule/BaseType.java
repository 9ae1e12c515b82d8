package com.calvodex.sdpod.v3api.rule;

import com.calvodex.sdpod.v3api.entity.Field;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A value of a rule. A JSON array becomes a BaseType[] of its elements, JSON null becomes null,
 * and anything else (JSONObject included) is kept as it is.
 */
public class BaseType implements Expression {
    /** Set for predefined date values (two bounds); no predefined values are parsed here. */
    public boolean preDefined;
    private final Object value;

    public BaseType(Object value) {
        if (value instanceof JSONArray) {
            JSONArray a = (JSONArray) value;
            BaseType[] arr = new BaseType[a.length()];
            for (int i = 0; i < arr.length; i++) {
                arr[i] = new BaseType(a.opt(i));
            }
            value = arr;
        }
        this.value = JSONObject.NULL.equals(value) ? null : value;
    }

    public Object getValue() {
        return value;
    }

    /**
     * A single plain value is converted by the field's type, except for the string-match
     * comparators (like, starts with, ends with, contains and their negations), which keep the
     * text. Arrays (BaseType[]) and JSONObjects are returned unconverted.
     */
    public Object getValueByFieldType(Field field, int comparator) throws Exception {
        if (value == null || value instanceof BaseType[] || value instanceof JSONObject
                || comparator == 2 || comparator == 3 || (comparator >= 10 && comparator <= 13)) {
            return value;
        }
        return field.getFieldType().valueOf(field, value);
    }
}
