package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

/** Base of the handlers of settings entities (Entity.EntityType.SETTINGS). */
public abstract class SettingsAPIHandler implements EntityHandler {

    protected final Entity entity;

    protected SettingsAPIHandler(Entity entity) {
        this.entity = entity;
    }

    /** Callers ignore the result, so a refusal is thrown (7001) when the entity's licence is not enabled. */
    public boolean isApiAllowedForCurrentLicense(APIRequest request) throws SDPAPIException {
        String license = entity.getLicenseToCheck();
        if (license != null && !ApiInterfaceUtil.getApiInterfaceImpl().isModuleEnabled(license)) {
            throw new SDPAPIException(7001);
        }
        return true;
    }
}
