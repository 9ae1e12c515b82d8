package com.calvodex.sdpod.v3api.entity;

import org.json.JSONArray;
import org.json.JSONObject;

/** A field of a UDF holder, read from the holder's "dynamic_fields" array. */
public class DynamicField extends Field {

    private final Field holder;

    DynamicField(Field holder, JSONObject meta) {
        super(holder.entity, meta);
        this.holder = holder;
    }

    public Field getUdfHolder() {
        return holder;
    }

    /** Pick-list values as objects ({"name": ...}), or null. */
    public JSONArray getAllowedValues() {
        return meta.optJSONArray("allowed_values");
    }

    public Long getId() {
        return meta.has("id") ? meta.getLong("id") : null;
    }

    public String getMetaIdColumn() {
        return text("meta_id_column");
    }

    public boolean isAscending() {
        return flag("ascending");
    }

    @Override
    public boolean isDynamicField() {
        return true;
    }
}
