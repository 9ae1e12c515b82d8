package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListenerUtil;
import com.calvodex.sdpod.v3api.listener.QEvent;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public abstract class PreDefaultEntityHandler extends AbstractEntityHandler {

	protected static final Logger LOGGER = Logger.getLogger(PreDefaultEntityHandler.class.getName());

	protected boolean systemLogEnabled;

	/**
	 * Same API-key to column mapping as historyColumns.
	 */
	protected String[][] hiscols = {{"id", "HISTORYID"}, {"operation", "OPERATION"}, {"time", "OPERATIONTIME"},
			{"by", "OPERATIONOWNERID"}, {"description", "DESCRIPTION"}}; //NO I18N

	protected static final String CREATE_OPER = "add";
	protected static final String UPDATE_OPER = "edit";

    protected static final String DELETE_OPER = "delete";

	protected static final String SEP = "_";

	protected Map<String, String> historyColumns = new HashMap<>();

    protected static final String FILTER_CRITERIA = "filter_criteria";
    protected static final String G_SEARCH_CRITERIA = "g_search_criteria";

	public PreDefaultEntityHandler(Entity entity) {
		super(entity);
		historyColumns.put("id", "HISTORYID"); //NO I18N
		historyColumns.put("operation", "OPERATION"); //NO I18N
		historyColumns.put("time", "OPERATIONTIME"); //NO I18N
		historyColumns.put("by", "OPERATIONOWNERID"); //NO I18N
		historyColumns.put("description", "DESCRIPTION"); //NO I18N
	}

	/**
	 * With no navigation info, the first path token wins if the entity has paths and a request is
	 * active; otherwise the entity's plural name. With navigation info, the referring field's name
	 * is used.
	 */
	protected String getPluralName(NavigationInfo navigationInfo) {
		if (navigationInfo == null) {
			if (entity.getPaths() != null && APIContext.getAPIRequest() != null) {
				String pathStr = APIContext.getAPIRequest().firstTokenInPath;
				if (pathStr != null) {
					return pathStr;
				}
			}
			return entity.getPluralName();
		}
		return navigationInfo.getRefField().getName();
	}

	public void add(APIRequest apiRequest) {

		// Each item's navigation is derived from this original value, never from the one the
		// previous bulk item left in apiRequest.navigationInfo.
		NavigationInfo originalNavInfo = apiRequest.navigationInfo;
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		EntityMessages messages = null;
		EntityBeanObject[] entityJSONArr = null;
		if (apiRequest.isBulkOperation()) {
			entityJSONArr = apiRequest.inputData.getBeanObjectArrayInInput();
		} else {
			entityJSONArr = new EntityBeanObject[]{apiRequest.inputData.getBeanObjectInInput()};
		}

		Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(apiRequest);

		if (apiRequest.isBulkOperation()) {
			EntityListenerUtil.onBulkInitiationEventListeners(apiRequest);
		}

		// Every item gets its own messages, try block and transaction, so one failed item in a
		// bulk request does not stop the others.
		for (EntityBeanObject entityJSON : entityJSONArr) {
			Long id = null;
			messages = new EntityMessages();
			try {
				if(entityJSON == null)
					throw new SDPAPIException(4012, this.entity.getName());

				apiRequest.inputData.setCurrentBeanObject(entityJSON);

				navigationInfo = modifyNavigationInfo(null, originalNavInfo);
        		EntityBeanUtil.snipIdForAdd(entityJSON);
				apiRequest.navigationInfo = navigationInfo;

				if (APIFrameworkUtil.isRedirectRequired(apiRequest)) {
					APIFrameworkUtil.redirectRequest(apiRequest, entityJSON, null);
					// The finally block still runs on continue, so endTxn is called here even
					// though beginTxn was not.
					continue;
				}

				entityIDMap = APIFrameworkUtil.getEntityIDMap(apiRequest); // Co-relate post navigationInfo modification

				Field field = EntityFields.getIdentifierField(this.entity);
				// Imports skip the authorization check.
				if (!apiRequest.requestPolicy.isImport) {
					AuthInfo authInfo = new AuthInfo(this.entity, EntityOperation.ADD);
					authInfo.parentInfo = apiRequest.navigationInfo;
					authInfo.referringField = apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getRefField() : null;
					apiRequest.authInfo = authInfo;
					if (!isAuthorized(authInfo, null, entityJSON, apiRequest)) {
						throw new SDPAPIException(4002);
					}
				}
				EntityValidatorUtil.getEntityValidatorInstance(this.entity).validateAndPreProcess(null, entityJSON);

				// Before-DB listeners run for normal requests and for retrospective imports only.
				if (!apiRequest.requestPolicy.isImport || apiRequest.requestPolicy.isRetrospectiveImport) {
					EntityEvent evt = EntityListenerUtil.getEntityEvent(apiRequest, null, entityJSON, null, messages);
					EntityListenerUtil.beforeDBEventListeners(evt);
				}

				// The tuple limit is checked before the transaction opens, so a rejected item
				// never starts one.
				if ( this.checkTupleLimit(apiRequest) == false ) {
					throw new SDPAPIException(this.entity.getErrorCode("tuple_properties").intValue());
				}

				apiRequest.beginTxn();

				// Conversion & DB Processing
				DataObject dobj = convertToDO(apiRequest);
				String historyDescription = getHistoryDescription(CREATE_OPER, entityJSON);
				addHistoryForOperation(this.getValue(dobj, field), CREATE_OPER, historyDescription, dobj, null, navigationInfo, null, entityJSON);

				dobj = DataAccessUtil.getInstance().update(dobj, true);

				handleHTMLContent(entityJSON, dobj, apiRequest, new HashMap());
				// The id is read from the DO returned by update, which holds the persisted row.
				id = (Long) this.getValue(dobj, field);
				EntityBeanObject partialObj = getPartialFieldsForParentHistory(dobj);

				propagateHistoryToParent(id, CREATE_OPER, historyDescription, dobj, navigationInfo, null, partialObj, entityIDMap, null);
				apiRequest.appendQEvent(new QEvent(this.entity, EntityOperation.ADD, apiRequest.navigationInfo, entityJSON, null));

				if (apiRequest.subRequest != null) {
					for (APIRequest.SubApiRequest re : apiRequest.subRequest) {
						if (re.parentField != null) {
							re.navigationInfo = new NavigationInfo(this.entity, id, re.parentField, apiRequest.navigationInfo);
						}
						re.reqPath = APIFrameworkUtil.getPath(re);
						APIHandler handler = re.entity.getHandlerInstance();
						handler.handleAPICall(re);
						// A failed sub-request aborts the whole parent item: the throw skips
						// commitTxn, and endTxn in finally closes the transaction.
						if (re.er.getFinalStatus() == MessageType.FAILED) {
							if (re.parentField != null) {
								if (this.isSubReqErrorMsgNeeded()) {
									throw new SDPAPIException(4001, re.parentField.getName(), re.er.getResultJSON(re.operation));
								}
								throw new SDPAPIException(4001, re.parentField.getName());
							}
							throw new SDPAPIException(4004);
						}
					}
				}

				EntityBeanObject resultJSON = null;
				// Imports build the result from the in-memory DO instead of reading the record
				// again.
				if (apiRequest.requestPolicy.isImport) {
					resultJSON = this.get(id, dobj);
				} else {
					resultJSON = this.get(id);
				}
				entityJSON.merge(resultJSON);

				apiRequest.appendEvent(EntityListenerUtil.getEntityEvent(apiRequest, null, entityJSON, null, null));
				apiRequest.commitTxn();

				// System log
				populateSystemLog(entityJSON, EntityOperation.ADD);

				messages.setEntityID(id);

				if (!apiRequest.isSubRequest()) {
					apiRequest.er.setData(resultJSON);
					if (!apiRequest.isBulkOperation()) {
						// The Location header is set only for a single top-level add; path "P" and
						// id 42 give "P/42".
						apiRequest.er.setLocationHeader(APIFrameworkUtil.getPath(apiRequest) + "/" + id);
					}
				}
			} catch (Exception apiex) {
				messages.addFailure(apiex);
				if (apiex instanceof SDPAPIException) {
					// Codes 1 and 4510 are logged only at FINE level, but every SDPAPIException
					// still goes through handleError.
					if (((SDPAPIException) apiex).getErrorCode() == 1) {
						LOGGER.log(Level.FINE, "STOP_AND_CONSUME_EXECUTION thrown for entity: {0}", apiRequest.entity.getName());
					} else if (((SDPAPIException) apiex).getErrorCode() == 4510) {
						LOGGER.log(Level.FINE, "ABORT thrown for entity: {0}", apiRequest.entity.getName());
					}
					handleError(apiRequest, (SDPAPIException) apiex);
				} else {
					LOGGER.log(Level.SEVERE, apiex.getMessage(), apiex);
				}
			} finally {
				// A redirected item does not add its messages to this response.
				if (!APIFrameworkUtil.isRedirectRequired(apiRequest)) {
					apiRequest.er.addMessages(messages);
				}
				apiRequest.endTxn();
			}
		}
		if (apiRequest.isBulkOperation()) {
			EntityEvent event = new EntityEvent(apiRequest, null, null, null);
			apiRequest.appendBulkEvent(event);
		}
		// Bulk completion listeners fire only when allEvents is null.
		if (apiRequest.allEvents == null) {
			EntityListenerUtil.onBulkCompletionEventListeners(apiRequest);
		}
	}

	/**
	 * Returns the first value of the field's column in its table within the DO.
	 */
	protected Object getValue(DataObject dObj, Field field) throws DataAccessException {
		return dObj.getFirstValue(field.getTableName(), field.getColumnName());
	}

	@Deprecated
	protected void checkWriteProtection(DataObject doToEdit, EntityOperation operation) throws Exception {
		Criteria writeProtectCrit = this.entity.getWriteProtectCriteria();
		Field identifierField = EntityFields.getIdentifierField(this.entity);
		// Throws 4002 when the criteria is non-null and any row of the identifier table matches
		// it.
		Iterator iter = doToEdit.getRows(identifierField.getTableName(), writeProtectCrit);
		if (writeProtectCrit != null && iter.hasNext()) {
			throw new SDPAPIException(4002);
		}
	}
	
	/**
	 * For bulk requests, explicit entity IDs take precedence; otherwise each input bean supplies
	 * its own id. In edit these ids are paired by index with the input beans, so the bean array
	 * must be at least as long.
	 */
	protected Long[] getInputIds(APIRequest apiRequest) {
		Long[] ids = null;
		if (apiRequest.isBulkOperation()) {
			if (apiRequest.inputData.getEntityIDs() != null) {
				ids = apiRequest.inputData.getEntityIDs();
			} else {
				EntityBeanObject[] inputObj = apiRequest.inputData.getBeanObjectArrayInInput();
				ids = new Long[apiRequest.inputData.getBeanObjectArrayInInput().length];
				for(int i=0;i<inputObj.length;i++) {
					ids[i] = inputObj[i].getId();
				}
			}
		} else {
			ids = new Long[]{apiRequest.inputData.getEntityId()};
		}
		return ids;
	}

	public void edit(APIRequest apiRequest) {

		NavigationInfo originalNavInfo = apiRequest.navigationInfo;
		NavigationInfo navigationInfo = apiRequest.navigationInfo;

		//Retrieving all input's in edit
		EntityBeanObject[] entityJSONArr = null;
		if (apiRequest.isBulkOperation()) {
			entityJSONArr = apiRequest.inputData.getBeanObjectArrayInInput();
		} else {
			entityJSONArr = new EntityBeanObject[]{apiRequest.inputData.getBeanObjectInInput()};
		}
		EntityMessages messages = null;

		Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(apiRequest);

		if (apiRequest.isBulkOperation()) {
			EntityListenerUtil.onBulkInitiationEventListeners(apiRequest);
		}
		// ids[i] is edited with entityJSONArr[i].
		Long[] ids = this.getInputIds(apiRequest);
		for (int i = 0; i < ids.length; i++) {
			Long id = ids[i];
			messages = new EntityMessages(id);
			try {
				apiRequest.inputData.setCurrentEntityID(id);
				EntityBeanObject entityBeanObj = entityJSONArr[i];
				if(entityBeanObj == null)
					throw new SDPAPIException(4012, this.entity.getName());

				apiRequest.inputData.setCurrentBeanObject(entityBeanObj);

				//Retriving record from id
				DataObject oldDO = this.getEntityDO(id);

				// An empty DO means no record with this id exists, and the error names the
				// identifier field.
				if (oldDO.isEmpty()) {
					throw new SDPAPIException(4001, EntityFields.getIdentifierField(this.entity).getName());
				}

				navigationInfo = modifyNavigationInfo(id, originalNavInfo);

				apiRequest.navigationInfo = navigationInfo;

				if (APIFrameworkUtil.isRedirectRequired(apiRequest)) {
					APIFrameworkUtil.redirectRequest(apiRequest, entityBeanObj, id);
					continue;
				}

				entityIDMap = APIFrameworkUtil.getEntityIDMap(navigationInfo); // Co-relate post navigationInfo modification
				entityIDMap.put(this.entity.getName(), id);

				DataObject newDO = (DataObject) oldDO.clone(); //IMP: as we are working on same oldDO for json conversion in both edit and apply criteria, it has to be imutable..

				EntityBeanObject oldBean = internalConvertToJSON(apiRequest, oldDO);

				// withchanges is the stored record overlaid with the input. oldBean is then made
				// read-only so validators and listeners see the unmodified stored state.
				EntityBeanObject withchanges = (EntityBeanObject) oldBean.clone();
				withchanges.merge(entityBeanObj);
				oldBean.markreadonly(true);

				//Write protection check
				if (!checkWriteProtection(oldBean, EntityOperation.UPDATE)) {
					throw new SDPAPIException(this.entity.getErrorCode("write_protection").intValue());
				}

				// An AuthInfo already on the request is reused, but oldBean and parentInfo are
				// always overwritten for this item.
				AuthInfo authInfo = apiRequest.authInfo;
				if (authInfo == null) {
					authInfo = new AuthInfo(entity, EntityOperation.UPDATE, oldBean);
					authInfo.referringField = apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getRefField() : null;
					apiRequest.authInfo = authInfo;
				}
				entityBeanObj.setId(id);
				authInfo.oldBean = oldBean;
				authInfo.parentInfo = apiRequest.navigationInfo;
				if (!apiRequest.requestPolicy.isImport) {
					if (!isAuthorized(authInfo, null, entityBeanObj, apiRequest)) {
						throw new SDPAPIException(4002);
					}
				}

				// Validation and listeners work on the merged view, not the partial input.
				apiRequest.inputData.setCurrentBeanObject(withchanges);

				//Validating
				EntityValidatorUtil.getEntityValidatorInstance(this.entity).validateAndPreProcess(oldBean, withchanges);

				Map<String, FieldDiff> fieldDiff = EntityBeanUtil.getDiff(oldBean, withchanges);
				// For a no-op edit, the current record is returned without a transaction, history,
				// events or cache update. Sub-requests never take this shortcut. The finally block
				// still adds the messages.
				if (fieldDiff.isEmpty() && this.skipFieldDiffValidationForUpdate(oldBean, withchanges) && !apiRequest.isSubRequest()) {
					apiRequest.er.setData(this.get(id));
					continue;
				}

				EntityListenerUtil.beforeDBEventListeners(EntityListenerUtil.getEntityEvent(apiRequest, oldBean, withchanges, fieldDiff, messages));

				apiRequest.beginTxn();

				executePreDBOperations(apiRequest);

				updateDOForEdit(apiRequest, newDO);

				handleHTMLContent(withchanges, newDO, apiRequest, fieldDiff);
				((WritableDataObject) oldDO).makeImmutable();

				String hop = getOperationName(apiRequest);
				String historyDescription = getHistoryDescription(hop, entityBeanObj);
				List<FieldDiff> diffForHistory = addHistoryForOperation(id, hop, historyDescription, newDO, oldDO, navigationInfo, oldBean, withchanges);

				newDO = DataAccessUtil.getInstance().update(newDO, true);

				// The cache is updated only for cacheable entities, after the DB update but before
				// commit.
				if (this.entity.isCacheable()) {
					(ApiInterfaceUtil.getApiInterfaceImpl()).handleCache(this.entity, withchanges, id, EntityOperation.UPDATE);
				}

				propagateHistoryToParent(id, hop, historyDescription, newDO, navigationInfo, diffForHistory, null, entityIDMap, null);

				apiRequest.appendQEvent(new QEvent(this.entity, EntityOperation.UPDATE, apiRequest.navigationInfo, withchanges, oldBean));

				if (apiRequest.subRequest != null) {
					for (APIRequest.SubApiRequest re : apiRequest.subRequest) {
						if (re.parentField != null) {
							re.navigationInfo = new NavigationInfo(this.entity, id, re.parentField, apiRequest.navigationInfo);
						}
						re.reqPath = APIFrameworkUtil.getPath(re);
						APIHandler handler = re.entity.getHandlerInstance();
						handler.handleAPICall(re);
						if (re.er.getFinalStatus() == MessageType.FAILED) {
							if (re.parentField != null) {
								if (this.isSubReqErrorMsgNeeded()) {
									throw new SDPAPIException(4001, re.parentField.getName(), re.er.getResultJSON(re.operation));
								}
								throw new SDPAPIException(4001, re.parentField.getName());
							}
							throw new SDPAPIException(4004);
						}
					}
				}

				EntityBeanObject resultJSON = null;
				if (apiRequest.requestPolicy.isImport) {
					resultJSON = this.get(id, newDO);
				} else {
					resultJSON = this.get(id);
				}
				entityBeanObj.merge(resultJSON);

				// The diff is recomputed against the stored result, so the event and system log
				// reflect persisted values rather than the raw input.
				fieldDiff = EntityBeanUtil.getDiff(oldBean, entityBeanObj);
				apiRequest.appendEvent(EntityListenerUtil.getEntityEvent(apiRequest, oldBean, entityBeanObj, fieldDiff, messages));

				apiRequest.commitTxn();
				//System log
				populateSystemLog(entityBeanObj, EntityOperation.UPDATE, fieldDiff);
				if (!apiRequest.isSubRequest()) {
					apiRequest.er.setData(resultJSON);
				}
			} catch (Exception apiex) {
				messages.addFailure(apiex);
				if (apiex instanceof SDPAPIException) {
					if (((SDPAPIException) apiex).getErrorCode() == 1) {
						LOGGER.log(Level.FINE, "STOP_AND_CONSUME_EXECUTION thrown for entity: {0}", apiRequest.entity.getName());
					} else if (((SDPAPIException) apiex).getErrorCode() == 4510) {
						LOGGER.log(Level.FINE, "ABORT thrown for entity: {0}", apiRequest.entity.getName());
					}
					handleError(apiRequest, (SDPAPIException) apiex);
				} else {
					LOGGER.log(Level.SEVERE, apiex.getMessage(), apiex);
				}
			} finally {
				if (!APIFrameworkUtil.isRedirectRequired(apiRequest)) {
					apiRequest.er.addMessages(messages);
				}
				apiRequest.endTxn();
			}
		}
		if (apiRequest.isBulkOperation()) {
			EntityEvent event = new EntityEvent(apiRequest, null, null, null);
			apiRequest.appendBulkEvent(event);
		}
		if (apiRequest.allEvents == null) {
			EntityListenerUtil.onBulkCompletionEventListeners(apiRequest);
		}
	}

	/**
	 * Default allows the no-op shortcut for every edit; subclasses can return false to force a
	 * full update.
	 */
	protected boolean skipFieldDiffValidationForUpdate(EntityBeanObject oldBean, EntityBeanObject withChanges) {
		return true;
	}

	private String getOperationName(APIRequest request) {
		// convenienceOperationName overrides the default; otherwise ADD maps to "add" and every
		// other operation to "edit".
		return (request != null && request.convenienceOperationName != null) ? request.convenienceOperationName : (request.operation == EntityOperation.ADD ? CREATE_OPER : UPDATE_OPER);
	}

	/**
	 * Default null makes handleRecentItem do nothing.
	 */
	public JSONObject getRecentItemInputJSON(Long entityId, EntityBeanObject ebo) {
		return null;
	}

	/**
	 * Any failure is logged and swallowed, so a recent-item problem never fails the calling
	 * operation despite the throws clause.
	 */
	public void handleRecentItem(APIRequest apiRequest, EntityBeanObject ebo) throws Exception {
		try {
			Entity recentItemEntity = Entity.getByName("recent_item");
			JSONObject recentItemJSON = getRecentItemInputJSON(apiRequest.entityId, ebo);

			Field refField = EntityFields.getFieldByName(apiRequest.entity, "recent_item");

			if (recentItemJSON != null) {
				// The recent item is added as a child of this entity through its "recent_item"
				// field.
				APIRequest request = APIRequest.getInstance(new InputData(recentItemJSON, recentItemEntity, (Long) null, false), new NavigationInfo(apiRequest.entity, apiRequest.entityId, refField, null), true, EntityOperation.ADD);
				APIHandler handler = recentItemEntity.getHandlerInstance();
				handler.handleAPICall(request);
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Error while populating recent item", ex);
		}
	}

	public void deleteRecentItems(Long id, Entity entity) throws Exception {
	}
}
