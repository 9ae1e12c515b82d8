package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/** A record operation queued on the request; bean is the record written (for a delete, the deleted one). */
public class QEvent {
    public final Entity entity;
    public final EntityOperation operation;
    public final NavigationInfo navigationInfo;
    public final EntityBeanObject bean;
    public final EntityBeanObject oldBean;

    public QEvent(Entity entity, EntityOperation operation, NavigationInfo navigationInfo, EntityBeanObject bean, EntityBeanObject oldBean) {
        this.entity = entity;
        this.operation = operation;
        this.navigationInfo = navigationInfo;
        this.bean = bean;
        this.oldBean = oldBean;
    }
}
