package com.calvodex.sdpod.v3api.entity;

/** Entity metadata that lives outside the entity's fields. */
public class EntityMetaDataHolder {

    /** The dynamic table relation of the entity ("entity_table_relation"); null when its tables are fixed. */
    public static Object getEntityTableRelation(Entity entity) {
        return entity.meta.opt("entity_table_relation");
    }
}
