/*
 * Builds one page of list output. The rows become the response data, the messages are added, and a
 * list_info object with row_count, start_index and has_more_rows is attached as additional data.
 */
package com.calvodex.sdpod.v3api;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.message.EntityMessages;

/** A page of rows: {"name": [...], "list_info": {"row_count", "start_index", "has_more_rows"[, "total_count"]}}. */
public class ListResponse extends EntityOrRelationshipResponse {

    private final JSONObject listInfo;

    public ListResponse(String name, JSONArray rows, ListInfo input, EntityMessages messages, int rowCount, boolean hasMoreRows) {
        super(name);
        data = rows;
        addMessages(messages);
        // row_count comes from the rowCount argument, not from input.getRowCount(); only
        // start_index is read from the request.
        listInfo = new JSONObject().put("row_count", rowCount).put("start_index", input.getStartIndex()).put("has_more_rows", hasMoreRows);
        addAdditionalData("list_info", listInfo);
    }

    public void setTotalCount(long totalCount) {
        // Adds the key to the same object that was built in the constructor.
        listInfo.put("total_count", totalCount);
    }
}
