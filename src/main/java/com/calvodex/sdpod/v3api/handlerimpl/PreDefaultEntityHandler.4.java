package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListenerUtil;
import com.calvodex.sdpod.v3api.listener.QEvent;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;

public abstract class PreDefaultEntityHandler extends AbstractEntityHandler {

  protected static final Logger LOGGER = Logger.getLogger(PreDefaultEntityHandler.class.getName());
  
 
	@Override
  public APIResult delete(APIRequest apiRequest) {
	
		HashMap<Long,List<EntityMessages>> idResultMap = new HashMap<Long,List<EntityMessages>> ();
		Field idField = EntityFields.getIdentifierField(entity);
		boolean success = true;
		DataObject entityDO = null;
		DataObject originalDO = null;
		EntityBeanObject beanObj = null;
		InputData inputData = apiRequest.inputData;

		Long[] ids = null;
		if(apiRequest.isBulkOperation()) {
			ids = inputData.getEntityIDs();
		}
		else {
			ids = new Long[]{apiRequest.entityId};
		}
				
		NavigationInfo originalNavInfo = apiRequest.navigationInfo;
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(apiRequest);

		if(apiRequest.isBulkOperation()) {
			EntityListenerUtil.onBulkInitiationEventListeners(apiRequest);
		}

		EntityMessages messages = null;
		for(Long id : ids) {
			messages = new EntityMessages(id);
			success = true;
			// An id already deleted as a cascade child earlier in this request reuses its stored
			// messages instead of being deleted again.
			if(idResultMap.containsKey(id)) {
				apiRequest.er.addMessages(idResultMap.get(id)) ;
				continue;
			}
			
			try {
				//Current entity ID for this record
				apiRequest.inputData.setCurrentEntityID(id);
				entityDO = getEntityDO(id);
				// This copy is taken before anything changes. The soft-delete fallback works from
				// it.
				originalDO = (DataObject) entityDO.clone();
				if (entityDO.isEmpty()) {
					throw new SDPAPIException(4001, idField.getName());
				}

				navigationInfo = modifyNavigationInfo(id,originalNavInfo);	//Navigation info is reset in modifyNavigationInfo. So set it back.
				apiRequest.navigationInfo = navigationInfo;
				if(APIFrameworkUtil.isRedirectRequired(apiRequest)) {
					APIFrameworkUtil.redirectRequest(apiRequest, beanObj, id);
					// Redirected ids skip the rest of the work. The finally block still runs but
					// does not add their messages.
					continue;
				}
				entityIDMap = APIFrameworkUtil.getEntityIDMap(navigationInfo);
				entityIDMap.put(entity.getName(), id);

				beanObj = internalConvertToJSON(apiRequest, entityDO);

				// Cascade deletes skip the write protection check.
				if (!apiRequest.requestPolicy.isCascadeDelete && !checkWriteProtection(beanObj, EntityOperation.DELETE)) {
					throw new SDPAPIException(entity.getErrorCode("write_protection"));
				}

				AuthInfo authInfo = new AuthInfo(entity, EntityOperation.DELETE);
				authInfo.parentInfo = apiRequest.navigationInfo;
				authInfo.oldBean = beanObj;
				authInfo.referringField = (apiRequest.navigationInfo!=null ? apiRequest.navigationInfo.getRefField() : null);
				apiRequest.authInfo = authInfo;

				/*Cascaded and import deletes skip the authorization check*/
				if (!apiRequest.requestPolicy.isCascadeDelete && !apiRequest.requestPolicy.isImport && !isAuthorized(authInfo,(EntityBeanObject)null, beanObj, apiRequest)) {
					throw new SDPAPIException(4002);
				}

				EntityListenerUtil.beforeDBEventListeners(EntityListenerUtil.getEntityEvent(apiRequest, beanObj, null, null, messages));

				HashMap<Entity,List<Pair<Long,APIRequest>>> deleteCascadeData = null;
				try {
					// Cascade sub-requests skip this whole block, so they never collect cascade
					// data or mark rows, and deleteCascadeData stays null for them.
					if(!apiRequest.requestPolicy.isCascadeDelete) {
						apiRequest.beginTxn();
						executePreDBOperations(apiRequest);
						//append history to parent
						EntityBeanObject partialObj = getPartialFieldsForParentHistory(entityDO);
						propagateHistoryToParent(id,"delete",null,entityDO,navigationInfo,null,partialObj,entityIDMap,null);

						//mark as deleted for cascade delete tables
						deleteCascadeData = getDeleteCascadeData(apiRequest, entity, id);	//Getting deletecascade data before marking it as deleted as it needs a lookup 
						// Children are marked before the parent. Each entity's ids are passed in
						// one call to that entity's own handler.
						for (Map.Entry<Entity, List<Pair<Long, APIRequest>>> entry : deleteCascadeData.entrySet()) {
							List<APIRequest> reqList = new ArrayList<APIRequest>();
							List<Pair<Long, APIRequest>> val = entry.getValue();
							int len = val.size();
							Long[] idsToMark = new Long[len];
							for(int i=0;i<len;i++) {
								idsToMark[i] = (Long) val.get(i).getLeft(); 
								reqList.add(val.get(i).getRight());
							}
							PreDefaultEntityHandler handler = (PreDefaultEntityHandler) entry.getKey().getHandlerInstance();
							handler.markAsDeleted(entry.getKey(), idsToMark, reqList);
						}

						List<APIRequest> reqList = new ArrayList<APIRequest>();
						reqList.add(apiRequest);
						markAsDeleted(entity,new Long[]{id},reqList);
						apiRequest.commitTxn();
					}
				}
				catch(SDPAPIException ex) {
					// An SDPAPIException from the marking step is only logged. The finally block
					// still runs the delete itself.
					LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
				}
				finally {
					// The delete itself runs in a fresh transaction, separate from the marking
					// transaction above.
					apiRequest.endTxn();
					apiRequest.beginTxn();
					
					if(!apiRequest.requestPolicy.isCascadeDelete) {
						//Delete cascade data
						handleDeleteOnCascade(entity, deleteCascadeData, idResultMap);
					}
					// Thrown from the finally block, this replaces any exception still in flight.
					// The outer handler records 4005 as a SUCCESS message but leaves success
					// false, and that later triggers the soft-delete fallback.
					if(isReferencedByUDFFields(apiRequest)) {
						throw new SDPAPIException(4005,entity.getName()); //Entity still referenced by UDF fields
					}
					
					if(isHistoryToBeCapturedForDelete()) {
						addHistoryForOperation(id,"delete",null,entityDO,null,navigationInfo,beanObj, null);
					}
					handleDelete(entityDO, apiRequest, beanObj);
					apiRequest.appendEvent(EntityListenerUtil.getEntityEvent(apiRequest,beanObj,null,null, messages));
					apiRequest.appendQEvent(new QEvent(entity, EntityOperation.DELETE, apiRequest.navigationInfo, beanObj, null));
					apiRequest.commitTxn();
				}
			} 
			catch(SDPAPIException apiex) {
				LOGGER.log(Level.SEVERE, apiex.getMessage(), apiex);
				success = false;
				// A still-referenced record is reported as a SUCCESS message, not a failure, even
				// though success is false.
				if(apiex.getErrorCode() == 4005) {
					messages.addMessageObject(MessageType.SUCCESS, 4005, null,null);
				}
				else {
					messages.addFailure(apiex);
				}
				handleError(apiRequest, apiex);
			}
			catch(DataAccessException daex) {
				// With no cause, the literal text "null" is used, and it never matches the
				// constraint text.
				String er_message = daex.getCause() == null ? "null" : daex.getCause().getMessage();
				int errorCode = daex.getErrorCode();
				// Error 1016 or a foreign key violation means the row is still referenced. It is
				// reported like 4005 and takes the same soft-delete fallback.
				if(errorCode == 1016 || (er_message != null && er_message.contains("a foreign key constraint fails"))) {
					messages.addMessageObject(MessageType.SUCCESS, 4005, null,null);
				}
				else {
					messages.addFailure(daex);
				}
				success = false;
			}
			catch(Exception ex) {
				LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
				success =false;
				messages.addFailure(ex);
			}
			finally {
				if(!success) {
					try {
						// A failing listener becomes a failure message instead of escaping the
						// loop.
						EntityListenerUtil.notifyDeleteFailedEvent(EntityListenerUtil.getEntityEvent(apiRequest, beanObj, null, null, messages));
					}
					catch(Exception ex) {
						messages.addFailure(ex);
					}
				}

				if (!APIFrameworkUtil.isRedirectRequired(apiRequest)) {
					apiRequest.er.addMessages(messages);
				}

				apiRequest.endTxn(); //end Txn for every record of bulk 
				// Fallback for a record that is still referenced. It runs after this record's
				// transaction has ended and sets the inactive field on a temporary bean. It logs
				// the change, e.g. false to true when the inactive value is true. Any failure here
				// is swallowed.
				if(!success && messages.getMessages().size() > 0 && messages.getMessages().get(0).getErrorCode() == 4005) {
					try {
						EntityBeanObject bean = EntityBeanUtil.getTempObject(entity, id);
						Field inactiveField = APIFrameworkUtil.getInactiveField(entity);
						if(inactiveField != null) {
							boolean inactiveValue = APIFrameworkUtil.getInactiveValueForField(inactiveField.getName());
							bean.put(inactiveField.getName(), inactiveValue);
							HashMap<String, FieldDiff> diffMap = new HashMap<String, FieldDiff>(2);
							diffMap.put(inactiveField.getName(), new FieldDiff(inactiveField.getName(), !inactiveValue,inactiveValue));
							populateSystemLog(bean, EntityOperation.DELETE,diffMap);
						}
						handleSoftDelete(originalDO, beanObj, id, navigationInfo);
					}
					catch(Exception ex) {
						//Ignored.
					}
				}
			}
		}
		
		if(apiRequest.isBulkOperation()) {
			EntityEvent event = new EntityEvent(apiRequest, null, null, null); // To notify completion status of entire bulk operation
			apiRequest.appendBulkEvent(event);
		}
		
		// Completion listeners fire here only when allEvents is null.
		if(apiRequest.allEvents == null) {
			EntityListenerUtil.onBulkCompletionEventListeners(apiRequest);
		}

		return new APIResult(apiRequest.er);
	}
	
	/**
	 * Writes the inactive value and its history only when delete history is captured and the
	 * entity has an inactive field.
	 */
	protected void handleSoftDelete(DataObject entityDO, EntityBeanObject beanObj, Long id, NavigationInfo navigationInfo) throws Exception {
		Field deleteField = APIFrameworkUtil.getInactiveField(entity);
		if(isHistoryToBeCapturedForDelete() && deleteField != null) {
			String historyDescription = getHistoryDescription("edit",beanObj);
			Boolean currentInactiveValue = beanObj.optBoolean(deleteField.getName());
			DataObject newDO = null;
			//From beanObj, we get current inactive value. If it is not already the inactive value, the cloned row gets the opposite value
			if(currentInactiveValue.equals(APIFrameworkUtil.getInactiveValueForField(deleteField.getName())) ) {
				newDO = entityDO;
			}
			else {
				newDO = (DataObject) entityDO.clone();
				Row row = newDO.getRow(deleteField.getTableName());
				row.set(deleteField.getColumnName(), !currentInactiveValue);
				newDO.updateRow(row);
			}
			List<FieldDiff> fieldDiffs = addHistoryForOperation(id, "edit", historyDescription, newDO, entityDO, navigationInfo, beanObj, null);
			
			// The row is written only when the history step reports at least one changed field.
			if(fieldDiffs != null && !fieldDiffs.isEmpty()) {
				DataAccessUtil.getInstance().update(newDO);
			}
		}
	}
	
	/**
	 * Recursively builds a map from each cascade-referenced entity to the child ids to delete.
	 * Each id is paired with its own DELETE sub-request, and ids are deduplicated per entity.
	 */
	protected HashMap<Entity,List<Pair<Long,APIRequest>>> getDeleteCascadeData(APIRequest apiRequest, Entity parentEntity, Long parentID) throws Exception {
		HashMap<Entity,List<Pair<Long,APIRequest>>> deleteCascadeData = new HashMap<Entity,List<Pair<Long,APIRequest>>> ();
		List<Field> deleteOnCascadeFields = EntityFields.getDeleteOnCascadeFields(entity);
		List<Field> deleteOnCascadeFieldsCopy = new ArrayList<Field> (deleteOnCascadeFields);
		deleteOnCascadeFieldsCopy.addAll(EntityFields.getDeleteOnCascadeUDFFields(entity));
		
		for(Field field : deleteOnCascadeFieldsCopy) {
			Entity refEntity = field.getRefEntity();
			if(refEntity == null) {
				continue;
			}
			List<Long> childIDs = APIFrameworkUtil.getChildIDsForParent(parentID,parentEntity,field);
			List<Pair<Long,APIRequest>> childList = new ArrayList<Pair<Long,APIRequest>> ();
			for(Long childID : childIDs) {
				EntityHandler handler = (EntityHandler)refEntity.getHandlerInstance();
				InputData refEntityDeleteData = new InputData(null, refEntity, childID);
				APIRequest subRequest = apiRequest.addSubRequest(field, refEntityDeleteData, true);
				subRequest.operation = EntityOperation.DELETE;
				// This flag makes the child delete skip write protection, authorization and its
				// own marking transaction.
				subRequest.requestPolicy.isCascadeDelete = true;
				
				NavigationInfo subNavInfo = null;
				if(apiRequest.navigationInfo != null) {
					subNavInfo = (NavigationInfo)apiRequest.navigationInfo.clone();
					// The navigation runs from this parent through the field to the child, chained
					// onto the current navigation.
					subNavInfo = new NavigationInfo(entity, parentID, field, subNavInfo);	// Navigation to child is to be set here
					subRequest.navigationInfo = subNavInfo;
				}
				else {
					subNavInfo = new NavigationInfo(entity, parentID, field, null);
					subRequest.navigationInfo = subNavInfo;
				}
			    subRequest.reqPath = APIFrameworkUtil.getPath(subRequest);
				
				// Every handler of a cascade-referenced entity must extend
				// PreDefaultEntityHandler, or this cast fails. Grandchildren are collected before
				// this child is queued.
				HashMap<Entity,List<Pair<Long,APIRequest>>> deleteCascadeDataForChild = ((PreDefaultEntityHandler)handler).getDeleteCascadeData(subRequest,refEntity,childID);
			
				for(Map.Entry<Entity, List<Pair<Long,APIRequest>>> entry : deleteCascadeDataForChild.entrySet()) {
					Entity e = entry.getKey();
					// Lists are merged per entity, and ids already queued for that entity are
					// dropped, so each id appears once per entity.
					if(deleteCascadeData.containsKey(e)) {
						List<Pair<Long,APIRequest>> currentEntryList = deleteCascadeDataForChild.get(e);
						for(Pair<Long,APIRequest> pair : currentEntryList) {
							if(!isIdPresentForDeletion(deleteCascadeData, e, pair.getLeft())) {
								deleteCascadeData.get(e).add(pair);
							}
						}
					}
					else {
						deleteCascadeData.put(e, entry.getValue());
					}
				}
				if(!isIdPresentForDeletion(deleteCascadeData, refEntity,childID)) {	//If Id(childID) is not already present in refEntity, set Pair<Long,APIRequest> into childList
					childList.add(Pair.of(childID, subRequest)) ;
				}
			}
			// An entity with no children still gets an entry, holding an empty list.
			if(deleteCascadeData.containsKey(refEntity)) {
				deleteCascadeData.get(refEntity).addAll(childList);
			}
			else {
				deleteCascadeData.put(refEntity, childList);
			}
		}
		
		return deleteCascadeData;
	}
	
	/**
	 * Linear scan. Returns false when the entity has no list yet.
	 */
	protected boolean isIdPresentForDeletion(HashMap<Entity,List<Pair<Long,APIRequest>>> deleteCascadeData, Entity e, Long idFromPair) {
		List<Pair<Long,APIRequest>> listForAnEntity = deleteCascadeData.get(e);
		if(listForAnEntity != null) {
			for (Pair<Long,APIRequest> pairFromDeleteCascadeData : listForAnEntity) {
				if(idFromPair.equals(pairFromDeleteCascadeData.getLeft())) {
					return true;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Deletes every queued child through that child's handler. Returns at once when no cascade
	 * data was collected, as on cascade requests, or when the entity has no delete-on-cascade
	 * fields.
	 */
	protected void handleDeleteOnCascade(Entity entity,HashMap<Entity,List<Pair<Long,APIRequest>>> deleteCascadeData, HashMap<Long,List<EntityMessages>> idResultMap) throws Exception {
		if(deleteCascadeData == null) {
			return;
		}
		List<Field> deleteOnCascadeFields = EntityFields.getDeleteOnCascadeFields(entity);
		List<Field> deleteOnCascadeFieldsCopy = new ArrayList<Field> (deleteOnCascadeFields);
		deleteOnCascadeFieldsCopy.addAll(EntityFields.getDeleteOnCascadeUDFFields(entity));
		if(deleteOnCascadeFieldsCopy.isEmpty()) {
			return;
		} 
		for(Field field : deleteOnCascadeFieldsCopy) {
			Entity entityToDelete = field.getRefEntity();
			if(entityToDelete == null) {
				continue;
			}
			EntityHandler eHandler = (EntityHandler)entityToDelete.getHandlerInstance();
			// Descendants are deleted depth-first, so a child's own children go before it. A
			// self-referencing field is excluded so the recursion does not re-enter the same
			// entity.
			if(deleteCascadeData.containsKey(entityToDelete) && !entityToDelete.equals(entity)) {
				((PreDefaultEntityHandler)eHandler).handleDeleteOnCascade(entityToDelete, deleteCascadeData,idResultMap);
			}
			List<Pair<Long,APIRequest>> childData = deleteCascadeData.get(entityToDelete);
			if(childData == null) {
				continue;
			}
			for(Pair<Long,APIRequest> val : childData) {
				APIResult result = eHandler.delete(val.getRight());
				EntityOrRelationshipResponse er = result.er;
				// The child's own result is the last messages entry of its response.
				EntityMessages msgs = er.getMessages().get(er.getMessages().size()-1);
				if(er.getFinalStatus() == MessageType.FAILED) {
					//4005 and 4001 errors on a child are ignored. Any other failure aborts with 4004.
					boolean throwError = true;
					for(Message m : msgs.getMessages()) {
						if(m.getErrorCode() == 4005 || m.getErrorCode() == 4001) {
							throwError = false;
						} 
					}
					if(throwError)	{
						// Aborts the remaining cascade. It propagates out of the finally block in
						// delete and fails the parent record.
						throw new SDPAPIException(4004);
					}
				}
				/*
				 * If delete on cascade is successful for any child entity, only then it is to be added to the result messages. If 4001 or 4005 error,
				 * no data need to be updated in success messages. Hence message is added to the result messages only if we get status as success
				 */
				else if(er.getFinalStatus() == MessageType.SUCCESS) {
					idResultMap.put(val.getKey(),er.getMessages());
				}
				
				/*For bulk delete, the success messages of each deleted child are kept in idResultMap
				 * Suppose a top level id is to be deleted, we will get deleteCascadeData as 
				 * {
				 *	 Category : [{1: APIRequest},{2: APIRequest},{3: APIRequest},{4: APIRequest}]
				 *	 OtherEntity : [{1: APIRequest},{2: APIRequest}]
				 * }
				 * When we loop in category we will first get success messages of 1, then that of 2, then that of 3 and lastly that of 4 and push into resultMap
				 * Later on when we loop in OtherEntity we will again get Category data and in [1:APIRequest] in that it will be true that Category object is deleted.
				 * If we are not maintaing the result messages, for other Entity also we will again go inside and delete the categories again.
				 * 
				 */
			}
			// Dropping the entity keeps later fields and outer recursion levels from deleting the
			// same children twice.
			deleteCascadeData.remove(entityToDelete); //Entity handled, drop it from the pending cascade data
		}
	}
	
	
	
}
