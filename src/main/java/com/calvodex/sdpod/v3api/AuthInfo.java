/*
 * Carries what an authorization check reads about one operation: the operation first requested,
 * the parent to check and the field that reaches it, the record's previous bean, and flags for
 * child, list and link checks. Every constructor chains to the two-argument one, so
 * originalEntityOperation is always recorded.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/** What an authorization check is about. The parent chain is checked unless checkParent is cleared. */
public class AuthInfo {
    public NavigationInfo parentInfo;
    public Field referringField;
    public EntityBeanObject oldBean;
    public boolean childOperation;
    public boolean checkParent = true;
    public boolean isGetList;
    public String operationName;
    public EntityOperation originalEntityOperation;
    public EntityOperation parentOpertionToCheck;
    /**
     * Set only by the three-argument constructor and read through isFromLinks.
     */
    private boolean fromLinks;

    public AuthInfo(Entity entity, EntityOperation operation) {
        originalEntityOperation = operation;
    }

    public AuthInfo(Entity entity, EntityOperation operation, EntityBeanObject oldBean) {
        this(entity, operation);
        this.oldBean = oldBean;
    }

    public AuthInfo(Entity entity, EntityOperation operation, boolean fromLinks) {
        this(entity, operation);
        this.fromLinks = fromLinks;
    }

    public boolean isFromLinks() {
        return fromLinks;
    }
}
