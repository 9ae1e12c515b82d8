package com.calvodex.sdpod.v3api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;

/**
 * The answer to a request: the data under its name, one EntityMessages per record, and the extras
 * (links, meta_info, permissions, allowed_values, additional data) written next to the data.
 * A bulk response collects one data item per successful record and writes one response_status
 * per record.
 */
public class EntityOrRelationshipResponse {

    protected final String name;
    private final boolean bulk;
    /** A JSONObject, or a JSONArray for bulk responses, lists and allowed values. */
    protected Object data;
    private final List<EntityMessages> messages = new ArrayList<>();
    private final JSONObject extras = new JSONObject();
    private String eTag;
    private String locationHeader;

    public EntityOrRelationshipResponse(String name) {
        this(name, false);
    }

    public EntityOrRelationshipResponse(String name, boolean bulk) {
        this.name = name;
        this.bulk = bulk;
    }

    public void addAdditionalData(String key, Object value) {
        extras.put(key, value);
    }

    /** allowed_values.name (or allowed_values.group.name) holds the rows of the allowed values. */
    public void addAllowedValues(String fieldName, AllowedValues allowedValues, String group) {
        JSONObject target = child(extras, "allowed_values");
        if (group != null) {
            target = child(target, group);
        }
        target.put(fieldName, allowedValues.data);
    }

    public void addAllowedValues(String key, JSONObject value) {
        child(extras, "allowed_values").put(key, value);
    }

    public void addListInfoForAllowedValues(String fieldName, ListInfo listInfo) {
        child(extras, "allowed_values_list_info").put(fieldName,
                new JSONObject().put("row_count", listInfo.getRowCount()).put("start_index", listInfo.getStartIndex()));
    }

    private static JSONObject child(JSONObject parent, String key) {
        JSONObject obj = parent.optJSONObject(key);
        if (obj == null) {
            parent.put(key, obj = new JSONObject());
        }
        return obj;
    }

    public void addMessages(EntityMessages entityMessages) {
        messages.add(entityMessages);
    }

    public void addMessages(List<EntityMessages> entityMessages) {
        messages.addAll(entityMessages);
    }

    public Object getData() {
        return data;
    }

    /** A bulk response fails only when every record failed; any other fails when a record failed. */
    public MessageType getFinalStatus() {
        long failed = messages.stream().filter(m -> m.getFinalStatus() == MessageType.FAILED).count();
        return failed > 0 && (!bulk || failed == messages.size()) ? MessageType.FAILED : MessageType.SUCCESS;
    }

    public JSONObject getLinkAsObject(String linkName, String href, String method) {
        return new JSONObject().put("name", linkName).put("href", href).put("method", method);
    }

    public List<EntityMessages> getMessages() {
        return messages;
    }

    /**
     * {"name": data, extras..., "response_status": status}; a bulk response has an array of
     * statuses, any other one status holding the messages of all its records. The count of
     * "_total_count" writes its data's keys themselves ({"requests": 12}).
     */
    public JSONObject getResultJSON(EntityOperation operation) {
        JSONObject result = new JSONObject();
        for (String key : extras.keySet()) {
            result.put(key, extras.get(key));
        }
        if (data instanceof JSONObject && "_total_count".equals(name)) {
            JSONObject counts = (JSONObject) data;
            for (String key : counts.keySet()) {
                result.put(key, counts.get(key));
            }
        } else if (data != null) {
            result.put(name, data);
        }
        if (bulk) {
            JSONArray statuses = new JSONArray();
            messages.forEach(m -> statuses.put(m.getStatusJSON()));
            result.put("response_status", statuses);
        } else {
            EntityMessages all = new EntityMessages();
            messages.forEach(m -> all.getMessages().addAll(m.getMessages()));
            result.put("response_status", all.getStatusJSON());
        }
        return result;
    }

    public void removeInternalFields(Entity entity) throws Exception {
        if (data instanceof JSONObject) {
            for (Field field : EntityFields.getFields(entity)) {
                if (field.isInternal()) {
                    ((JSONObject) data).remove(field.getName());
                }
            }
        }
    }

    /** Sets the data; a bulk response appends it to its items. */
    public void setData(JSONObject obj) {
        if (bulk) {
            if (!(data instanceof JSONArray)) {
                data = new JSONArray();
            }
            ((JSONArray) data).put(obj);
        } else {
            data = obj;
        }
    }

    public void setData(JSONObject[] objs) {
        data = new JSONArray(Arrays.asList(objs));
    }

    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    public String getETag() {
        return eTag;
    }

    public void setLinks(JSONArray links) {
        extras.put("links", links);
    }

    public void setLocationHeader(String locationHeader) {
        this.locationHeader = locationHeader;
    }

    public String getLocationHeader() {
        return locationHeader;
    }

    public void setMetaInfo(JSONObject metaInfo) {
        extras.put("meta_info", metaInfo);
    }

    public void setPermissions(Object permissions) {
        extras.put("permissions", permissions);
    }
}
