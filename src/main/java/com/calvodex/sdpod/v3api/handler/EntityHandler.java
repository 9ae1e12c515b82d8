/*
 * Declares the operations an entity handler offers on top of serving one API call: adding, editing
 * and deleting records, reading one record or a page of them, custom operations, checking which
 * values a referring field may take and turning them into ids, and adding mapping rows for a
 * sub-entity.
 */
package com.calvodex.sdpod.v3api.handler;

import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/** The handler of one entity (Entity.getHandlerInstance()). */
public interface EntityHandler extends APIHandler {
    /**
     * Returns nothing, unlike delete, so any outcome has to travel through the request.
     */
    public void add(APIRequest request);
    public void edit(APIRequest request);
    public APIResult delete(APIRequest request);
    /**
     * The id is passed on its own, separate from the request.
     */
    public APIResult getEntity(Long id, APIRequest request);
    public ListResponse getList(ListInfo listInfo, APIRequest request) throws Exception;
    public APIResult handleOperation(APIRequest request) throws Exception;
    public AllowedValues getAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, Long currentValueInDB, ListInfo listInfo) throws SDPAPIException;
    /**
     * Single-value form: one JSON value in, one id out. The plural form below takes an array and
     * the stored ids as a list, and returns a JSON array.
     */
    public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject value, Long currentValueInDB) throws Exception;
    public JSONArray checkAllowedValuesAndGetIDs(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray values, ArrayList<Long> currentValuesInDB) throws Exception;
    /**
     * The navigation info identifies the parent record that the mapping rows tie the sub-entity
     * value to.
     */
    public void addMappingRowsForSubEntity(NavigationInfo navigationInfo, Entity entity, DataObject dataObject, Object value, EntityOperation operation) throws Exception;
}
