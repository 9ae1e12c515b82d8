/*
 * Declares the services handlers reach through ApiInterfaceUtil, which hands every caller the same
 * ApiInterfaceImpl instance.
 */
package com.calvodex.sdpod.v3api.interfaces;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.TupleProperty;

/** Program services the handlers use: authorization, licence, plan, cache, HTML file store and key service. */
public interface ApiInterface {
    /**
     * Signals a refusal by throwing, not by returning a value.
     */
    public void authorizeOperation(APIRequest request) throws Exception;
    public boolean isModuleEnabled(String module);
    public Object getFromCache(Entity entity, Long id) throws Exception;
    /**
     * The operation tells the implementation whether to store or drop the entry for the entity and
     * id. In ApiInterfaceImpl, DELETE removes the entry and any other operation stores a copy of
     * the bean.
     */
    public void handleCache(Entity entity, EntityBeanObject bean, Long id, EntityOperation operation) throws Exception;
    public void storeHTMLContentInFile(Entity entity, Long id, Field field, EntityBeanObject bean) throws Exception;
    public void deleteHTMLFile(Entity entity, Long id, Field field) throws Exception;
    public String extractTextFromHTML(String html) throws Exception;
    public Object decrypt(String text) throws Exception;
    public Object decrypt(String text, Field field) throws Exception;
    public Object getPlaceHolderReplaceValue(String value, Field field, EntityOperation operation) throws Exception;
    /**
     * Returns the number limit that applies to the given tuple property.
     */
    public long getTupleLimit(TupleProperty tupleProperty) throws Exception;
}
