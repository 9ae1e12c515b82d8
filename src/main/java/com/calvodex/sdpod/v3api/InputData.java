/*
 * Parses a request's input JSON into the beans, ids, list info and flags that handlers read. From
 * the whole input it takes the single record under the entity name, an array under the plural name
 * and an "ids" array, and marks the input bulk when either array is present; a record-only input
 * becomes the bean directly. Each record is copied key by key into a new bean of the entity.
 * currentEntityID starts as the path id and currentBean as null, and callers move both while
 * processing records one at a time.
 */
package com.calvodex.sdpod.v3api;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The input of a request. From the whole input JSON: the record under the entity's name
 * ({"request": {...}}), the records under its plural name or "ids" (bulk), "list_info" and the
 * flags; or, for requests the program makes, the record itself.
 */
public class InputData {

    public ListInfo listInfoObj;
    /**
     * Package-private, so APIRequest.init reads the entity and the bulk flag directly.
     */
    final Entity entity;
    boolean bulk;
    private JSONObject input;
    private Long entityId;
    private Long currentEntityID;
    private EntityBeanObject bean;
    private EntityBeanObject currentBean;
    private EntityBeanObject[] beans;
    private Long[] ids;

    /** input is the whole input JSON, or the record itself when it is an EntityBeanObject. */
    public InputData(JSONObject input, Entity entity, Long entityId) throws Exception {
        // An EntityBeanObject is taken as the record itself; any other JSONObject is taken as the
        // whole input.
        this(input, entity, entityId, input instanceof EntityBeanObject);
    }

    /** @param isRecord true: input is the record itself, not the whole input JSON */
    public InputData(JSONObject input, Entity entity, Long entityId, boolean isRecord) throws Exception {
        this.entity = entity;
        this.entityId = entityId;
        currentEntityID = entityId;
        if (isRecord) {
            // In this case input stays null, so every flag, include and context reads as absent
            // and bulk stays false.
            bean = input instanceof EntityBeanObject ? (EntityBeanObject) input : toBean(input);
            return;
        }
        this.input = input;
        // A null input leaves the bean, beans, ids and list info all null.
        if (input == null) {
            return;
        }
        bean = toBean(input.optJSONObject(entity.getName()));
        JSONArray records = input.optJSONArray(entity.getPluralName());
        if (records != null) {
            beans = new EntityBeanObject[records.length()];
            for (int i = 0; i < beans.length; i++) {
                beans[i] = toBean(records.optJSONObject(i));
            }
        }
        JSONArray idArr = input.optJSONArray("ids");
        if (idArr != null) {
            ids = new Long[idArr.length()];
            for (int i = 0; i < ids.length; i++) {
                // optLong gives 0 for an element that is not a number, so [5, "x"] yields the ids
                // 5 and 0.
                ids[i] = idArr.optLong(i);
            }
        }
        // Either array makes the input bulk, even when it is empty, and APIRequest then names its
        // response with the plural.
        bulk = records != null || idArr != null;
        JSONObject listInfo = input.optJSONObject("list_info");
        if (listInfo != null) {
            listInfoObj = new ListInfo(null, listInfo);
        }
    }

    /**
     * Used for program-built list calls: input is null, bulk is false, and the ids and beans stay
     * null.
     */
    public InputData(Entity entity, ListInfo listInfo) {
        this.entity = entity;
        listInfoObj = listInfo;
    }

    private EntityBeanObject toBean(JSONObject obj) throws Exception {
        if (obj == null) {
            return null;
        }
        EntityBeanObject newBean = EntityBeanObject.getNewBeanObject(entity);
        for (String key : obj.keySet()) {
            newBean.put(key, obj.get(key));
        }
        return newBean;
    }

    private boolean flag(String key) {
        // optBoolean accepts true or the string "true"; an absent key or any other value reads as
        // false.
        return input != null && input.optBoolean(key);
    }

    public ListInfo getListInfo() {
        return listInfoObj;
    }

    public JSONObject getInputJSON() {
        return input;
    }

    public String getContextParam() {
        return input == null ? null : input.optString("context", null);
    }

    public Long getEntityId() {
        return entityId;
    }

    public Long[] getEntityIDs() {
        return ids;
    }

    public Long getCurrentEntityID() {
        return currentEntityID;
    }

    public void setCurrentEntityID(Long id) {
        currentEntityID = id;
    }

    public EntityBeanObject getCurrentBeanObject() {
        return currentBean;
    }

    public void setCurrentBeanObject(EntityBeanObject bean) {
        currentBean = bean;
    }

    public EntityBeanObject getBeanObjectInInput() {
        return bean;
    }

    public EntityBeanObject[] getBeanObjectArrayInInput() {
        return beans;
    }

    public List<String> getInclude() {
        return input == null ? null : ListInfo.strings(input.opt("include"));
    }

    public boolean isAllowedValuesNeeded() {
        return flag("allowed_values");
    }

    public boolean isAddRecentItemEnabled() {
        return flag("add_recent_item");
    }

    public boolean isPermissionsNeeded() {
        return flag("permissions");
    }

    public boolean isMetaInfoNeeded() {
        return flag("meta_info");
    }

    public boolean isHateoasNeeded() {
        return flag("links");
    }

    public boolean isIncludeInactiveValueEnabled() {
        return flag("include_inactive");
    }
}
