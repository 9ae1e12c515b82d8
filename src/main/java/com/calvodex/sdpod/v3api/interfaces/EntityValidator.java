package com.calvodex.sdpod.v3api.interfaces;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

public interface EntityValidator {
    /** oldBean is null on add; on edit newBean is the stored record overlaid with the input. */
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception;
}
