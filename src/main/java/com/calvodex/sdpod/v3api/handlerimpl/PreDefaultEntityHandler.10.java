package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.EntitySysLogger;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.etag.ETagStore;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.listener.EntityListenerUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PreDefaultEntityHandler extends AbstractEntityHandler {

    protected static final Logger LOGGER = Logger.getLogger(PreDefaultEntityHandler.class.getName());

    // Walks the dotted path through the JSON object and returns the value found at its end
    protected Object traverse(String path[], int pos, Field field, JSONObject obj) {
        Object toRet = null;
        if (path.length > pos) {
            toRet = obj.opt(path[pos++]);
            if (toRet != null) {
                if (toRet instanceof JSONArray) {
                    JSONArray tempArr = (JSONArray) toRet;
                    if (path.length > pos) {
                        JSONArray retArr = new JSONArray();
                        for (Object tempObj : tempArr) {
                            retArr.put(traverse(path, pos, field, (JSONObject) tempObj));
                        }
                        return retArr.length() > 0 ? retArr.toString() : null;
                    }
                    return tempArr.length() > 0 ? tempArr.toString() : null;
                } else if (path.length > pos && toRet instanceof JSONObject) {
                    toRet = traverse(path, pos, field, (JSONObject) toRet);
                }
            }
        }
        return toRet;
    }

    /**
     * Default has no link; subclasses override it to supply one.
     */
    protected String generateLink(Long id, String fieldName, EntityBeanObject entityObj) {
        return "";
    }

    /**
     * Returns Encoded value of a field from Entity Object
     *
     * @param colName Field name
     * @param entityObj Entity Object
     * @param encode Should Encode HTML tags
     * @return Field value
     **/
    protected String getValueToReplace(String colName, EntityBeanObject entityObj, boolean encode) throws Exception {
        // A leading segment equal to this entity's name is skipped, so "request.subject" on an
        // entity named "request" starts the walk at "subject"; the field lookup below still uses
        // the full dotted name.
        String cols[] = colName.split("\\.");
        int pos = 0;
        if (cols[0].equals(this.entity.getName())) {
            pos++;
        }
        Field field = EntityFields.getFieldByAbsoluteName(this.entity, colName);
        Object value = traverse(cols, pos, field, entityObj);
        // Both a missing value and JSONObject.NULL come back as an empty string, never as the text
        // "null".
        if (value != null && value != JSONObject.NULL) {
            if(field != null) {
                value = entity.getTransformer().getTransformedValueForMail(field, value);
            }
            // A transformed value that is still a JSONObject is reduced to its "name" member.
            if (value instanceof JSONObject) {
                value = ((JSONObject) value).optString("name");
            }
            // HTML fields are never entity-encoded here, since they already hold markup. Without
            // encoding, their markup is reduced to plain text instead.
            if (encode) {
                if (field == null || ! "html".equals(field.getType())) {
                    value = APIFrameworkUtil.encodeHTML(value);
                }
            } else if (field != null && "html".equals(field.getType())) {
                value = ApiInterfaceUtil.getApiInterfaceImpl().extractTextFromHTML(String.valueOf(value));
            }
        } else {
            value = "";
        }
        return String.valueOf(value);
    }
    
	protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation) {
        // Logs without a field diff, so the default message is used.
        populateSystemLog(resultJSON, operation, null);
    }
	
	protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
		
		
	}

    /**
     * Returns null when there is no result bean. The message is replaced with a deleted/active
     * notice only when the inactive field is the one and only field that changed.
     */
    protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
        if(resultJSON == null){
            return null;
        }
        HashMap<String , String> sysLogInfo = new HashMap<>();
        sysLogInfo.put("module",entity.getSysLogModule());
        sysLogInfo.put("sub_module",entity.getName());

        if(fieldDiff == null) {
            sysLogInfo.put("message", EntitySysLogger.getDefaultMessageForLogging(entity,resultJSON));
        } else {
            sysLogInfo.put("message", EntitySysLogger.getDefaultMessageForLogging(entity,resultJSON,fieldDiff));
        }

        if(fieldDiff != null && fieldDiff.size() == 1) {
            Field inactiveField  = APIFrameworkUtil.getInactiveField(entity);
            if(inactiveField != null && fieldDiff.containsKey(inactiveField.getName())) {
                FieldDiff diff = fieldDiff.get(inactiveField.getName());
                boolean inactiveValue = APIFrameworkUtil.getInactiveValueForField(inactiveField.getName());
                // The new value is compared to a boxed Boolean, so it matches only when it is
                // itself a Boolean of the same value.
                if(diff.getNewValue().equals(inactiveValue)) {
                    sysLogInfo.put("message", entity.getName() + " with id " + resultJSON.getId() + " has been marked as deleted.");
                } else {
                    sysLogInfo.put("message", entity.getName() + " with id " + resultJSON.getId() + " has been marked as active.");
                }
            }
        }
        return sysLogInfo;
    }
	
	@Override
	protected boolean  isTrashable() {
		return false;
	}

	@Override
	protected boolean isTrashedInstance(EntityBeanObject ebo) {
		return false;
	}

	protected void handleTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> entitymesages, APIRequest request, boolean moveToTrash) throws Exception{

	}
	
	/**
	 * Runs in three phases so one bad id does not block the rest. First each id is checked alone,
	 * then all ids that passed share one transaction, then the committed rows are re-read.
	 * Messages keep input order because both maps are LinkedHashMaps.
	 */
	private void doTrashOperation(APIRequest request, boolean moveToTrash) {

		EntityMessages messages = null;
		DataObject entityDO = null;
		Field idField = EntityFields.getIdentifierField(entity);
		Long [] ids = null;
		NavigationInfo navigationInfo = request.navigationInfo;
		EntityBeanObject beanObj = null;
		boolean trashedInstance;
		// Split pre-auth and execution
		if(request.isBulkOperation() ) {
			ids = request.inputData.getEntityIDs();
		}else {
			ids = new Long[] {request.inputData.getEntityId()};
		}
		// Only ids that pass every check reach entityData; a failed id gets just a failure
		// message.
		Map<Long, Pair<EntityBeanObject, DataObject>> entityData = new LinkedHashMap<>();
		Map<Long, EntityMessages> entityMessages = new LinkedHashMap<>();
		//should support partial success
		for(Long id: ids) {
    		messages =  new EntityMessages(id);
    		try {
    			request.inputData.setCurrentEntityID(id);
    			entityDO = getEntityDO(id);
    			if(entityDO.isEmpty()) {
    				// An id with no row is reported against the identifier field's name.
    				throw new SDPAPIException(4001,idField.getName()) ;
    			}
    			// Each iteration feeds the previous iteration's result back in, so the value
    			// carries over across ids.
    			navigationInfo = modifyNavigationInfo(id, navigationInfo);
    			beanObj = convertToJSON(request, entityDO);
    			trashedInstance = isTrashedInstance(beanObj);
    			//xor 
    			if( !(trashedInstance ^  moveToTrash) ) {
    				int errorCode = moveToTrash ? 4016 : 4017;
    				throw new SDPAPIException(errorCode);
    			}
    			AuthInfo authInfo = new AuthInfo(entity, request.operation);
    			authInfo.parentInfo = navigationInfo;
    			authInfo.referringField = navigationInfo != null ? navigationInfo.getRefField() : null;
    			authInfo.operationName = request.convenienceOperationName;
    			if(!isAuthorized(authInfo, null, beanObj, request) ) {
    				throw new SDPAPIException(4002);
    			}
    			EntityListenerUtil.beforeDBEventListeners(EntityListenerUtil.getEntityEvent(request, null, beanObj, null, messages));
    			entityData.put(id, Pair.of(beanObj, entityDO));
    					
    		} catch (Exception apiex) {
    			messages.addFailure(apiex);
    			LOGGER.log(Level.SEVERE, apiex.getMessage(), apiex);
    		} finally {
    			// Runs on success and failure alike, so every id gets exactly one messages entry.
    			entityMessages.put(id,  messages);
    		}
		}
		try {
			request.beginTxn();
			handleTrash(entityData, entityMessages, request, moveToTrash);
			for(Long id : entityData.keySet()) {
				request.appendEvent(EntityListenerUtil.getEntityEvent(request, null, entityData.get(id).getLeft(), null, messages));
			}
			request.commitTxn();
		}catch(Exception e) {
			 for(Long id: entityData.keySet()) {
				 EntityMessages msg = entityMessages.get(id);
				 msg.addFailure(e);
			 }
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}finally {
            request.endTxn();
        }
		for( Long id : entityData.keySet()) {
			EntityMessages msg = entityMessages.get(id);
			try {
				// Only successful ids are re-read after commit. A read failure is added to that
				// id's messages and does not stop the others.
				if(msg.getFinalStatus().equals(MessageType.SUCCESS)) {
					EntityBeanObject resultJSON = get(id);	
					beanObj = entityData.get(id).getLeft();
					beanObj.merge(resultJSON);
					request.er.setData(resultJSON);
				}
			}catch(Exception ex) {
				msg.addFailure(ex);
				LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			}
		}
		for(Map.Entry<Long, EntityMessages> entry: entityMessages.entrySet()) {
			EntityMessages msg = entry.getValue();
			if(msg !=null) {
				request.er.addMessages(msg);
			}
		}
	}

	@Override
	protected void moveToTrash(APIRequest request) {
		doTrashOperation(request, true);
	}

	@Override
	protected void restoreFromTrash(APIRequest request) {
		doTrashOperation(request, false);
	}

	@Override
	protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria) {
		return null;
	}

	public Entity getRefferedEntity(EntityBeanObject beanObj) {
		return entity;
	}
	
	
	public String getTrashFilterName() {
		return "trash";
	}

    public List<String> getPreRequisiteTables(String tableName) {
		return new ArrayList<>();
    }

	public enum DefaultOperations {

        ALLOWED_VALUES {
            // A request reached through a parent can ask for allowed values of the referring
            // field. Without a parameter it lists all values; with a referred id it returns that
            // single value.
            @Override
            public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler handler) throws Exception {
                JSONObject params = apiRequest.inputData.getInputJSON();
                Entity refEntity = null;
                Long refEntityId = null;
                Field referringField = null;
                Object currentValue = null;
                Long referredEntityId = null;
                Entity referredEntity = null;
                boolean isListOperation = true;
                if (apiRequest.navigationInfo != null) {
                    refEntity = apiRequest.navigationInfo.getParentEntity();
                    refEntityId = apiRequest.navigationInfo.getParentId();
                    referringField = apiRequest.navigationInfo.getRefField();
                    if( referringField.isUDFFieldHolder() ){
                        // For a UDF holder the parameter is "fieldName" or "fieldName,id"; the id
                        // part switches to single-value mode.
                        String [] convenienceOperationParams = apiRequest.convenienceOperationParam.split(",");
                        referringField = UDFValueHandler.getDynamicField(referringField, convenienceOperationParams[0]);
                        if( convenienceOperationParams.length == 2 ){
                            referredEntityId = Long.valueOf(convenienceOperationParams[1]);
                            isListOperation = false;
                        }
                    }else {
                        if (apiRequest.convenienceOperationParam != null) {
                            referredEntityId = Long.valueOf(apiRequest.convenienceOperationParam);
                            isListOperation = false;
                        }
                    }
                    // The stored value is looked up only when a parent id is known; otherwise
                    // currentValue stays null.
                    if(refEntityId != null){
                        currentValue =  handler.getCurrentValueInDb(refEntity, referringField, refEntityId, apiRequest);
                    }
                }
                AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, isListOperation);
                authInfo.referringField = referringField;
                if(!handler.isAuthorized(authInfo, null, null, apiRequest)){
                    throw new SDPAPIException(4002);
                }
                if( referredEntityId != null ){
                    return handler.getAllowedValue(refEntity, referringField, refEntityId, referredEntityId, currentValue, apiRequest);
                }
                handler.getListInfo(apiRequest);
                AllowedValues er = null;
                // Casting null to Long fixes the overload at compile time, so a missing value
                // calls the Long variant and a present one calls the Object variant.
                if(currentValue == null){
                    er = handler.getAllowedValues(refEntity, referringField, refEntityId, params, (Long)currentValue, apiRequest.inputData.listInfoObj);
                }else{
                    er = handler.getAllowedValues(refEntity, referringField, refEntityId, params, currentValue, apiRequest.inputData.listInfoObj);
                }
                er.addMessages(new EntityMessages());
                return new APIResult(er);
            }
        },
        
        HISTORY {
            @Override
            public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler handler) throws Exception {
            AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, true);
            		// For history operation, temporarily get the object
            		EntityBeanObject bean = null;
            		// Without an entity id no bean is loaded and authorization runs with a null
            		// bean.
            		if(apiRequest.entityId != null)
            		{
            			bean = EntityBeanUtil.getTempObject(apiRequest.entity, apiRequest.entityId);
            		}
            		if (!handler.isAuthorized(authInfo, null, bean, apiRequest)) {
                throw new SDPAPIException(4002);
            }
            return new APIResult(handler.handleHistoryGet(handler.getListInfo(apiRequest), apiRequest.inputData.getEntityId(),
                                                            apiRequest.navigationInfo));
            }
        },
        
        ALLOWED_VALUES_FOR_FIELDS {
            @Override
            public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler handler) throws Exception {
                AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
                if (!handler.isAuthorized(authInfo, null, null, apiRequest)) {
                    throw new SDPAPIException(4002);
                }
                return handler.fillAllowedValuesForFields(apiRequest.inputData, apiRequest.er);
            }
        },
        
        METRICS {
            @Override
            public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler handler) throws Exception {
                AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
                if (!handler.isAuthorized(authInfo, null, null, apiRequest)) {
                    throw new SDPAPIException(4002);
                }
                return new APIResult(handler.getMetrics(handler.getListInfo(apiRequest), apiRequest));
            }
        },
        
        METAINFO {
            @Override
            public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler handler) throws Exception {
                AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
                if (!handler.isAuthorized(authInfo, null, null, apiRequest)) {
                    throw new SDPAPIException(4002);
                }
                EntityOrRelationshipResponse res = new EntityOrRelationshipResponse("metainfo");
                res.setData(handler.getMetaInfoFor(apiRequest));
                // ETags are computed only for client requests. The tables for cache invalidation
                // come from the module of the first UDF holder field only.
                if (apiRequest.requestPolicy.fromClient) {
                    List<Field> udfFields = EntityFields.getUDFHolderFields(apiRequest.entity);
                    List<String> tablesForCacheInvalidation = null;
                    if (udfFields != null && ! udfFields.isEmpty()) {
                        tablesForCacheInvalidation = handler.getTableListForMetaInfoCache(udfFields.get(0).getUdfModuleName());
                    }
                    res.setETag(ETagStore.getETag((JSONObject) res.getData(), apiRequest.entity.getName(), null, apiRequest.convenienceOperationName, apiRequest.navigationInfo, tablesForCacheInvalidation));
                }
                res.addMessages(new EntityMessages());
                return new APIResult(res);
            }
        },
        
        RESTORE_FROM_TRASH {
            @Override
            public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler handler) throws Exception {
                if (!handler.isTrashable()) {
                    throw new SDPAPIException(4007);
                }
                handler.restoreFromTrash(apiRequest);
                return new APIResult(apiRequest.er);
            }
        },
        
        MOVE_TO_TRASH {
            @Override
            public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler handler) throws Exception {
                if (!handler.isTrashable()) {
                    throw new SDPAPIException(4007);
                }
                handler.moveToTrash(apiRequest);
                return new APIResult(apiRequest.er);
            }
        }, 
        
        TOTAL_COUNT {
            @Override
            public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler handler) throws Exception {
            	// the count is not supported on a single entity
            	if(apiRequest.inputData.getEntityId() != null) {
            		throw new SDPAPIException(4007);
            	}
            	// Sub-requests, and requests whose policy skips authorization or basic validation,
            	// are counted without this check.
            	if(!apiRequest.isSubRequest()) {
            		if(! (apiRequest.requestPolicy.skipAuthorization || apiRequest.requestPolicy.skipBasicValidation)) {
            			AuthInfo authInfo = new AuthInfo(apiRequest.entity, EntityOperation.GET);
                        authInfo.isGetList = true;
                        authInfo.parentInfo = apiRequest.navigationInfo;
                        authInfo.referringField = apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getRefField() : null;
                        // The authInfo is kept on the request, so later steps see the list-level
                        // GET context.
                        apiRequest.authInfo = authInfo;
                        boolean authorized = handler.isAuthorized(authInfo, null, null, apiRequest);
                        if (! authorized) {
                            throw new SDPAPIException(4002);
                        }
            		}
            	}
                ListInfo input = handler.getListInfo(apiRequest);
                SelectQuery query = handler.getSelectQueryForList(input, apiRequest, apiRequest.navigationInfo);
                long total = handler.getTotalCount(query);
                EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("_total_count");
                JSONObject data = new JSONObject();
                // The count is keyed by the plural name for the current navigation, e.g.
                // {"requests": 12}.
                data.put(handler.getPluralName(apiRequest.navigationInfo), total);
                er.setData(data);
                return new APIResult(er);
            }
        }
        
        ;
        
        /**
         * Keys are the convenience operation names from the request; getOperation returns null for
         * any name not listed.
         */
        public static final Map<String, DefaultOperations> OPERATIONS_MAP;

        static {
            // temporary map to put operations to, before making immutable for thread-safety
            Map<String, DefaultOperations> tempMap = new HashMap<>();

            tempMap.put("allowed_values", ALLOWED_VALUES);
            tempMap.put("history", HISTORY);
            tempMap.put("allowed_values_for_fields",ALLOWED_VALUES_FOR_FIELDS);
            tempMap.put("metrics", METRICS);
            tempMap.put("metainfo", METAINFO);
            tempMap.put("restore_from_trash",RESTORE_FROM_TRASH);
            tempMap.put("move_to_trash",MOVE_TO_TRASH);
            tempMap.put("_total_count", TOTAL_COUNT);

            // Make the map immutable
            OPERATIONS_MAP = Collections.unmodifiableMap(tempMap);
        }
        
        public static DefaultOperations getOperation(String operationName) {
            return OPERATIONS_MAP.get(operationName);
        }
        
        public abstract APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler handler) throws Exception;
        
        public APIResult doOperation(APIRequest apiRequest) throws Exception {
            PreDefaultEntityHandler handler = (PreDefaultEntityHandler) apiRequest.entity.getHandlerInstance();
            // The changed navigation info is written back to the request, so the redirect check
            // and the operation both use it.
            apiRequest.navigationInfo = handler.modifyNavigationInfo(apiRequest.entityId, apiRequest.navigationInfo);
            if (APIFrameworkUtil.isRedirectRequired(apiRequest)) {
                try {
                    // The request is pointed at the referenced entity only for the redirected
                    // call. The finally block restores the original entity even when that call
                    // throws.
                    apiRequest.entity = apiRequest.navigationInfo.getRefField().getRefEntity();
                    APIHandler entityHandler = apiRequest.entity.getHandlerInstance();
                    return ((PreDefaultEntityHandler) entityHandler).handleOperation(apiRequest);
                } finally {
                    apiRequest.entity = handler.entity;
                }
            }
            return doOperation(apiRequest, handler);
        }
    }

    protected APIResult getAllowedValue(Entity referringEntity, Field referringField, Long referringEntityId, Long referredEntityId, Object currentValue,APIRequest apiRequest) throws Exception{
        Entity referredEntity = referringField.getRefEntity();
        DataObject dobj = getEntityDOForAllowedValue(referringEntity, referringField, referringEntityId, referredEntityId, currentValue, apiRequest);
        EntityBeanObject ebo = get(referredEntityId, dobj);
        apiRequest.er.setData(ebo);
        // Internal fields of the referred entity are removed before the bean is returned.
        apiRequest.er.removeInternalFields(referredEntity);
        apiRequest.er.addMessages(new EntityMessages());
        return new APIResult(apiRequest.er);
    }

    protected DataObject getEntityDOForAllowedValue(Entity referringEntity, Field referringField, Long referringEntityId, Long referredEntityId, Object currentValue, APIRequest apiRequest)throws Exception{
        // The default ignores the parent and the current value and loads the referred record by
        // id. Subclasses can override it to restrict which records are allowed.
        return getEntityDO(referredEntityId);
    }
}
