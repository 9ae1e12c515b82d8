package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/** The handler of every entity whose metadata names no other handler class. */
public class DefaultEntityHandler extends PreDefaultEntityHandler {

    public DefaultEntityHandler(Entity entity) {
        super(entity);
    }
}
