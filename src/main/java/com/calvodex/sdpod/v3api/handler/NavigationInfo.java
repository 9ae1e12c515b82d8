package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;

/** The way to a child: from the parent record (entity, id) through the referring field, chained onto the grandparent's way. */
public class NavigationInfo {

    private final Entity parentEntity;
    private final Long parentId;
    private final Field refField;
    private final NavigationInfo grandParentInfo;
    private EntityBeanObject parentBean;

    public NavigationInfo(Entity parentEntity, Long parentId, Field refField, NavigationInfo grandParentInfo) {
        this.parentEntity = parentEntity;
        this.parentId = parentId;
        this.refField = refField;
        this.grandParentInfo = grandParentInfo;
    }

    public Field getRefField() {
        return refField;
    }

    public Entity getParentEntity() {
        return parentEntity;
    }

    public Long getParentId() {
        return parentId;
    }

    public NavigationInfo getGrandParentInfo() {
        return grandParentInfo;
    }

    /** The parent record; read through the parent's handler on first use when only its id is known. */
    public EntityBeanObject getParentBean() throws Exception {
        if (parentBean == null && parentId != null) {
            parentBean = ((PreDefaultEntityHandler) parentEntity.getHandlerInstance()).get(parentId);
        }
        return parentBean;
    }

    public void setParentBean(EntityBeanObject parentBean) {
        this.parentBean = parentBean;
    }

    @Override
    public Object clone() {
        NavigationInfo copy = new NavigationInfo(parentEntity, parentId, refField, grandParentInfo);
        copy.parentBean = parentBean;
        return copy;
    }
}
