package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.entity.Field;

/** Turns stored values into the values shown; by default they are shown as stored. */
public interface EntityTransformer {

    /** The third argument is always null in the callers. */
    default Object getTransformedValue(Field field, Object value, Object context) throws Exception {
        return value;
    }

    default Object getTransformedValueForMail(Field field, Object value) throws Exception {
        return value;
    }
}
