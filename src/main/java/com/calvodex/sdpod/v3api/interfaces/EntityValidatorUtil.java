/*
 * Gives each caller a new validator bound to the given entity; nothing is cached.
 */
package com.calvodex.sdpod.v3api.interfaces;

import com.calvodex.sdpod.v3api.entity.Entity;

public class EntityValidatorUtil {
    public static EntityValidator getEntityValidatorInstance(Entity entity) {
        return new EntityValidatorImpl(entity);
    }
}
