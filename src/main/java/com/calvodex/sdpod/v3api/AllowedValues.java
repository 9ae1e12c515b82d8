package com.calvodex.sdpod.v3api;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** The allowed values of a field: {"field": [rows], "list_info": {"row_count", "start_index"}} as the page asked. */
public class AllowedValues extends EntityOrRelationshipResponse {

    public AllowedValues(String fieldName, ListInfo listInfo) {
        super(fieldName);
        data = new JSONArray();
        addAdditionalData("list_info", new JSONObject().put("row_count", listInfo.getRowCount()).put("start_index", listInfo.getStartIndex()));
    }

    public void add(Map<String, Object> row) {
        ((JSONArray) data).put(new JSONObject(row));
    }
}
