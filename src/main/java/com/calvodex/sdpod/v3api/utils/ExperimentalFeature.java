package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.entity.Entity;

/** Experimental features, off unless the setting experimental.<name in lower case> is "true". */
public enum ExperimentalFeature {
    PRIMITIVE_COLLECTION_SEARCH;

    public boolean isEnabledForEntity(Entity entity) {
        return Boolean.parseBoolean(System.getProperty("experimental." + name().toLowerCase()));
    }
}
