/*
 * Implements the generic create, update, read, list, metrics, delete, trash and history operations
 * of an API entity on top of DataObjects and select queries. Add and edit work one record at a
 * time. For each record they resolve navigation and redirects, check authorization and validation,
 * and run before-DB listeners, then open a transaction, convert and write the record, queue
 * history, run sub-requests, re-read the saved record and commit. Lists, counts and metrics build
 * one SelectQuery from scoping, relationship, filter, search and trash criteria, then join any
 * tables the criteria or columns still need. Delete marks cascade children and the record as
 * deleted, deletes them physically in a second transaction, and falls back to a soft-delete
 * history when the record is still referenced. Named convenience operations are dispatched through
 * the nested DefaultOperations enum, and most behaviour can be changed through protected hooks
 * that return null, false, empty or their input here.
 */
package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.EntitySysLogger;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.JSONDOConverter;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.TupleProperty;
import com.calvodex.sdpod.v3api.entity.metadata.DynamicTableJoinUtil;
import com.calvodex.sdpod.v3api.etag.ETagStore;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListenerUtil;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.listener.QEvent;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.RuleParserException;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.ExperimentalFeature;
import com.calvodex.sdpod.v3api.utils.QueryComparator;
import com.calvodex.sdpod.v3api.utils.SDPersonalityUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PreDefaultEntityHandler extends AbstractEntityHandler {

	protected static final Logger LOGGER = Logger.getLogger(PreDefaultEntityHandler.class.getName());

	protected boolean systemLogEnabled;

	protected String[][] hiscols = {{"id", "HISTORYID"}, {"operation", "OPERATION"}, {"time", "OPERATIONTIME"},
			{"by", "OPERATIONOWNERID"}, {"description", "DESCRIPTION"}}; //NO I18N

	/**
	 * Operation names written into history and passed to getHistoryDescription; getOperationName
	 * picks add or edit from the request operation unless the request carries a convenience
	 * operation name, and delete passes the delete literal directly.
	 */
	protected static final String CREATE_OPER = "add";
	protected static final String UPDATE_OPER = "edit";

    protected static final String DELETE_OPER = "delete";

	protected static final String SEP = "_";

	/**
	 * Maps the JSON key of a history entry to its history-table column; getHistoryJSON reads each
	 * history row column through this map and handleHistoryGet resolves sort fields through it.
	 * Subclasses can supply a different map by overriding getHistoryColumns.
	 */
	protected Map<String, String> historyColumns = new HashMap<>();

    /**
     * Carry the same text as the rule context literals that getFilterCriteria and
     * getGlobalSearchCriteria pass to getRuleValidatorInstance.
     */
    protected static final String FILTER_CRITERIA = "filter_criteria";
    protected static final String G_SEARCH_CRITERIA = "g_search_criteria";

	/**
	 * Passes the entity to the base handler and fills historyColumns with the five default
	 * key-to-column pairs: id, operation, time, by and description.
	 */
	public PreDefaultEntityHandler(Entity entity) {
		super(entity);
		historyColumns.put("id", "HISTORYID"); //NO I18N
		historyColumns.put("operation", "OPERATION"); //NO I18N
		historyColumns.put("time", "OPERATIONTIME"); //NO I18N
		historyColumns.put("by", "OPERATIONOWNERID"); //NO I18N
		historyColumns.put("description", "DESCRIPTION"); //NO I18N
	}

	/**
	 * Picks the key under which list and count results are returned. Under a parent it is the
	 * referring field's name; otherwise the first path token of the current request when the
	 * entity has paths and a request is bound, else the entity's plural name. For example, a list
	 * reached through a parent field named tasks is keyed tasks, and TOTAL_COUNT and
	 * checkTupleLimit rely on this same key.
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

	/**
	 * Creates one record, or each record of a bulk input, each in its own transaction, so one
	 * failed record is reported in its own messages and the loop moves on to the next. Per record
	 * the order is: navigation and redirect, authorization (not for imports), validation,
	 * before-DB listeners, tuple limit, transaction, conversion, history, write, parent history,
	 * sub-requests, re-read, after event, commit and system log. Bulk requests get initiation
	 * listeners before the loop and one bulk event after it.
	 */
	public void add(APIRequest apiRequest) {

		// Kept unchanged so every record starts from the request's own navigation, because
		// modifyNavigationInfo's result is written back into apiRequest.navigationInfo for each
		// record.
		NavigationInfo originalNavInfo = apiRequest.navigationInfo;
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		EntityMessages messages = null;
		EntityBeanObject[] entityJSONArr = null;
		if (apiRequest.isBulkOperation()) {
			entityJSONArr = apiRequest.inputData.getBeanObjectArrayInInput();
		} else {
			entityJSONArr = new EntityBeanObject[]{apiRequest.inputData.getBeanObjectInInput()};
		}

		// Computed once from the incoming request and then recomputed per record after navigation
		// has been modified, so parent history sees the navigation actually used.
		Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(apiRequest);

		if (apiRequest.isBulkOperation()) {
			EntityListenerUtil.onBulkInitiationEventListeners(apiRequest);
		}

		for (EntityBeanObject entityJSON : entityJSONArr) {
			Long id = null;
			messages = new EntityMessages();
			try {
				// A null entry in the input array fails only this record, with 4012 naming the
				// entity.
				if(entityJSON == null)
					throw new SDPAPIException(4012, this.entity.getName());

				// Set before any hook runs so that validators, listeners and checkTupleLimit read
				// the record currently being processed from inputData.
				apiRequest.inputData.setCurrentBeanObject(entityJSON);

				navigationInfo = modifyNavigationInfo(null, originalNavInfo);
        		EntityBeanUtil.snipIdForAdd(entityJSON);
				apiRequest.navigationInfo = navigationInfo;

				// When the navigation resolves to another handler, the record is handed over and
				// skipped here; the finally block then does not add this record's messages to the
				// response, but still ends the transaction.
				if (APIFrameworkUtil.isRedirectRequired(apiRequest)) {
					APIFrameworkUtil.redirectRequest(apiRequest, entityJSON, null);
					continue;
				}

				entityIDMap = APIFrameworkUtil.getEntityIDMap(apiRequest); // Co-relate post navigationInfo modification

				Field field = EntityFields.getIdentifierField(this.entity);
				// Imports skip authorization; otherwise a fresh ADD AuthInfo with the parent
				// navigation and referring field is stored on the request so later hooks can read
				// it, and a failed check throws 4002.
				if (!apiRequest.requestPolicy.isImport) {
					AuthInfo authInfo = new AuthInfo(this.entity, EntityOperation.ADD);
					authInfo.parentInfo = apiRequest.navigationInfo;
					authInfo.referringField = apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getRefField() : null;
					apiRequest.authInfo = authInfo;
					if (!isAuthorized(authInfo, null, entityJSON, apiRequest)) {
						throw new SDPAPIException(4002);
					}
				}
				// Validation gets null as the old bean because the record does not exist yet; the
				// input bean itself is checked and pre-processed.
				EntityValidatorUtil.getEntityValidatorInstance(this.entity).validateAndPreProcess(null, entityJSON);

				// Before-DB listeners run for normal requests and for retrospective imports, but
				// not for other imports.
				if (!apiRequest.requestPolicy.isImport || apiRequest.requestPolicy.isRetrospectiveImport) {
					EntityEvent evt = EntityListenerUtil.getEntityEvent(apiRequest, null, entityJSON, null, messages);
					EntityListenerUtil.beforeDBEventListeners(evt);
				}

				// checkTupleLimit counts existing records through an internal _total_count
				// request; when a configured limit is reached, the record fails with the entity's
				// tuple_properties error code before any transaction opens.
				if ( this.checkTupleLimit(apiRequest) == false ) {
					throw new SDPAPIException(this.entity.getErrorCode("tuple_properties").intValue());
				}

				// The transaction opens only after every check above has passed; endTxn in the
				// finally block runs for the record either way.
				apiRequest.beginTxn();

				// Conversion & DB Processing
				DataObject dobj = convertToDO(apiRequest);
				// History is queued before the write, so rows the older history path adds to dobj
				// are saved by the same update call, and history sub-requests are queued to run
				// with the sub-requests below.
				String historyDescription = getHistoryDescription(CREATE_OPER, entityJSON);
				addHistoryForOperation(this.getValue(dobj, field), CREATE_OPER, historyDescription, dobj, null, navigationInfo, null, entityJSON);

				// The update returns the saved DataObject, and the new identifier is read from it
				// afterwards rather than from the input.
				dobj = DataAccessUtil.getInstance().update(dobj, true);

				// A null field diff makes handleHTMLContent store every HTML field present in the
				// input bean.
				handleHTMLContent(entityJSON, dobj, apiRequest, null);
				id = (Long) this.getValue(dobj, field);
				EntityBeanObject partialObj = getPartialFieldsForParentHistory(dobj);

				// Parent history receives partial fields taken from the saved rows and the id map
				// computed for this record.
				propagateHistoryToParent(id, CREATE_OPER, historyDescription, dobj, navigationInfo, null, partialObj, entityIDMap, null);
				apiRequest.appendQEvent(new QEvent(this.entity, EntityOperation.ADD, apiRequest.navigationInfo, entityJSON, null));

				// Sub-requests queued during this record, such as the history sub-request, run
				// inside the same transaction. Each one with a parent field gets navigation
				// pointing at the new record, and any failed sub-request throws before the commit,
				// so this record fails as a whole.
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
								// isSubReqErrorMsgNeeded is false by default; when true, the
								// failed sub-request's result JSON is carried in the 4001 error
								// naming the parent field.
								if (this.isSubReqErrorMsgNeeded()) {
									throw new SDPAPIException(4001, re.parentField.getName(), re.er.getResultJSON(re.operation));
								}
								throw new SDPAPIException(4001, re.parentField.getName());
							}
							// A failed sub-request with no parent field fails the record with
							// 4004.
							throw new SDPAPIException(4004);
						}
					}
				}

				EntityBeanObject resultJSON = null;
				// Imports build the response from the DataObject just saved; other requests
				// re-read through get, which can serve or fill the entity cache.
				if (apiRequest.requestPolicy.isImport) {
					resultJSON = this.get(id, dobj);
				} else {
					resultJSON = this.get(id);
				}
				// Stored values are merged into the input bean, so the after event and the system
				// log see both the input keys and the values actually stored.
				entityJSON.merge(resultJSON);

				// The after event is queued before the commit, while the system log is written
				// only after the commit succeeded.
				apiRequest.appendEvent(EntityListenerUtil.getEntityEvent(apiRequest, null, entityJSON, null, null));
				apiRequest.commitTxn();

				// System log
				populateSystemLog(entityJSON, EntityOperation.ADD);

				messages.setEntityID(id);

				// Only top-level requests set response data; a single add also gets a Location
				// header of the request path plus a slash and the id, for example path/42 for id
				// 42.
				if (!apiRequest.isSubRequest()) {
					apiRequest.er.setData(resultJSON);
					if (!apiRequest.isBulkOperation()) {
						apiRequest.er.setLocationHeader(APIFrameworkUtil.getPath(apiRequest) + "/" + id);
					}
				}
			} catch (Exception apiex) {
				// Every exception fails only the current record: SDPAPIExceptions, including the
				// stop and abort codes logged above, are passed to handleError, and other
				// exceptions are logged as severe.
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
				// endTxn runs for every record, committed or failed, so the next record starts
				// without an open transaction.
				if (!APIFrameworkUtil.isRedirectRequired(apiRequest)) {
					apiRequest.er.addMessages(messages);
				}
				apiRequest.endTxn();
			}
		}
		// One bulk event without beans is appended after all records so listeners can see the
		// outcome of the whole batch.
		if (apiRequest.isBulkOperation()) {
			EntityEvent event = new EntityEvent(apiRequest, null, null, null);
			apiRequest.appendBulkEvent(event);
		}
		// Completion listeners are invoked from here only when the request's allEvents is null.
		if (apiRequest.allEvents == null) {
			EntityListenerUtil.onBulkCompletionEventListeners(apiRequest);
		}
	}

	/**
	 * Reads the field's column from the first row of the field's table; add uses it to read the
	 * identifier before and after the write.
	 */
	protected Object getValue(DataObject dObj, Field field) throws DataAccessException {
		return dObj.getFirstValue(field.getTableName(), field.getColumnName());
	}

	/**
	 * Fails with 4002 when any row of the identifier table in doToEdit matches the entity's
	 * write-protect criteria; edit and delete call the overload that takes a bean and returns a
	 * boolean.
	 */
	@Deprecated
	protected void checkWriteProtection(DataObject doToEdit, EntityOperation operation) throws Exception {
		Criteria writeProtectCrit = this.entity.getWriteProtectCriteria();
		Field identifierField = EntityFields.getIdentifierField(this.entity);
		Iterator iter = doToEdit.getRows(identifierField.getTableName(), writeProtectCrit);
		if (writeProtectCrit != null && iter.hasNext()) {
			throw new SDPAPIException(4002);
		}
	}
	
	/**
	 * Returns the ids for edit: a bulk request's explicit id list when present, else the id of
	 * each bulk input bean in input order, else the single entity id. Edit pairs ids[i] with the
	 * i-th input bean, so both arrays must line up by position.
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

	/**
	 * Updates one or many records, each in its own transaction. Per record it loads the stored
	 * DataObject, resolves navigation, builds the stored bean and a merged bean, checks write
	 * protection and authorization, validates and skips unchanged records. Otherwise it runs
	 * listeners and queued pre-DB operations, applies changes to a clone, records history, writes,
	 * refreshes the cache, propagates history, runs sub-requests, re-reads and commits. Failures
	 * stay per record.
	 */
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
		// The loop runs over the ids and reads the input bean at the same position, so a bulk
		// request needs one input bean per id in matching order.
		Long[] ids = this.getInputIds(apiRequest);
		for (int i = 0; i < ids.length; i++) {
			Long id = ids[i];
			messages = new EntityMessages(id);
			try {
				// The current id is set before loading so that hooks reading inputData during this
				// record see it.
				apiRequest.inputData.setCurrentEntityID(id);
				EntityBeanObject entityBeanObj = entityJSONArr[i];
				if(entityBeanObj == null)
					throw new SDPAPIException(4012, this.entity.getName());

				apiRequest.inputData.setCurrentBeanObject(entityBeanObj);

				//Retriving record from id
				DataObject oldDO = this.getEntityDO(id);

				// A record that does not exist fails with 4001 naming the identifier field.
				if (oldDO.isEmpty()) {
					throw new SDPAPIException(4001, EntityFields.getIdentifierField(this.entity).getName());
				}

				navigationInfo = modifyNavigationInfo(id, originalNavInfo);

				apiRequest.navigationInfo = navigationInfo;

				if (APIFrameworkUtil.isRedirectRequired(apiRequest)) {
					APIFrameworkUtil.redirectRequest(apiRequest, entityBeanObj, id);
					continue;
				}

				// Rebuilt from the modified navigation and extended with this entity's own id, for
				// use when history is propagated to the parent.
				entityIDMap = APIFrameworkUtil.getEntityIDMap(navigationInfo); // Co-relate post navigationInfo modification
				entityIDMap.put(this.entity.getName(), id);

				DataObject newDO = (DataObject) oldDO.clone(); //IMP: as we are working on same oldDO for json conversion in both edit and apply criteria, it has to be imutable..

				// The stored bean is converted with isInternalReq set, which internalConvertToJSON
				// clears again after conversion.
				EntityBeanObject oldBean = internalConvertToJSON(apiRequest, oldDO);

				// The merged bean starts as a copy of the stored bean with the input merged over
				// it, so fields absent from the input keep their stored values; the stored bean is
				// then marked read-only before hooks receive it.
				EntityBeanObject withchanges = (EntityBeanObject) oldBean.clone();
				withchanges.merge(entityBeanObj);
				oldBean.markreadonly(true);

				//Write protection check
				if (!checkWriteProtection(oldBean, EntityOperation.UPDATE)) {
					// A record that fails the write-protection check fails with the entity's
					// write_protection error code, before authorization is checked.
					throw new SDPAPIException(this.entity.getErrorCode("write_protection").intValue());
				}

				// An AuthInfo already present on the request is reused; its old bean and parent
				// navigation are refreshed for each record.
				AuthInfo authInfo = apiRequest.authInfo;
				if (authInfo == null) {
					authInfo = new AuthInfo(entity, EntityOperation.UPDATE, oldBean);
					authInfo.referringField = apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getRefField() : null;
					apiRequest.authInfo = authInfo;
				}
				entityBeanObj.setId(id);
				authInfo.oldBean = oldBean;
				authInfo.parentInfo = apiRequest.navigationInfo;
				// Imports skip authorization; the check receives the input bean with its id set,
				// not the merged bean.
				if (!apiRequest.requestPolicy.isImport) {
					if (!isAuthorized(authInfo, null, entityBeanObj, apiRequest)) {
						throw new SDPAPIException(4002);
					}
				}

				// From here on the merged bean is the current bean, so validators, listeners and
				// the converter see the full record rather than the partial input.
				apiRequest.inputData.setCurrentBeanObject(withchanges);

				//Validating
				EntityValidatorUtil.getEntityValidatorInstance(this.entity).validateAndPreProcess(oldBean, withchanges);

				// When the diff is empty, skipFieldDiffValidationForUpdate allows it (true by
				// default) and the request is top-level, the stored record is returned without a
				// write. No transaction is opened and no listener fires, but the finally block
				// still adds this record's messages.
				Map<String, FieldDiff> fieldDiff = EntityBeanUtil.getDiff(oldBean, withchanges);
				if (fieldDiff.isEmpty() && this.skipFieldDiffValidationForUpdate(oldBean, withchanges) && !apiRequest.isSubRequest()) {
					apiRequest.er.setData(this.get(id));
					continue;
				}

				// Before-DB listeners receive the stored bean, the merged bean and the diff before
				// any transaction opens.
				EntityListenerUtil.beforeDBEventListeners(EntityListenerUtil.getEntityEvent(apiRequest, oldBean, withchanges, fieldDiff, messages));

				apiRequest.beginTxn();

				// Queued pre-DB operations run inside this record's transaction and before the
				// entity's own update.
				executePreDBOperations(apiRequest);

				// Changes are applied to the clone, so oldDO keeps the stored values that the
				// history diff compares against.
				updateDOForEdit(apiRequest, newDO);

				// With a diff given, only HTML fields that changed are stored.
				handleHTMLContent(withchanges, newDO, apiRequest, fieldDiff);
				((WritableDataObject) oldDO).makeImmutable();

				// getOperationName gives the convenience operation name when set, otherwise edit
				// for this update.
				String operationName = getOperationName(apiRequest);
				String historyDescription = getHistoryDescription(operationName, entityBeanObj);
				// The returned differences are reused when history is propagated to the parent.
				List<FieldDiff> diffForHistory = addHistoryForOperation(id, operationName, historyDescription, newDO, oldDO, navigationInfo, oldBean, withchanges);

				newDO = DataAccessUtil.getInstance().update(newDO, true);

				// Cacheable entities get the cache refreshed with the merged bean after the write,
				// inside the transaction.
				if (this.entity.isCacheable()) {
					ApiInterfaceUtil.getApiInterfaceImpl().handleCache(this.entity, withchanges, id, EntityOperation.UPDATE);
				}

				propagateHistoryToParent(id, operationName, historyDescription, newDO, navigationInfo, diffForHistory, null, entityIDMap, null);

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
				// The re-read record is merged into the input bean and the diff recomputed against
				// it, so the after event and system log reflect stored values rather than raw
				// input.
				entityBeanObj.merge(resultJSON);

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
	 * Hook for edit: returning false sends an unchanged record through the full update path.
	 * Returns true here, so records whose diff is empty are not written.
	 */
	protected boolean skipFieldDiffValidationForUpdate(EntityBeanObject oldBean, EntityBeanObject withChanges) {
		return true;
	}

	/**
	 * Prefers the request's convenience operation name; otherwise add for an ADD operation and
	 * edit for any other, for example edit when a plain update carries no convenience name.
	 */
	private String getOperationName(APIRequest request) {
		return (request != null && request.convenienceOperationName != null) ? request.convenienceOperationName : (request.operation == EntityOperation.ADD ? CREATE_OPER : UPDATE_OPER);
	}

	/**
	 * Hook giving the input for a recent-item record of the entity; null here means
	 * handleRecentItem creates nothing.
	 */
	public JSONObject getRecentItemInputJSON(Long entityId, EntityBeanObject ebo) {
		return null;
	}

	/**
	 * Creates a recent_item record through an internal ADD request under the current entity when
	 * getRecentItemInputJSON returns input. Any failure is logged and not rethrown, so the GET
	 * that called it still succeeds.
	 */
	public void handleRecentItem(APIRequest apiRequest, EntityBeanObject ebo) throws Exception {
		try {
			Entity recentItemEntity = Entity.getByName("recent_item");
			JSONObject recentItemJSON = getRecentItemInputJSON(apiRequest.entityId, ebo);

			Field refField = EntityFields.getFieldByName(apiRequest.entity, "recent_item");

			if (recentItemJSON != null) {
				APIRequest request = APIRequest.getInstance(new InputData(recentItemJSON, recentItemEntity, null, false), new NavigationInfo(apiRequest.entity, apiRequest.entityId, refField, null), true, EntityOperation.ADD);
				APIHandler handler = recentItemEntity.getHandlerInstance();
				handler.handleAPICall(request);
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Error while populating recent item", ex);
		}
	}

	/**
	 * Hook called by handleDelete after the record is removed; does nothing here.
	 */
	public void deleteRecentItems(Long id, Entity entity) throws Exception {
	}

	/**
	 * Handles a single GET: resolves navigation and redirects, reads the record, then checks
	 * authorization against the bean just read. When unauthorized, the response holds partial
	 * fields plus a 4002 failure if canReturnPartialFieldsForUnauthorizedGet allows it, else it
	 * fails. Allowed values, recent items, permissions, meta info and links are added on request
	 * flags, and client GETs of ETag-enabled entities get an ETag. Failures are captured in the
	 * messages and not thrown.
	 */
	public APIResult getEntity(Long id, APIRequest apiRequest)
	{
		EntityMessages messages = new EntityMessages(id); 
		try
		{
			Map<String,Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(apiRequest);
			EntityBeanObject obj = null;
			
			NavigationInfo originalNavInfo	= apiRequest.navigationInfo;
			apiRequest.navigationInfo = modifyNavigationInfo(id, originalNavInfo);			
	  		// On redirect the request's result is cleared and the current response wrapper is
	  		// returned.
	  		if(APIFrameworkUtil.isRedirectRequired(apiRequest))
	  		{
	  			APIFrameworkUtil.redirectRequest(apiRequest);
	  			apiRequest.result=null;
	  			return  new APIResult(apiRequest.er);
	  		}
	  		
	  		entityIDMap = APIFrameworkUtil.getEntityIDMap(apiRequest.navigationInfo);
	  		entityIDMap.put(apiRequest.entity.getName(), apiRequest.entityId);
			obj = get(id);
			AuthInfo authInfo = new AuthInfo(entity,EntityOperation.GET);
			authInfo.parentInfo = apiRequest.navigationInfo;
			authInfo.referringField = apiRequest.navigationInfo!=null?apiRequest.navigationInfo.getRefField():null;
			apiRequest.authInfo = authInfo;
			// The bean is read before the authorization check because the check needs the record's
			// values.
			boolean isAuthorized = isAuthorized(authInfo,null,obj,apiRequest);
			if(!isAuthorized)
			{
				if(canReturnPartialFieldsForUnauthorizedGet())
				{
					obj = getPartialData(id);
					messages.addFailure(new SDPAPIException(4002));
				}
				else
				{
					throw new SDPAPIException(4002);
				}
			}
			else
			{
				if(apiRequest.inputData.isAllowedValuesNeeded())
				{
					fillAllowedValues(apiRequest.inputData,apiRequest.er,obj);
				}
				if(apiRequest.inputData.isAddRecentItemEnabled()) {
					 handleRecentItem(apiRequest, obj);
				}
			}
	        if(apiRequest.inputData.isPermissionsNeeded())
	        {
	            Object permissions = getPermissions(id, apiRequest);
	            apiRequest.er.setPermissions(permissions);
	        }
	        if(apiRequest.inputData.isMetaInfoNeeded())
	        {
	        	apiRequest.er.setMetaInfo(getMetaInfoFor(apiRequest));
	        }
	        if(apiRequest.inputData.isHateoasNeeded())
    		{
	        	// The request operation is saved before getLinks and put back afterwards.
	        	EntityOperation operation = apiRequest.operation;
	        	JSONArray links = getLinks(id,apiRequest,obj,false,null);
	        	apiRequest.operation = operation;
    			apiRequest.er.setLinks(links);
    		}
    		// Messages are added before the data, so a partial 4002 result carries both the
    		// failure and the partial bean.
    		apiRequest.er.addMessages(messages);
			scopeEntityData(apiRequest, obj);
			apiRequest.er.setData(obj);
			if(entity.etagEnabled() && apiRequest.requestPolicy.fromClient && apiRequest.operation == EntityOperation.GET)
			{
				apiRequest.er.setETag(ETagStore.getETag(obj));
			}
	        
		}
		catch(Exception apiex)
		{
			messages.addFailure(apiex);
			apiRequest.er.addMessages(messages);
		}

		return new APIResult(apiRequest.er);
	
	}
	/**
	 * Hook for extra top-level response keys chosen from the include list; null adds nothing.
	 */
	protected HashMap<String, Object> getAdditionalData(List<String> includeList)
	{
		return null;
	}
  
	/**
	 * Operations offered in list view: edit and delete for one record, and add, edit and delete
	 * when no record id is given.
	 */
	protected List<String> getOperationListForListView(Long eid){
		if(eid != null){
		    return Arrays.asList(new String[]{"edit", "delete"});
		}
		return Arrays.asList(new String[]{"add", "edit", "delete"});
	}
	/**
	 * Builds links for the record but attaches them under _links only for a record in list view.
	 */
	protected void addLinks(Long eid,APIRequest apiRequest,EntityBeanObject eob,boolean forListView) throws Exception
  	{
  		JSONArray links = getLinks(eid,apiRequest,eob,forListView);
  		if(eid!=null && forListView)
  		{
  			eob.put("_links",links);
  		}
  	}
	/**
	 * Hook for getEntity; false makes an unauthorized GET fail instead of returning partial
	 * fields.
	 */
	protected boolean canReturnPartialFieldsForUnauthorizedGet()
	{
		return false;
	}
	/**
	 * Hook for permissions in a GET response; null here.
	 */
	protected Object getPermissions(Long entityId, APIRequest apiReq){
        return null;
    }
	/**
	 * Binds the request to the APIContext for the read so conversion sees it, and removes it in
	 * finally even when the read fails.
	 */
	public EntityBeanObject get(APIRequest apiRequest) throws Exception
	{
		APIContext.setAPIrequest(apiRequest);
		try
		{
			return get(apiRequest.entityId);
		}
		finally
		{
			APIContext.removeAPIRequest();
		}
	}
	/**
	 * Serves the record from the entity cache when the entity is cacheable and the cache has it;
	 * on a miss it loads and converts the DataObject and, for cacheable entities, puts the result
	 * in the cache.
	 */
	public EntityBeanObject get(Long id) throws Exception
	{
		EntityBeanObject toRet = null;
		if(this.entity.isCacheable())
		{
			toRet = (EntityBeanObject)ApiInterfaceUtil.getApiInterfaceImpl().getFromCache(entity,id);
			if(toRet!=null)
			{
			return toRet;
			}   		 
		}
		DataObject dobj = getEntityDO(id);
		toRet = get(id,dobj);
		if(this.entity.isCacheable())
		{
			ApiInterfaceUtil.getApiInterfaceImpl().handleCache(entity, toRet, id,EntityOperation.GET);
		}
		return toRet;
	}
	/**
	 * Fails with 4001 naming the identifier field when the DataObject is empty, else converts it
	 * with the request currently bound to the APIContext.
	 */
	public EntityBeanObject get(Long id,DataObject dobj) throws Exception{
		if(dobj.isEmpty())
		{

			throw new SDPAPIException(4001,EntityFields.getIdentifierField(entity).getName());
		}
		return convertToJSON(APIContext.getAPIRequest(),dobj);
	}
	    
	 
	/**
	 * Under dynamic table joins the query selects only the partial fields asked for, through
	 * getRequiredFieldsForSelectQuery; otherwise it starts from the base query without select
	 * columns.
	 */
	protected SelectQuery getSelectQueryForPartialData(Entity referringEntity, Field referringField, List<String> partialFieldsRequired) throws Exception{
	    if(APIFrameworkUtil.isDynamicTableJoinAllowed(entity)) {
	        ListInfo listInfo = new ListInfo();
	        listInfo.setFieldsRequired(partialFieldsRequired);
	        return getSelectQueryWithRequiredFields(getRequiredFieldsForSelectQuery(listInfo));
	    } else {
	        return getSelectQueryWithoutSelectColumns();
	    }
	}
	
	
	
	/**
	 * Stores one column value in a partial bean. A reference field becomes a partial bean of the
	 * referenced entity holding only the id as text, or JSON null for a null id; other fields go
	 * through the entity transformer. For example, value 7 on a reference field becomes a partial
	 * bean with id "7".
	 */
	protected void putInPartialObject(EntityBeanObject obj,String colName,Object value) throws Exception
	{
		Field field = EntityFields.getFieldByName(entity,colName);
		Entity refEntity = field.getRefEntity();
		if(refEntity != null){
			Long  refEntityId =  (Long)value;
				if(refEntityId == null) {
            obj.put(field, JSONObject.NULL);
        } else{
				EntityBeanObject refEntityBeanObj = refEntity.getNewBeanObject();
				refEntityBeanObj.setPartialObject(true);
				refEntityBeanObj.put("id", String.valueOf(refEntityId));
            obj.put(field,refEntityBeanObj);
        }
		}
			else {
				  EntityTransformer transformer = entity.getTransformer();
				  value = transformer.getTransformedValue(field, value,null);
		    obj.put(field,value);
		    }
	}
	
	  
	 
	/**
	 * Partial data looked up by identifier values.
	 */
	public JSONArray getPartialData(Long[] ids) throws Exception
	{
		return getPartialData(ids,EntityFields.getIdentifierField(entity).getName());
	}
	
	/**
	 * Copies only the entity's partial fields out of a full bean, so a cached record answers a
	 * partial lookup without a query.
	 */
	protected EntityBeanObject getPartialDataFromEntityJSON(Long id,JSONObject entityJSON) throws Exception
	{
		List<Field> partialFields = EntityFields.getPartialFields(entity);
		EntityBeanObject beanObj = entity.getNewBeanObject();
		beanObj.setPartialObject(true);
		
		for(Field field : partialFields)
		{
			Object value = entityJSON.opt(field.getName());
			beanObj.put(field, value);
		}
		return beanObj;
	}
	/**
	 * Cacheable entities answer from the cache when the record is there; otherwise the record is
	 * queried by the identifier field.
	 */
	public EntityBeanObject getPartialData(Long id) throws Exception
	{
		if(this.entity.isCacheable()){
			EntityBeanObject ebo = (EntityBeanObject)ApiInterfaceUtil.getApiInterfaceImpl().getFromCache(entity, id);
			if(ebo!=null)
			{
				return getPartialDataFromEntityJSON(id, ebo);
			}
		}

		return getPartialData(id,EntityFields.getIdentifierField(entity).getName());
	}
	
	/**
	 * Single-value form of the array lookup: null when no record matches, else the first bean
	 * returned.
	 */
	public EntityBeanObject getPartialData(Object val,String fieldName) throws Exception
	{
		Object[] valArr = new Object[]{val};
		JSONArray entityJSONArr = getPartialData(valArr,fieldName);
		if(entityJSONArr.length() == 0)
		{
			return null;
		}
		return (EntityBeanObject)entityJSONArr.get(0);
	}
	
	/**
	 * Builds one query for all values. With no partial fields defined, it makes one partial bean
	 * per value holding only the lookup field and does not touch the database. Otherwise it joins
	 * and selects each partial field, ANDs an in-list criteria on the lookup column with any
	 * criteria already on the query, and converts the rows, so a value with no match produces no
	 * entry.
	 */
	public JSONArray getPartialData(Object[] valArr,String fieldName) throws Exception
	{
		List<Field> partialFields = EntityFields.getPartialFields(entity);
		Field critField = EntityFields.getFieldByName(entity,fieldName);
		SelectQuery query = getSelectQueryForPartialData(entity,critField,null);
		JSONArray list = new JSONArray(); 
		if(partialFields.size()==0)
		{
			for(int i=0;i<valArr.length;i++)
			{
				EntityBeanObject row = entity.getNewBeanObject();
				row.setPartialObject(true);
				row.put(fieldName, valArr[i]);
				list.put(row);
			}
		}
		else
		{
			
			for(Field field:partialFields)
			{
				addJoinToQuery(query, field);
				// A field without a column still gets its join but adds no select column.
				Column col = getColumn(field);
				if(col != null)
				{
					query.addSelectColumn(col);
				}
			}
			Column critCol = Column.getColumn(critField.getTableName(), critField.getColumnName());
			// comparator 8: value in the given array
			Criteria crit = new Criteria(critCol,valArr,8);
			Criteria origCrit = query.getCriteria();
			if(origCrit == null)
			{
				query.setCriteria(crit);
			}
			else
			{
				query.setCriteria(origCrit.and(crit));
			}
			
			list = JSONDOConverter.converToJSONArray(query, entity,null,null);
		}
		return list;
	}
	
	/**
	 * Returns one JSON object per position of ids: found records first, each with id and a display
	 * name, then an id-only object for each requested id not found, in the order of ids. With a
	 * requested id repeated and found, fewer objects are filled than the array length and the last
	 * slots stay null.
	 */
	public JSONObject[] getDisplayText(Long[] ids) throws Exception
	{
		JSONObject[] toRet = null;
		
		JSONArray entityJSONArr = getPartialData(ids);
		toRet = new JSONObject[ids.length];
		ArrayList<Long> existingIds = new ArrayList<Long>();
		List<Field> fields = EntityFields.getUniqueFields(entity);
		for(int i=0;i<entityJSONArr.length();i++)
		{
			EntityBeanObject eob = (EntityBeanObject)entityJSONArr.get(i);
			toRet[i] = new JSONObject();
			toRet[i].put("id", eob.getId().toString());
			existingIds.add(eob.getId());
			String displayName = null;
			// With no unique fields the name key is used; otherwise non-null unique values are
			// joined with commas in field order, for example code A1 and title Pump give A1,Pump.
			if(fields == null || fields.size() == 0){
				displayName = eob.optString("name");
			}
			else {
				for(Field field : fields){
					Object val = eob.opt(field);
					if(val != null)
					{
						displayName = (displayName!=null? displayName+",":"")+val.toString();
					}
					// the "name" field, when present, alone decides the display name
					if(field.getName().equals("name")){
						displayName = val != null ? val.toString() : null;
						break;
					}
				}
			}
			
			if(displayName != null)
			{
				toRet[i].put("name", displayName);
			}
		}
		
		// Missing ids fill the slots after the found records, in the order they were requested.
		int index = entityJSONArr.length();
		for(Long id:ids)
		{
			if(!existingIds.contains(id))
			{
				toRet[index]=new JSONObject();
				toRet[index].put("id", id.toString());
				index++;
			}
		}
		return toRet;
	}
	
	
  
	/**
	 * Base query for counts and metrics: scoping rules and entity scope first, then filter, search
	 * and trash criteria ANDed in that order, each skipped when null. Unlike the list query it
	 * adds no select columns, sort or global search, and it always passes true to
	 * getCriteriaForTrashEntities.
	 */
	private SelectQuery getSelectQueryForMetrics(ListInfo input,NavigationInfo navigationInfo) throws Exception {
		SelectQuery query;
		if(APIFrameworkUtil.isDynamicTableJoinAllowed(entity)) {
			query = getSelectQueryWithRequiredFields(getRequiredFieldsForSelectQuery(input));
		} else {
			query = getSelectQueryWithoutSelectColumns();
		}
		applyScopingRulesForSelectQuery(query, APIContext.getAPIRequest());
		applyEntityScope(query);
		Criteria origCriteria = query.getCriteria();
		Criteria filterCriteria = getFilterCriteria(query,input,navigationInfo);
		if(origCriteria == null){
			origCriteria = filterCriteria;
		} else{
			if(filterCriteria != null){
				origCriteria = origCriteria.and(filterCriteria);
			}
		}
		Criteria searchCriteria = getSearchCriteria(input,query);
		if(origCriteria == null){
			origCriteria = searchCriteria;
		}
		else{
			if(searchCriteria != null){
				origCriteria = origCriteria.and(searchCriteria);
			}
		}
		Criteria trashCriteria = getCriteriaForTrashEntities(true);
		if(origCriteria == null){
			origCriteria = trashCriteria;
		}else{
			if(trashCriteria != null){
				origCriteria = origCriteria.and(trashCriteria);
			}
		}
		if(origCriteria != null){
			query.setCriteria(origCriteria);
		}
		return query;
	}
	/**
	 * Counts records matching the metrics query for the given list input and navigation.
	 */
	public long getTotalCount(ListInfo input,NavigationInfo navigationInfo) throws Exception 
	{
		SelectQuery query = getSelectQueryForMetrics(input, navigationInfo);
		return getTotalCount(query);
	}
	
	

	/**
	 * Builds a column aliased name:fun, or holder.name:fun when the field is dynamic or grouped,
	 * and wraps it in the aggregate named by fun: sum, count, avg, max or min, in any letter case.
	 * The alias keeps fun as given and is set again on the aggregate column returned; any other
	 * fun leaves a plain column. For example, field cost with SUM gives alias cost:SUM.
	 */
	protected Column getFunctionalColumn(Field field, String fun){
		String columnAlias = field.getName();
		String holderName = null;
		if ( field.isDynamicField() ) {
			holderName = ( (DynamicField)field ).getUdfHolder().getName();
		} else if (field.getGroup() != null) {
			holderName = field.getGroup(); 
		}
		if (  holderName == null ) {
			columnAlias = String.format("%s:%s", field.getName(), fun);
		} else {
			columnAlias = String.format("%s.%s:%s", holderName,field.getName(), fun);
		}
		Column toRet = Column.getColumn(field.getTableName(),field.getColumnName(), columnAlias);
		if(fun != null)
		{
			fun = fun.toLowerCase();
			if("sum".equals(fun)){
				toRet = toRet.summation();
				toRet.setColumnAlias(columnAlias);
			}
			else if("count".equals(fun)){
				toRet = toRet.count();
				toRet.setColumnAlias(columnAlias);
			}
			else if("avg".equals(fun)){
				toRet = toRet.average();
				toRet.setColumnAlias(columnAlias);
			}
			else if("max".equals(fun)){
				toRet = toRet.maximum();
				toRet.setColumnAlias(columnAlias);
			}
			else if("min".equals(fun)){
				toRet = toRet.minimum();
				toRet.setColumnAlias(columnAlias);
			}
		}

		return toRet;
	}

	/**
	 * Turns each group-by path, such as owner.name or holder.field:count, into a group column that
	 * is also selected. Each dotted segment may end in :fun. A reference segment joins the
	 * referenced entity's main table once and moves the lookup to that entity; a UDF holder
	 * segment resolves its dynamic field, joins its table and adds the column at once. The last
	 * ordinary field found becomes the group column, aliased by the full path or by
	 * getFunctionalColumn when a function is given.
	 */
	private void handleGroupByClause(SelectQuery query, ListInfo input) throws Exception {
		List<String> groupby = input.getGroupByFields();
		List<String> joinedTables = new ArrayList<String>();
		// Aliases of tables already in the query, so each referenced or UDF table is joined only
		// once across all group-by paths.
		query.getTableList().stream().map(Table::getTableAlias).forEach(joinedTables::add);
		if(groupby != null)
		{
			List<Column> gcols = new ArrayList<>(groupby.size());
			for(String gfs:groupby)
			{
				String gf[] = gfs.split("\\.");
				Entity par_entity = this.entity;
				Field gfield = null;
				String func = null;
				for(String gname:gf)
				{
					// idx above zero means a name precedes the colon; a segment starting with a
					// colon is not split.
					int idx = gname.indexOf(':');
					if(idx > 0)
					{
						func = gname.substring(idx+1);
						gname = gname.substring(0,idx);
					}
					else{
						func = null;
					}
					if(gfield != null && gfield.getRefEntity()!=null )
					{
						Entity refEntity = gfield.getRefEntity();
						Field refEntityIdField = EntityFields.getIdentifierField(refEntity);
						String baseCols[] = new String[] {
								gfield.getColumnName()
						}; 
						String childCols[] = new String[]
								{
										refEntityIdField.getColumnName()
								};
						String refEntityTable = refEntityIdField.getTableName();
						if(!joinedTables.contains(refEntityTable)){
							Join join = new Join(gfield.getTableName(),refEntityTable,baseCols,childCols,1);
							query.addJoin(join);
							joinedTables.add(refEntityTable);
						}
						par_entity = refEntity;
					}
					else if(gfield!=null && gfield.isUDFFieldHolder()){
						Field udfGrpbyField =  UDFValueHandler.getDynamicField(gfield, gname);
						if(udfGrpbyField == null)
						{
							// An unknown dynamic field name fails with 4001 naming the holder and
							// field, for example holder.unknown.
							throw new SDPAPIException(4001,gfield.getName()+"."+gname);
						}
						String refTableName = udfGrpbyField.getTableName();
						if(!joinedTables.contains(refTableName) && !query.getTableList().contains(Table.getTable(refTableName))){
						String baseTableName = EntityFields.getIdentifierField(gfield.getEntity()).getTableName();
						String baseColumn = EntityFields.getIdentifierField(gfield.getEntity()).getColumnName();
						// The UDF table is joined on the holder's template key when one is set,
						// else on the current entity's identifier column.
						String refColumn = gfield.getUdfTemplateTablePK() == null ? par_entity.getIdentifierField().getColumnName() : gfield.getUdfTemplateTablePK();
						Join join = new Join(baseTableName,refTableName,new String[]{baseColumn},new String[]{refColumn},1);
						query.addJoin(join);
						joinedTables.add(refTableName);
						}
						Column column = func != null ? getFunctionalColumn(udfGrpbyField, func)
								: Column.getColumn(udfGrpbyField.getTableName()
										, udfGrpbyField.getColumnName()
										, gfs);
						gcols.add(column);
						query.addSelectColumn(column);
					}
					gfield = EntityFields.getFieldByName(par_entity,gname);
					if(gfield!=null)
					{
						// Fields of this entity get their joins from this handler; fields of a
						// referenced entity get them from that entity's handler.
						if(par_entity.equals(this.entity))
						{
							addJoinToQuery(query,gfield);
						}
						else
						{
							PreDefaultEntityHandler handler = (PreDefaultEntityHandler)par_entity.getHandlerInstance();							
							handler.addJoinToQuery(query,gfield);
						}
					}
				}
				if(gfield != null && !gfield.isDummyColumn() && gfield.getTableName() != null)
				{
					Column column = 
							func != null 
							? getFunctionalColumn(gfield,func) 
									: Column.getColumn(gfield.getTableName(), gfield.getColumnName(),gfs);
							gcols.add(column);
							query.addSelectColumn(column);
				}

			}

			query.setGroupByClause(new GroupByClause(gcols));
		}
	}

	/**
	 * Runs an aggregate query: starts from the metrics base query, drops its select columns,
	 * applies group-by and sort, then selects the requested fields with optional :fun, or the
	 * default count when none are requested. Paging asks for one row more than row_count to detect
	 * more data. Failures give an empty response carrying the error rather than throwing.
	 */
	public ListResponse getMetrics(ListInfo input, APIRequest apiRequest)
	{
		ListResponse response = null;
		EntityMessages messages = new EntityMessages();
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		try
		{
			SelectQuery query = getSelectQueryForMetrics(input,navigationInfo);
			List<Column> cols = query.getSelectColumns();
			// Existing select columns are removed so that only group-by and metric columns remain.
			for(Column column : cols)
			{
				query.removeSelectColumn(column);
			}
			handleGroupByClause(query, input);
			handleSortField(input, query);
			List<String> neededFields = input.getRequiredFields();
			if(neededFields != null)
			{
				Map<String,Field> fieldMap  =  EntityFields.getFieldMap(entity);
				for(int i=0,len=neededFields.size();i<len;i++)
				{
					String colName = neededFields.get(i);
					String[] fNames = colName.split("\\.");
					String fun=null;
					int idx=-1;
					// A :fun suffix is split off before the dotted path is read, for example
					// holder.cost:sum gives fun sum and path holder, cost.
					if((idx=colName.indexOf(":"))>-1){
						fun = colName.substring(idx+1);
						colName = colName.substring(0,idx);
						fNames = colName.split("\\.");
					}

					colName = fNames[0];
					Field field = fieldMap.get(colName);
					String holderName = null;
					
					// Only two-segment names under a group or UDF holder are resolved to the inner
					// field; a name with more segments stays on its first segment.
					if(field!=null && (field.isUDFFieldHolder() || field.isGroupHolder()) && fNames.length==2  ){
						if(field.isGroupHolder()){
							holderName = field.getName();
							field = fieldMap.get(fNames[1]); 
						}
						else if(field.isUDFFieldHolder()){
							holderName = field.getName();
							field = UDFValueHandler.getDynamicField(field, fNames[1]);
						}
					}
				
					if(field == null)
					{
						throw new SDPAPIException(4001,colName);
					}
					// Dummy columns are accepted without error but not selected.
					if(!field.isDummyColumn()){
						query.addSelectColumn(getFunctionalColumn(field,fun));
					}
				}
			}
			else
			{
				addDefaultMetricColumns(query);
			}
			Range range = getRangeForMetrics(input,true);
			if(range != null)
			{
				query.setRange(range);
			}
			// Joins for tables used by criteria or columns and still missing are added last, once
			// every column is known.
			addMissingJoins(query);
			JSONArray array = JSONDOConverter.converToJSONArray(query, entity,input,apiRequest);
			boolean hasMoreRows = hasMoreRowsForMetrics(range,array);			
			response = new ListResponse(getPluralName(navigationInfo),array,input,messages,array.length(),hasMoreRows);
		}
		catch(Exception ex)
		{
			response = new ListResponse(getPluralName(navigationInfo),new JSONArray(),input,messages,0,false);
			messages.addFailure(ex);
		}
		return response;
	}


	/**
	 * Uses the extra row requested by getRangeForMetrics: when the result fills the range, the
	 * last row is removed and true returned, for example 11 rows for a limit of 11. With no range
	 * it returns false.
	 */
	private boolean hasMoreRowsForMetrics(Range range, JSONArray array)
	{
		if(range != null)
		{
			int listLength = array.length();
			int limit = range.getNumberOfObjects();
			if(listLength == limit)
			{
				array.remove(listLength-1);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null when row_count is absent or zero, which leaves the metrics query unbounded. Otherwise
	 * the limit is row_count plus one when oneMoreRowRequired is set, so row_count 10 asks for 11
	 * rows.
	 */
	private Range getRangeForMetrics(ListInfo listInput,boolean oneMoreRowRequired) {
		JSONObject listInpObj = listInput.getListInfo();
		if(listInpObj.has("row_count") && (listInpObj.get("row_count") != null && listInpObj.getInt("row_count")!=0)) {
			int limit = oneMoreRowRequired?listInpObj.getInt("row_count")+1 :listInpObj.getInt("row_count");
			return new Range(listInput.getStartIndex(),limit);
		}
		return null;
	}
	

	/**
	 * Hook for metrics without requested fields; counts the identifier field, aliased as its name
	 * followed by :count.
	 */
	protected void addDefaultMetricColumns(SelectQuery query)
	{
		query.addSelectColumn(getFunctionalColumn(EntityFields.getIdentifierField(entity), "count"));
	}

	


	/**
	 * Serves a list: modifies navigation, copies and adapts the list input, redirects when needed,
	 * checks authorization for top-level requests that are not skipped or allowed-values lookups,
	 * and hands group-by requests to getMetrics. Otherwise it builds the list query with paging,
	 * converts rows, trims the extra row to set hasMoreRows, and adds total count, links and
	 * additional data on request.
	 */
	@Override
	public ListResponse getList(ListInfo input, APIRequest apiRequest) throws Exception {
		NavigationInfo navigationInfo=apiRequest.navigationInfo;
		navigationInfo=modifyNavigationInfo(null, navigationInfo);
		ListInfo modifiedListInfo=modifyListInfo(input, apiRequest,entity.getName());
		ListInfo originalListInfo=apiRequest.inputData.listInfoObj;
		// The adapted list input is placed on the request while the query is built so hooks see
		// it; the finally block below restores the original, while the redirect and metrics
		// returns before that block leave it in place.
		apiRequest.inputData.listInfoObj=modifiedListInfo;
		if (APIFrameworkUtil.isRedirectRequired(apiRequest))
		{
			APIFrameworkUtil.redirectRequest(apiRequest);
			return (ListResponse) apiRequest.er;
		}
		
		AuthInfo authInfo = new AuthInfo(entity, EntityOperation.GET);
		authInfo.isGetList=true;
		authInfo.parentInfo=apiRequest.navigationInfo;
        authInfo.referringField = (apiRequest.navigationInfo != null) ? apiRequest.navigationInfo.getRefField() : null;
		apiRequest.authInfo=authInfo;
		// Skipped for sub-requests, for policies that skip authorization or basic validation, and
		// for allowed-values lookups.
		if(!apiRequest.isSubRequest() && !apiRequest.requestPolicy.skipAuthorization && !apiRequest.requestPolicy.skipBasicValidation && modifiedListInfo.getAllowedValuesInfo()==null)
		{
			if(!isAuthorized(authInfo, null, null,apiRequest))
			{
				throw new SDPAPIException(4002);
			}
		}
		
		// A group-by turns the list into a metrics request, recorded in convenienceOperationName,
		// and the metrics response becomes the request's response.
		if (modifiedListInfo.getGroupByFields() != null)
		{
			apiRequest.convenienceOperationName="metrics";
			ListResponse resp=getMetrics(modifiedListInfo, apiRequest);
			apiRequest.er=resp;
			return resp;
		}

		EntityMessages messages = new EntityMessages();
		ListResponse response = null;
		try {

			SelectQuery query = getSelectQueryForList(modifiedListInfo, apiRequest,navigationInfo);
	
			// Paging comes from the adapted list input and is set on the query before missing
			// joins are added.
			Range range = getRange(modifiedListInfo, true);
			query.setRange(range);
			addMissingJoins(query);
			JSONArray array = converToJSONArray(apiRequest, query, modifiedListInfo);

			int limit = range.getNumberOfObjects();
			int listLength = array.length();
			boolean hasMoreRows = false;
			// A full page, with length equal to the range limit, is read as a sign of more rows:
			// the last row is dropped and the count reduced, so a limit of 11 with 11 rows gives
			// 10 rows and hasMoreRows true.
			if (listLength == limit) {
				hasMoreRows = true;
				array.remove(listLength - 1);
				listLength--;
			}

			response = new ListResponse(getPluralName(navigationInfo), array,input, messages, listLength, hasMoreRows);
			
			// The total is counted with the same query that produced the page.
			if (modifiedListInfo.getTotalCount())
			{
				long total=getTotalCount(query);
				response.setTotalCount(total);
			}
			// Allowed-values lookups only return the list and leave the caller's response
			// untouched.
			if ( modifiedListInfo.getAllowedValuesInfo() == null ) {
				apiRequest.er = response;
			}

			JSONArray links = null;
			if (apiRequest.inputData.isHateoasNeeded()) {
				EntityOperation operation = apiRequest.operation;
				links = getLinks(null,apiRequest, null, true,null);
				apiRequest.operation = operation;
				response.setLinks(links);
			}
			
			HashMap<String, Object> additionalData=getAdditionalData(apiRequest.inputData.getInclude());
			if (additionalData != null)
			{
				additionalData.forEach((k,v)->{apiRequest.er.addAdditionalData(k, v);});
			}

		} catch (Exception ex) {
			// A failure returns an empty list carrying the error and is logged; the finally block
			// still restores the original list input.
			response = new ListResponse(getPluralName(navigationInfo), new JSONArray(), input, messages, 0,
					false);
			messages.addFailure(ex);
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			return response;
		}
		finally {
			apiRequest.inputData.listInfoObj=originalListInfo;
		}
		return response;
	}
	
    /**
     * Starts from the base allowed-values query and replaces its criteria with the allowed-values
     * criteria. A list of current values selects the collection form, where the data is an array;
     * anything else selects the single form, with an object and one id. Criteria already on the
     * base query are replaced, not merged.
     */
    public SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId,Object thisEntityData,Object currentValueInDB, APIRequest apiRequest)throws Exception
    {
    	SelectQuery query = getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, null,apiRequest);
    	Criteria crit = null;
    	if(currentValueInDB instanceof ArrayList) {
    		crit = getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, (JSONArray)thisEntityData, (ArrayList)currentValueInDB,apiRequest);
    	}else {
    		crit = getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, (JSONObject)thisEntityData, (Long)currentValueInDB,apiRequest);
    	}
    	query.setCriteria(crit);
        return query;
    }

	
	/**
	 * Final so that subclasses cannot change how a set of required fields becomes the base select
	 * query.
	 */
	@Override
	public final SelectQuery getSelectQueryWithRequiredFields(Collection<Field> fields) throws Exception {
		return super.getSelectQueryWithRequiredFields(fields);
	}

    	
	/**
	 * Fields to select when dynamic table joins are allowed and fields were requested: the
	 * requested fields resolved by getRequiredFields that show in list view, leaving out dynamic
	 * fields, UDF holders and group holders. Returns null when the list info is null, nothing was
	 * requested or dynamic joins are not allowed.
	 */
	private List<Field> getRequiredFieldsForSelectQuery(ListInfo listInfo) throws SDPAPIException
	{
		if (listInfo == null)
		{
			return null;
		}

		if(APIFrameworkUtil.isDynamicTableJoinAllowed(entity))
		{
	 		List<String> neededFields=listInfo.getRequiredFields();
			if (neededFields != null)
			{
				List<Field> requiredFields=new ArrayList<>();
				for(Field field:getRequiredFields(listInfo))
                {
					if (field.isFieldForListView() && !field.isDynamicField() && !field.isUDFFieldHolder() && !field.isGroupHolder())
					{
						requiredFields.add(field);
					}
				}
				return requiredFields;
			}
			else
			{
				return null;
			}
		}
		else
		{

			return null;
		}
		
	}

	/**
	 * Builds a new ListInfo from the input, so the caller's object keeps its requested fields, and
	 * passes the requested fields through getModifiedFieldsRequired.
	 */
	protected ListInfo modifyListInfo(ListInfo listInfo, APIRequest apiRequest, String module) throws Exception {
		ListInfo modifiedListInfo = new ListInfo(listInfo);
        modifiedListInfo.setFieldsRequired(getModifiedFieldsRequired(modifiedListInfo.getRequiredFields()));
        return modifiedListInfo;
    }

    /**
     * Hook to add or drop requested list fields; returns them unchanged here.
     */
    protected List<String> getModifiedFieldsRequired(List<String> fieldsRequired) {
        return fieldsRequired;
    }

	/**
	 * Builds the full list query. Allowed-values lookups start from the allowed-values query
	 * without scoping rules; other lists start from the base query with scoping rules, using the
	 * tuple-limit variant when forTupleLimit is set. Then entity scope and select columns are
	 * applied, relationship and filter, search, global search and, for trashable entities, trash
	 * criteria are merged in that order, sort is added, and non-report requests pass through
	 * modifyListQuery. Final, so this order holds for every handler.
	 */
	public final SelectQuery getSelectQueryForList(ListInfo input, APIRequest apiRequest, NavigationInfo navigationInfo) throws Exception {
		SelectQuery query=null;
		Criteria filterCriteria=null;
		if (input.getAllowedValuesInfo() != null) {
			ListInfo.AllowedValues allowedValueInfo = input.getAllowedValuesInfo();
			query = getSelectQueryForAllowedValues(allowedValueInfo.getReferringEntity(),
					allowedValueInfo.getReferringField(), allowedValueInfo.getReferringEntityId(), null,allowedValueInfo.getCurrentValueInDB(),apiRequest);
			filterCriteria = getFilterCriteria(query, input, navigationInfo);
		} else {
			if (APIFrameworkUtil.isDynamicTableJoinAllowed(entity)) {
				query = getSelectQueryWithRequiredFields(getRequiredFieldsForSelectQuery(input));
			} else {
				query = getSelectQueryWithoutSelectColumns();
			}
			if(Boolean.TRUE.equals(apiRequest.getTransientValue("forTupleLimit")))
			{
				applyScopingRulesForSelectQueryForTupleLimit(query, apiRequest);
			}
			else
			{
				applyScopingRulesForSelectQuery(query, apiRequest);
			}
			filterCriteria = getFilterCriteria(query, input, navigationInfo);
		}
		applyEntityScope(query);
		this.addSelectColumnsToSelectQuery(query, input);
		Criteria origCriteria = query.getCriteria();

		origCriteria = APIFrameworkUtil.mergeCriteria(origCriteria, filterCriteria);
		Criteria searchCriteria = getSearchCriteria(input, query);
		origCriteria = APIFrameworkUtil.mergeCriteria(origCriteria, searchCriteria);

		Criteria globalSearchCriteria = getGlobalSearchCriteria(input, query);
		origCriteria = APIFrameworkUtil.mergeCriteria(origCriteria, globalSearchCriteria);
		if(isTrashable()) {
			String filterName = input.getFilterName();
			// Trash criteria are asked to exclude trash unless the list uses the trash filter
			// name, so filter name trash passes false and any other name, or none, passes true.
			Criteria trashCriteria = getCriteriaForTrashEntities(filterName == null || !filterName.equals(getTrashFilterName()));
			origCriteria = APIFrameworkUtil.mergeCriteria(origCriteria, trashCriteria);
		}
		if (origCriteria != null) {
			query.setCriteria(origCriteria);
		}
		handleSortField(input, query);
		if (!apiRequest.requestPolicy.fromReport)
		{
			query = modifyListQuery(input, query, apiRequest);
		}
		return query;
	}

	/**
	 * Last hook on the list query, skipped for report requests; may return a different query
	 * object.
	 */
	protected SelectQuery modifyListQuery(ListInfo input, SelectQuery query, APIRequest apiRequest) throws Exception
	{
		return query;
	}

	/**
	 * Checked by delete after cascades: true fails the record with 4005, which later triggers the
	 * soft-delete fallback.
	 */
	public boolean isReferencedByUDFFields(APIRequest apiRequest) throws Exception
	{
		return false;
	}


	/**
	 * Removes the record. Personality entities delete one row of each table held in entityDO;
	 * other entities delete the identifier row, then UDF data, and write a delete system log.
	 * Afterwards the cache entry, HTML files and recent items are dropped and history attachment
	 * files deleted. The attachment lookup runs first and a failure there is only logged, so the
	 * delete goes on with whatever the lists hold.
	 */
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest,
			EntityBeanObject entityJSON) throws DataAccessException, Exception {
		Field idField = EntityFields.getIdentifierField(entity);
		Long id = apiRequest.inputData.getCurrentEntityID();
		
		ArrayList<Long> htmlAttachments=new ArrayList<>();
		ArrayList<File> historyAttachments=new ArrayList<>();
		try
        {
			getAttachmentstoDelete(htmlAttachments,historyAttachments);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
		
		if (entity.getPersonalityName() != null) {

			List<String> tableNames = entityDO.getTableNames();
			for(String table:tableNames)
			{
				Row rowToBeDeleted = entityDO.getRow(table);
				if (rowToBeDeleted != null) {
					entityDO.deleteRow(rowToBeDeleted);
				}
			}
			DataAccessUtil.getInstance().update(entityDO);
		} else {
			Row rowToBeDeleted = new Row(idField.getTableName());
			rowToBeDeleted.set(idField.getColumnName(), id);
			entityDO.deleteRow(rowToBeDeleted);
			DataAccessUtil.getInstance().update(entityDO);
			UDFValueHandler.deleteUDFData(entity, id);
			populateSystemLog(entityJSON, EntityOperation.DELETE);
		}
		
		if (entity.isCacheable())
		{
			ApiInterfaceUtil.getApiInterfaceImpl().handleCache(entity, entityJSON, id, EntityOperation.DELETE);
		}
		deleteHTMLContent(id, apiRequest,htmlAttachments);
		deleteRecentItems(id,entity);

		// Attachment files are removed last, after the rows, cache entry, HTML files and recent
		// items.
		Iterator<File> itr= historyAttachments.iterator();
		while(itr.hasNext())
		{
			itr.next().delete();
		}
	
	}
	/**
	 * Hook listing sub-entity fields saved as attachments; an empty list here.
	 */
	protected List<Field> getSubEntitiesWithSaveAsAttachment()
	{
		return new ArrayList<Field>();
	}
	
	/**
	 * Hook that fills the lists of HTML attachment ids and history files handleDelete removes;
	 * leaves them empty here.
	 */
	protected void getAttachmentstoDelete(ArrayList<Long> htmlAttachments,ArrayList<File> historyAttachments) throws Exception
	{
	}

	/**
	 * Deletes the stored file of each HTML field marked as saved as an attachment for this id.
	 */
	protected void deleteHTMLContent(Long id, APIRequest apiRequest,List<Long> attachmentIds) throws Exception {

		List<Field> fields = EntityFields.getHtmlFields(entity);
		for (Field field : fields) {
			if (field.saveAsAttachment())
			{
				ApiInterfaceUtil.getApiInterfaceImpl().deleteHTMLFile(entity,id,field);
			}
		}
	}
	

  
 
	/**
	 * Deletes one or many records, each with its own messages. Phase one, skipped for cascade
	 * deletes, runs in a transaction: pre-DB operations, parent history, collecting cascade
	 * children, and marking children and then the record as deleted. Phase two, in a new
	 * transaction, deletes cascade children, fails with 4005 if UDF fields still reference the
	 * record, records history if enabled, deletes and queues events. A 4005 or foreign-key failure
	 * is reported as a success message and leads to the soft-delete fallback.
	 */
	@Override
  public APIResult delete(APIRequest apiRequest) {
	
		// Filled by handleDeleteOnCascade with the messages of each child deleted successfully,
		// keyed by entity and id, and kept for the whole request across all ids.
		HashMap<Pair<Entity,Long>,List<EntityMessages>> idResultMap = new HashMap<Pair<Entity,Long>,List<EntityMessages>> ();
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
			beanObj = null;
			// An id of this entity already deleted as a cascade child earlier in this request
			// reuses its stored messages instead of being deleted again.
			if(idResultMap.containsKey(Pair.of(entity, id))) {
				apiRequest.er.addMessages(idResultMap.get(Pair.of(entity, id))) ;
				continue;
			}
			
			try {
				//Current entity ID for this record
				apiRequest.inputData.setCurrentEntityID(id);
				entityDO = getEntityDO(id);
				// The clone is taken before any change, and the soft-delete fallback later starts
				// from it.
				originalDO = (DataObject) entityDO.clone();
				if (entityDO.isEmpty()) {
					throw new SDPAPIException(4001, idField.getName());
				}

				navigationInfo = modifyNavigationInfo(id,originalNavInfo);	//Navigation info is reset in modifyNavigationInfo. So set it back.
				apiRequest.navigationInfo = navigationInfo;
				if(APIFrameworkUtil.isRedirectRequired(apiRequest)) {
					APIFrameworkUtil.redirectRequest(apiRequest, beanObj, id);
					continue;
				}
				entityIDMap = APIFrameworkUtil.getEntityIDMap(navigationInfo);
				entityIDMap.put(entity.getName(), id);

				beanObj = internalConvertToJSON(apiRequest, entityDO);

				// Cascade deletes skip the write-protection check, so children of a record being
				// deleted are removed even when they would fail it on their own.
				if (!apiRequest.requestPolicy.isCascadeDelete && !checkWriteProtection(beanObj, EntityOperation.DELETE)) {
					throw new SDPAPIException(entity.getErrorCode("write_protection"));
				}

				AuthInfo authInfo = new AuthInfo(entity, EntityOperation.DELETE);
				authInfo.parentInfo = apiRequest.navigationInfo;
				authInfo.oldBean = beanObj;
				authInfo.referringField = (apiRequest.navigationInfo!=null ? apiRequest.navigationInfo.getRefField() : null);
				apiRequest.authInfo = authInfo;

				/*Cascaded and import deletes skip the authorization check*/
				if (!apiRequest.requestPolicy.isCascadeDelete && !apiRequest.requestPolicy.isImport && !isAuthorized(authInfo,null, beanObj, apiRequest)) {
					throw new SDPAPIException(4002);
				}

				// Before-DB listeners run for every record, including cascade deletes, with only
				// the old bean.
				EntityListenerUtil.beforeDBEventListeners(EntityListenerUtil.getEntityEvent(apiRequest, beanObj, null, null, messages));

				HashMap<Entity,List<Pair<Long,APIRequest>>> deleteCascadeData = null;
				try {
					// Marking runs only for the top-level delete; cascade sub-requests were
					// already marked by their parent's pass and go straight to phase two.
					if(!apiRequest.requestPolicy.isCascadeDelete) {
						apiRequest.beginTxn();
						executePreDBOperations(apiRequest);
						//append history to parent
						EntityBeanObject partialObj = getPartialFieldsForParentHistory(entityDO);
						propagateHistoryToParent(id,"delete",null,entityDO,navigationInfo,null,partialObj,entityIDMap,null);

						//mark as deleted for cascade delete tables
						deleteCascadeData = getDeleteCascadeData(apiRequest, entity, id);	//Getting deletecascade data before marking it as deleted as it needs a lookup 
						// Children are grouped by entity, so each entity's handler marks all its
						// ids in one update query and appends one event for each matching
						// sub-request.
						for (Map.Entry<Entity, List<Pair<Long, APIRequest>>> entry : deleteCascadeData.entrySet()) {
							List<APIRequest> reqList = new ArrayList<APIRequest>();
							List<Pair<Long, APIRequest>> val = entry.getValue();
							int len = val.size();
							Long[] idsToMark = new Long[len];
							for(int i=0;i<len;i++) {
								idsToMark[i] = val.get(i).getLeft(); 
								reqList.add(val.get(i).getRight());
							}
							PreDefaultEntityHandler handler = (PreDefaultEntityHandler) entry.getKey().getHandlerInstance();
							handler.markAsDeleted(entry.getKey(), idsToMark, reqList);
						}

						List<APIRequest> reqList = new ArrayList<APIRequest>();
						reqList.add(apiRequest);
						// The record itself is marked after its children, and the commit saves all
						// marks before the physical delete starts.
						markAsDeleted(entity,new Long[]{id},reqList);
						apiRequest.commitTxn();
					}
				}
				catch(SDPAPIException ex) {
					// A failure of the marking step fails this record: its marking is rolled back
					// and the delete below does not run.
					LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
					throw ex;
				}
				{
					// Ending and reopening the transaction gives the physical delete a transaction
					// of its own, separate from the marking committed above.
					apiRequest.endTxn();
					apiRequest.beginTxn();
					
					// Cascade children are deleted before the record itself, deepest level first
					// through handleDeleteOnCascade's recursion, so rows referencing the record
					// are removed before it.
					if(!apiRequest.requestPolicy.isCascadeDelete) {
						//Delete cascade data
						handleDeleteOnCascade(entity, deleteCascadeData, idResultMap);
					}
					// The outer handler records 4005 as a SUCCESS message but leaves success
					// false, and that later triggers the soft-delete fallback.
					if(isReferencedByUDFFields(apiRequest)) {
						throw new SDPAPIException(4005,entity.getName()); //Entity still referenced by UDF fields
					}
					
					// History is recorded only when isHistoryToBeCapturedForDelete allows it, and
					// before the rows are removed.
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
				// Logged and passed to handleError; the record stays unsuccessful so delete-failed
				// listeners run in the finally block.
				LOGGER.log(Level.SEVERE, apiex.getMessage(), apiex);
				success = false;
				if(apiex.getErrorCode() == 4005) {
					messages.addMessageObject(MessageType.SUCCESS, 4005, null,null);
				}
				else {
					messages.addFailure(apiex);
				}
				handleError(apiRequest, apiex);
			}
			catch(DataAccessException daex) {
				// Database error code 1016, or a cause message containing the text about a failing
				// foreign key constraint, is handled like 4005: a SUCCESS message with code 4005
				// is recorded and the soft-delete fallback runs.
				String causeMessage = daex.getCause() == null ? "null" : daex.getCause().getMessage();
				int errorCode = daex.getErrorCode();
				if(errorCode == 1016 || (causeMessage != null && causeMessage.contains("a foreign key constraint fails"))) {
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
				// Delete-failed listeners run for every unsuccessful record, including the 4005
				// case; a failure of a listener is added to this record's messages.
				if(!success) {
					try {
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
				// the change, e.g. false to true when the inactive value is true. A failure here
				// is added to the record's messages.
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
						// handleSoftDelete starts from the DataObject cloned before any change, so
						// its diff compares against stored values.
						handleSoftDelete(originalDO, beanObj, id, navigationInfo);
					}
					catch(Exception ex) {
						messages.addFailure(ex);
					}
				}
			}
		}
		
		if(apiRequest.isBulkOperation()) {
			EntityEvent event = new EntityEvent(apiRequest, null, null, null); // To notify completion status of entire bulk operation
			apiRequest.appendBulkEvent(event);
		}
		
		if(apiRequest.allEvents == null) {
			EntityListenerUtil.onBulkCompletionEventListeners(apiRequest);
		}

		return new APIResult(apiRequest.er);
	}
	
	/**
	 * Records an edit history for a soft delete when delete history is enabled and the entity has
	 * an inactive field. If the bean already holds the inactive value, the same DataObject is
	 * passed as old and new; otherwise a clone gets the opposite of the bean's value, for example
	 * true when the inactive value is true and the bean holds false. The clone is written only
	 * when history reports differences.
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
			
			if(fieldDiffs != null && !fieldDiffs.isEmpty()) {
				DataAccessUtil.getInstance().update(newDO);
			}
		}
	}
	
	/**
	 * Collects, per entity, every record to delete by cascade below parentID. For each
	 * delete-on-cascade field, UDF ones included, it fetches the child ids, builds a cascade
	 * DELETE sub-request with navigation under the parent for each, and recurses into the child's
	 * own cascade fields. Deeper results are merged in, skipping ids already listed for an entity,
	 * so each id is kept once per entity with the first sub-request built for it. Fields without a
	 * referenced entity are ignored.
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
				EntityHandler handler = refEntity.getHandlerInstance();
				InputData refEntityDeleteData = new InputData(null, refEntity, childID);
				APIRequest subRequest = apiRequest.addSubRequest(field, refEntityDeleteData, true);
				subRequest.operation = EntityOperation.DELETE;
				subRequest.requestPolicy.isCascadeDelete = true;
				
				NavigationInfo subNavInfo = null;
				if(apiRequest.navigationInfo != null) {
					// The parent navigation is cloned before being wrapped, so the child's
					// navigation chain does not start from the request's own object.
					subNavInfo = (NavigationInfo)apiRequest.navigationInfo.clone();
					subNavInfo = new NavigationInfo(entity, parentID, field, subNavInfo);	// Navigation to child is to be set here
					subRequest.navigationInfo = subNavInfo;
				}
				else {
					subNavInfo = new NavigationInfo(entity, parentID, field, null);
					subRequest.navigationInfo = subNavInfo;
				}
			    subRequest.reqPath = APIFrameworkUtil.getPath(subRequest);
				
				HashMap<Entity,List<Pair<Long,APIRequest>>> deleteCascadeDataForChild = ((PreDefaultEntityHandler)handler).getDeleteCascadeData(subRequest,refEntity,childID);
			
				for(Map.Entry<Entity, List<Pair<Long,APIRequest>>> entry : deleteCascadeDataForChild.entrySet()) {
					Entity e = entry.getKey();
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
	 * Linear search of the entity's pending list for the id; false when the entity has no list
	 * yet.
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
	 * Deletes the collected cascade children of entity. For each cascade field it first recurses
	 * into the referenced entity, unless it is this same entity, so deeper levels go first; then
	 * it calls that handler's delete for each pending child request and removes the entity from
	 * the map, so each entity is handled once. Results of successful child deletes are kept in
	 * idResultMap for later ids of the same request.
	 */
	protected void handleDeleteOnCascade(Entity entity,HashMap<Entity,List<Pair<Long,APIRequest>>> deleteCascadeData, HashMap<Pair<Entity,Long>,List<EntityMessages>> idResultMap) throws Exception {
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
			EntityHandler eHandler = entityToDelete.getHandlerInstance();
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
				// Only the last message set of the child's response is inspected for the error
				// codes.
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
						throw new SDPAPIException(4004);
					}
				}
				/*
				 * If delete on cascade is successful for any child entity, only then it is to be added to the result messages. If 4001 or 4005 error,
				 * no data need to be updated in success messages. Hence message is added to the result messages only if we get status as success
				 */
				else if(er.getFinalStatus() == MessageType.SUCCESS) {
					idResultMap.put(Pair.of(entityToDelete, val.getKey()),er.getMessages());
				}
				
				/*For bulk delete, the success messages of each deleted child are kept in idResultMap, keyed by its entity and id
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
			deleteCascadeData.remove(entityToDelete); //Entity handled, drop it from the pending cascade data
		}
	}
	
	
	

  /**
   * Flags all ids as deleted with one update of the inactive column to the entity's deleted value,
   * matched through an in-list criteria. Then each request for this entity gets a
   * MARKED_AS_DELETED event whose temporary old and new beans differ only in the inactive field.
   * Entities without an inactive field are only logged. Any failure becomes 4004, which fails the
   * caller's marking step.
   */
  protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> reqList) throws SDPAPIException {
    Field isDeletedField = APIFrameworkUtil.getInactiveField(entity);

    Field idField = EntityFields.getIdentifierField(entity);
    if(isDeletedField != null) {
      UpdateQueryImpl updateQuery = new UpdateQueryImpl(idField.getTableName());

      Criteria cri = new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), ids, 8);


      updateQuery.setCriteria(cri);

      updateQuery.setUpdateColumn(isDeletedField.getColumnName(), APIFrameworkUtil.getDeletedFieldColumnValue(isDeletedField));

      try {
        DataAccessUtil.getInstance().update(updateQuery);
      } catch (Exception ex) {
        LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        throw new SDPAPIException(4004);
      }

      Map<String, FieldDiff> diffMap = new HashMap(1);
      diffMap.put(isDeletedField.getName(), new FieldDiff(isDeletedField.getName(), !APIFrameworkUtil.getInactiveValueForField(isDeletedField.getName()), APIFrameworkUtil.getInactiveValueForField(isDeletedField.getName())));
      EventType type = EventType.MARKED_AS_DELETED;

      if (reqList.size() > 0) {
        for (APIRequest req : reqList) {
          // Requests for other entities in the list are skipped.
          if (req.entity.getName().equals(entity.getName())) {
            EntityBeanObject oldBean = null;
            EntityBeanObject newBean = null;
            try {
              Long id = req.entityId;

              // When the request has no entityId, the current entity id from its input data is
              // used.
              if (id == null) {
                id = req.inputData.getCurrentEntityID();
              }

              oldBean = EntityBeanUtil.getTempObject(entity, id);
              oldBean.put(isDeletedField.getName(), !APIFrameworkUtil.getInactiveValueForField(isDeletedField.getName()));

              newBean = EntityBeanUtil.getTempObject(entity, id);
              newBean.put(isDeletedField.getName(), APIFrameworkUtil.getInactiveValueForField(isDeletedField.getName()));
            } catch (Exception ex) {
              LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
              throw new SDPAPIException(4004);
            }

            EntityEvent event = new EntityEvent(req, oldBean, newBean, null, type);
            event.differingValues = diffMap;
            req.appendEvent(event);
          }
        }
      }

    }
    else {
      LOGGER.log(Level.INFO, "Delete field not present for entity");
    }
  }

  /**
   * Conversion hooks delegate to JSONDOConverter; subclasses override them to change how beans and
   * DataObject rows map to each other.
   */
  protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
    return JSONDOConverter.convertToDO(apiRequest);
  }

  protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
    JSONDOConverter.updateDOForEdit(apiRequest, dobj);
  }

  protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
    return JSONDOConverter.converToJSONArray(query, entity, listInfo, apiRequest);
  }

  protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
    return JSONDOConverter.convertToJSON(dobj, entity, apiRequest);
  }

  /**
   * Converts with isInternalReq set and clears the flag after a normal return.
   */
  private EntityBeanObject internalConvertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
    apiRequest.isInternalReq = true;
    EntityBeanObject entityBeanObject = convertToJSON(apiRequest, dobj);
    apiRequest.isInternalReq = false;
    return entityBeanObject;
  }

  protected Criteria removeDummyCriteira(Criteria cri) {
    return cri;
  }

  /**
   * Hook turning a filter_by object into a Criteria, a rule JSON object or array, or null; null
   * here means no filter criteria.
   */
  protected Object getCriteriaForFilter(JSONObject filterBy, String module) throws SDPAPIException {
    return null;
  }

  /**
   * Combines the relationship criteria from navigation with the filter_by criteria. filter_by may
   * be JSON or a plain filter name, which becomes an object with that name; the name is saved on
   * the list input for the trash check in getSelectQueryForList. getCriteriaForFilter may return a
   * Criteria, or a rule JSON object or array that is parsed with the filter_criteria validator and
   * turned into Criteria.
   */
  protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
    Criteria crit = null;
    if (navigationInfo != null) {
      Entity referringEntity = navigationInfo.getParentEntity();
      Long referringEntityId = navigationInfo.getParentId();
      crit = getCriteriaForRelationship(sq, referringEntity, referringEntityId, navigationInfo.getRefField());
    }

    if (input != null && input.getFilterBy() != null) {
      JSONObject filterBy = null;
      try{
        filterBy = new JSONObject(input.getFilterBy());
      }
      catch(JSONException ex){
        // not JSON: treat the value as the filter name
        filterBy = new JSONObject();
        filterBy.put("name", input.getFilterBy());
      }


      Object critObj = getCriteriaForFilter(filterBy, entity.getName());
      input.setFilterName(filterBy.optString("name"));

      // JSONObject.NULL.equals is true for both null and JSON null, so either result adds no
      // filter criteria.
      if (!JSONObject.NULL.equals(critObj)) {
        Criteria filterByCriteria = null;

        if (critObj instanceof Criteria) {
          filterByCriteria = (Criteria) critObj;
        }
        else {
          Rule rule = null;
          try {
            RuleValidator ruleValidator = getRuleValidatorInstance(entity, null, null, "filter_criteria");
            if (critObj instanceof JSONObject) {
              rule = RuleParser.getRule((JSONObject) critObj, ruleValidator);
            }
            else {
              rule = RuleParser.getRule((JSONArray) critObj, ruleValidator);
            }
          } catch (RuleParserException e) {
            // an unparsable rule leaves rule as null
          }
          filterByCriteria = getCriteria(rule, sq);
        }

        if (crit == null) {
          crit = filterByCriteria;
        }
        else {
          crit = crit.and(filterByCriteria);
        }

      }
    }
    return crit;
  }

  /**
   * Criteria limiting this entity to records under the parent. Without a referring field, the
   * relationship field's column must equal the parent id. With a standalone-CRUD referring field,
   * the mapping table is joined to the identifier table when the query lacks it, and the mapping
   * column pointing to the parent must equal the parent id. Other referring fields give null, a
   * null parent id gives null, and any failure becomes 4004.
   */
  protected Criteria getCriteriaForRelationship(SelectQuery sq, Entity referringEntity, Long referringEntityId, Field referringField) throws SDPAPIException {
    if (referringEntityId == null) {
      return null;
    }

    Criteria crit = null;
    try {
      if (referringField == null) {
        Field relationshipField = EntityFields.getRelationshipField(entity, referringEntity);

        Column col = Column.getColumn(relationshipField.getTableName(), relationshipField.getColumnName());
        crit = new Criteria(col, referringEntityId, referringEntityId != null ? 0 : 1);
      }
      else  {
        if (referringField != null && referringField.isStandaloneCRUD()) {
          List selTableList = sq.getTableList();
          if ((referringField.getTableName() != null) & (!selTableList.contains(Table.getTable(referringField.getTableName())))) {
            Field identifierField = EntityFields.getIdentifierField(entity);
            Join join = new Join(identifierField.getTableName(), referringField.getTableName(), new String[]{identifierField.getColumnName()}, new String[]{referringField.getColumnName()}, 2);
            sq.addJoin(join);
          }

          if (referringEntityId != null) {
            String referringEntityMainTable = EntityFields.getIdentifierField(referringEntity).getTableName();
            
            EntityHandler parentHandler = referringEntity.getHandlerInstance();
            
            String referringColInMappingTable = null;
            
            // The mapping column comes from the parent handler when it extends this class, else
            // from the metadata utility.
            if (parentHandler instanceof PreDefaultEntityHandler) {
              referringColInMappingTable = ((PreDefaultEntityHandler) parentHandler).getReferringColumnName(referringField);
            }
            else {
              referringColInMappingTable = SDPMetaDataUtil.getReferringColumnName(referringEntityMainTable, referringField.getTableName(), referringEntity);
            }
            
            Column col = Column.getColumn(referringField.getTableName(), referringColInMappingTable);
            crit = new Criteria(col, referringEntityId, 0);
          }
        }
      }
      return crit;
    } catch (Exception ex) {
      LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
      throw new SDPAPIException(4004);
    }
  }

  /**
   * Query for one record by identifier. Personality entities use the personality query; others
   * join all tables of the get operation, each flagged as a left join, so a record without rows in
   * an optional table is still found. UDF holder tables are appended afterwards.
   */
  public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
    Field field = EntityFields.getIdentifierField(entity);
    String tableName = field.getTableName();
    String personalityName = entity.getPersonalityName();
    String colName = field.getColumnName();
    Criteria crit = new Criteria(Column.getColumn(tableName, colName), id, 0);

    SelectQuery query = null;
    
    if (personalityName != null) {
      query = QueryConstructor.getForPersonality(personalityName, crit);
    }
    else {
      List<String> allTables = entity.getAllTablesForGetOperation();
      List<String> allTablesCopy = new ArrayList<>();
      // A copy of the entity's table list is passed to the query builder.
      allTablesCopy.addAll(allTables);
      boolean[] isLeftJoins = new boolean[allTablesCopy.size()];
      Arrays.fill( isLeftJoins, true );
      query = QueryConstructor.get(allTablesCopy, isLeftJoins, crit);
    }
    List<Field> fields = EntityFields.getUDFHolderFields(entity);
      for(Field udfField : fields) {
        UDFValueHandler.appendTableToQuery(query, udfField, true);
      }
    return query;
  }

  /**
   * Loads the record's DataObject; for non-personality entities the rows of collection fields and
   * UDF collections are merged in by separate queries. Callers treat an empty DataObject as a
   * record that does not exist.
   */
  public DataObject getEntityDO(Long id) throws Exception {
    SelectQuery query = getSelectQueryForEntityGet(id);
    DataObject dobj = DataAccessUtil.getInstance().get(query);
    
    if (entity.getPersonalityName() == null) {
      fillDOForCollectionFields(dobj, id);
    }

    return dobj;
  }

  /**
   * Merges, for each collection reference field that has its own table and is not standalone CRUD,
   * the result of one query selecting all columns of the rows pointing to id, then adds UDF
   * collection rows. Final, so every handler loads the same shape.
   */
  protected final void fillDOForCollectionFields(DataObject parentDO, Long id) throws Exception {
    List<Field> refFields = EntityFields.getRefEntityFields(entity);
    List<Field> collectionFields = new ArrayList();
    collectionFields.addAll(refFields);

    for (Field field : collectionFields) {
      if (!field.isStandaloneCRUD() && field.isCollection() && field.getTableName() != null) {
        SelectQuery query = getSelectQueryForCollectionField(field, id);
        DataObject dobj = DataAccessUtil.getInstance().get(query);
        parentDO.merge(dobj);
      }
    }
    UDFValueHandler.fillDOForUDFCollectionFields(parentDO, id, entity);
  }

  /**
   * Selects every column of the field's table where the referring column equals id, narrowed
   * further when getCriteriaForCollectionField returns criteria.
   */
  protected SelectQuery getSelectQueryForCollectionField(Field field, Long id) throws Exception {
    String tableName = field.getTableName();
    String colName = getReferringColumnName(field);
    Criteria baseCriteria = new Criteria(Column.getColumn(tableName, colName), id, 0);
    Criteria criteria = getCriteriaForCollectionField(field, id);
    baseCriteria = criteria != null ? baseCriteria.and(criteria) : baseCriteria;
    SelectQuery query = new SelectQueryImpl(field.getTable());
    query.setCriteria(baseCriteria);
    query.addSelectColumn(Column.getColumn(field.getTableName(), "*"));
    return query;
  }

  /**
   * For a dynamic field with a meta id column, limits rows to that field's own id; null for every
   * other field.
   */
  public Criteria getScopingCriteriaForField(Field field) {
    if(field.isDynamicField()) {
      DynamicField udfField = (DynamicField)field;
      if(udfField.getMetaIdColumn() != null) {
        return new Criteria(Column.getColumn(udfField.getTableName(), udfField.getMetaIdColumn()), udfField.getId(), 0);
      }
    }
    return null;
  }

  /**
   * Hook for extra collection row criteria; defaults to the field's scoping criteria and does not
   * read id.
   */
  public Criteria getCriteriaForCollectionField(Field field, Long id) {
    return getScopingCriteriaForField(field);
  }

  /**
   * Builds the criteria for one field and value. A single reference with a Criteria value becomes
   * an in-subquery over the referenced entity's ids. A reference collection becomes the identifier
   * tested against a subquery over the mapping table, itself filtered by a subquery of matching
   * referenced ids. Primitive collections with the experimental search use a joined subquery.
   * Other fields get a plain criteria passed through getAddtionalCriteria, and dummy columns are
   * rejected.
   */
  @Override
  protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
    if (field.isDummyColumn()) {
      throw new IllegalArgumentException(field + " is a dummy column");
    }

    Column c = Column.getColumn(field.getTableName(), field.getColumnName());

    Entity refEntity = field.getRefEntity();
    if (val instanceof Criteria && refEntity != null && !field.isCollection()) {
      Field idField = EntityFields.getIdentifierField(refEntity);
      SelectQuery sq = getSubQueryForRefEntity(refEntity);
      sq.addSelectColumn(Column.getColumn(idField.getTableName(), idField.getColumnName()));

      sq.setCriteria((Criteria) val);

      PreDefaultEntityHandler handler = (PreDefaultEntityHandler) refEntity.getHandlerInstance();
      handler.addMissingJoins(sq);

      DerivedColumn derivedCol = new DerivedColumn(idField.getColumnName(), sq);
      return new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), derivedCol, comparator);
    }
    else if(refEntity != null && field.isCollection()) {
      boolean isNewCollectionImpl = APIFrameworkUtil.isNewCriteriaImplEnabled(field.getEntity());
      Field idField = EntityFields.getIdentifierField(field.getEntity());
      Field refEntityIDField = EntityFields.getIdentifierField(refEntity);
      String refColumn = ((PreDefaultEntityHandler)field.getEntity().getHandlerInstance()).getReferringColumnName(field);
      
      // With the new collection implementation a null value tests whether the record has any
      // mapping row: an empty-check comparator uses the same outer comparator as the inverted case
      // below, any other the in-list comparator 8.
      if(val == null && isNewCollectionImpl) {
        Criteria criteria = getCriteriaForCollectionField(field, null);
        
        SelectQuery sq = new SelectQueryImpl(field.getTable());
        sq.addSelectColumn(Column.getColumn(field.getTableName(), refColumn));
        sq.setCriteria(criteria);

        DerivedColumn dc = new DerivedColumn(idField.getColumnName(), sq);

        if(QueryComparator.isEmptyOperation(comparator)) {
          return new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), dc, 9);
        }
        else {
          return new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), dc, 8);
        }
      }
      int originalComparator = comparator;
      
      // With the new implementation a negative operator is inverted for the inner subquery, which
      // then finds the mapping rows that match.
      if(isNewCollectionImpl && QueryComparator.isNotOperator(comparator)) {
        comparator = QueryComparator.getInverseOperator(comparator);
      }
      

      SelectQuery subQuery = getSubQueryForRefEntity(refEntity);
      // The range is cleared so the subquery returns every matching referenced id.
      subQuery.setRange(null);
      subQuery.addSelectColumn(Column.getColumn(refEntityIDField.getTableName(), refEntityIDField.getColumnName()));
      
      if (val instanceof Criteria) {
        subQuery.setCriteria((Criteria) val);
      }
      else {      
        subQuery.setCriteria(new Criteria(Column.getColumn(refEntityIDField.getTableName(), refEntityIDField.getColumnName()), val, comparator));
      }
      
      PreDefaultEntityHandler handler = (PreDefaultEntityHandler) refEntity.getHandlerInstance();
      handler.addMissingJoins(subQuery);

      DerivedColumn derivedCol = new DerivedColumn(field.getColumnName(), subQuery);
      Criteria crit = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), derivedCol, 8);
      

      SelectQuery sq = new SelectQueryImpl(field.getTable());
      sq.addSelectColumn(Column.getColumn(field.getTableName(), refColumn));
      crit = crit.and(getCriteriaForCollectionField(field, null));
      sq.setRange(null);

      // With a null value, mapping rows whose column is null also qualify.
      if (val == null) {
        Criteria nullValueCrit = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), null, 0);
        sq.setCriteria(crit.or(nullValueCrit));
      }
      else {
        sq.setCriteria(crit);
      }
      

      DerivedColumn dc = new DerivedColumn(idField.getColumnName(), sq);
      int joinComparator = 8;
      
      // an inverted "not" operator is applied as NOT IN on the outer query
      if (isNewCollectionImpl && originalComparator != comparator) {
        joinComparator = 9;
      }
      
      return new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), dc, joinComparator);
    }
    else if (field.isCollection() && ExperimentalFeature.PRIMITIVE_COLLECTION_SEARCH.isEnabledForEntity(field.getEntity())) {
      Field idField = EntityFields.getIdentifierField(field.getEntity());
      SelectQuery subQuery = new SelectQueryImpl(new Table(idField.getTableName()));
      Join join = new Join(idField.getTableName(), field.getTableName(), new String[]{idField.getColumnName()}, new String[]{idField.getColumnName()}, 1);
      subQuery.addJoin(join);
      subQuery.setRange(null);
      subQuery.addSelectColumn(Column.getColumn(idField.getTableName(), idField.getColumnName()));
      Criteria crit = getCriteriaForCollectionField(field, null);
      
      if (val instanceof Criteria) {
        subQuery.setCriteria(((Criteria) val).and(crit));
      }
      else {
        subQuery.setCriteria(new Criteria(c, val, comparator).and(crit));
      }
      
      DerivedColumn derivedCol = new DerivedColumn(idField.getColumnName(), subQuery);
      return new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), derivedCol, 8);
    }
    return getAddtionalCriteria(new Criteria(c, val, comparator, false), field);
  }

  /**
   * Column in refField's table that points back to this entity, taken from metadata; for dynamic
   * fields without one, the field's UDF template key, else its holder's, is used. null when
   * refField has no referenced entity.
   */
  public String getReferringColumnName(Field refField) throws Exception {
    Field idField = EntityFields.getIdentifierField(entity);
    Entity refEntity = refField.getRefEntity();
    if (refEntity != null) {
      String referringColumn = SDPMetaDataUtil.getReferringColumnName(idField.getTableName(), refField.getTableName(), refEntity);

      if(referringColumn == null && refField.isDynamicField()) {
        if(refField.getUdfTemplateTablePK() != null) {
          referringColumn = refField.getUdfTemplateTablePK();
        }
        else {
          referringColumn = ((DynamicField)refField).getUdfHolder().getUdfTemplateTablePK();
        }
      }
      return referringColumn;
    }
    return null;
  }

  /**
   * Base query of the referenced entity for use as a subquery: only its identifier under dynamic
   * joins, otherwise its base query joined to its UDF holder tables. Sort columns and range are
   * removed so every matching id is returned, and missing joins are added by the referenced
   * entity's handler.
   */
  protected SelectQuery getSubQueryForRefEntity(Entity refEntity) throws Exception {
    PreDefaultEntityHandler refEntityHandler = (PreDefaultEntityHandler) refEntity.getHandlerInstance();
    SelectQuery subQuery;
    if (APIFrameworkUtil.isDynamicTableJoinAllowed(refEntity)){
      subQuery = refEntityHandler.getSelectQueryWithRequiredFields(Collections.singletonList(refEntity.getIdentifierField()));
    }
    else{
      subQuery = refEntityHandler.getSelectQueryWithoutSelectColumns();

      List<Field> udfHolderFields = EntityFields.getUDFHolderFields(refEntity);
      for (Field field : udfHolderFields) {
        refEntityHandler.addJoinToQuery(subQuery, field);
      }
    }

    List<SortColumn> scols = subQuery.getSortColumns();

    for (SortColumn sc : scols) {
      subQuery.removeSortColumn(sc);
    }
    subQuery.setRange(null);

    refEntityHandler.addMissingJoins(subQuery);

    return subQuery;
  }

  /**
   * Adds the tables of referenced entities whose data is not cached to the list-view tables.
   */
  protected List<String> getFinalTablesForListView(List alreadyAddedTables) throws SDPAPIException {
    return APIFrameworkUtil.addNonCachedRefEntitiesTables(entity, alreadyAddedTables);
  }
	
	/**
	 * Resolves requested names into fields in request order without duplicates; unknown names are
	 * skipped. Under a UDF or group holder the second segment names the inner field. For a
	 * reference followed by another segment, the referenced identifier plus that segment are
	 * recorded per path in the list input's partial-field map, so site.code stores site with id
	 * and code when the identifier is named id. The map is set on listInfo on every call.
	 */
	private Collection<Field> getRequiredFields(ListInfo listInfo) {
		List<String> requiredFieldsAsString = listInfo.getRequiredFields();
		if (requiredFieldsAsString == null || requiredFieldsAsString.isEmpty()) {
			return Collections.emptyList();
		}
		Collection<Field> requiredFields = new LinkedHashSet<>(requiredFieldsAsString.size());
		Map<String, List<String>> refEntityNeededFieldsMap = new HashMap<>();
		for (String fieldName : requiredFieldsAsString) {
			String[] fieldTokens = fieldName.split("\\.", 2);
			Field currentField = EntityFields.getFieldByName(entity, fieldTokens[0]);
			String currentFieldName=fieldTokens[0];
			if (currentField != null && fieldTokens.length == 2) {
				if (currentField.isUDFFieldHolder()) {
					fieldTokens = fieldTokens[1].split("\\.", 2);
					currentField = UDFValueHandler.getDynamicField(currentField, fieldTokens[0]);
					currentFieldName=currentFieldName+"."+fieldTokens[0];
				} else if (currentField.isGroupHolder()) {
					fieldTokens = fieldTokens[1].split("\\.", 2);
					currentField = EntityFields.getFieldFromGroup(entity, currentField, fieldTokens[0]);
					currentFieldName=currentFieldName+"."+fieldTokens[0];
				}
			}
			if (currentField == null) {
				continue;
			}
			requiredFields.add(currentField);
			Entity refEntity = currentField.getRefEntity();
			if (refEntity != null && fieldTokens.length == 2) {
				List<String> refFields = refEntityNeededFieldsMap.getOrDefault(currentFieldName, new ArrayList<>());
				if (refFields.isEmpty() && refEntity.getIdentifierField()!=null) {
					refFields.add(refEntity.getIdentifierField().getName());
				}
				if (!refFields.contains(fieldTokens[1])) {
					refFields.add(fieldTokens[1]);
				}
				refEntityNeededFieldsMap.put(currentFieldName, refFields);
			}
		}
		listInfo.setRefEntityNeededPartialFields(refEntityNeededFieldsMap);
		return requiredFields;
	}
	
	/**
	 * Selects the default list-view fields when none are requested; otherwise the identifier first
	 * and then each requested field except the identifier, so the id column is present once.
	 */
	protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo listInfo) throws Exception {
		Collection<String> neededFields = listInfo.getRequiredFields();
		if (neededFields == null || neededFields.isEmpty()) {//no fields requested, then get default fields only
			List<Field> defaultFields = EntityFields.getDefaultFieldsForListView(entity);
			for (Field field : defaultFields) {
				addColumnInSelectQuery(query, field);
			}
		} else {
			Field idField = entity.getIdentifierField();
			if (idField != null) {
				addColumnInSelectQuery(query, idField);
			}
			for (Field field : getRequiredFields(listInfo)) {
				if(field.isIdentifier()) {
					continue;
				}
				addColumnInSelectQuery(query, field);
			}
		}
	}
	
	/**
	 * Adds one field's column and the joins it needs; only list-view fields add anything. A UDF
	 * holder expands into its dynamic fields. A reference field adds the referenced entity's
	 * partial columns when it is an after field in a report with requested fields, when the
	 * referenced data is not cached, or when partial fields were requested; otherwise only its own
	 * column. Self-references get #id appended to the alias and dynamic fields a holder prefix.
	 */
	protected void addColumnInSelectQuery(SelectQuery query, Field field) throws Exception {
		if (field.isUDFFieldHolder()) {
			for (Field udfField : UDFValueHandler.getDynamicFields(field).values()) {
				addColumnInSelectQuery(query, udfField);
			}
		} else if (field.isFieldForListView()) {
			String columnAlias = field.getName();
			addJoinToQuery(query, field);
			Entity refEntity = field.getRefEntity();
			String tableName = field.getTableName();
			List<Table> selTableList = query.getTableList();
			// A table still missing after addJoinToQuery is joined through a suitable foreign key.
			if (!selTableList.contains(Table.getTable(tableName))) {
				ForeignKeyDefinition fkDefn = getSuitableFK(selTableList, tableName);
				QueryConstructor.addJoin(query, tableName, fkDefn, true);
			}
			if (field.isDynamicField()) {
				columnAlias = ((DynamicField) field).getUdfHolder().getName()
						+ "." + columnAlias;
			}

			if (refEntity != null) {
				APIRequest apiRequest = APIContext.getAPIRequest();
				List<String> requiredFieldsList = getPartialFieldsRequiredForField(field,
						apiRequest.inputData != null ? apiRequest.inputData.listInfoObj : null);
				if (("after".equals(field.getAddRefEntity()) && requiredFieldsList!=null && apiRequest.requestPolicy.fromReport)
						|| !APIFrameworkUtil.isEntityDataCached(refEntity) || requiredFieldsList != null) {
					addPartialDataColumnsForRefEntity(query, refEntity, field);
				} else if(field.getTableName() != null && field.getColumnName() != null){
					query.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName(), columnAlias));
				}
			} else if (field.isSelfReferencing()) {
				columnAlias = columnAlias + "#id";
				query.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName(), columnAlias));
			} else if(field.getTableName() != null && field.getColumnName() != null) {
				query.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName(), columnAlias));
			}
		}
	}
	
	/**
	 * Looks up the partial fields requested under a reference field, keyed by its name,
	 * holder.name for dynamic fields or group.name for grouped fields; null when nothing was
	 * requested.
	 */
	private List<String> getPartialFieldsRequiredForField(Field referringField, ListInfo listInfo) throws Exception {
		Map<String, List<String>> refEntityNeededPartialFields = listInfo != null
				? listInfo.getRefEntityNeededPartialFields()
				: null;
		if (refEntityNeededPartialFields == null || refEntityNeededPartialFields.isEmpty()) {
			return null;
		}
		String refFieldName = referringField.getName();
		if (referringField.isDynamicField()) {
			refFieldName = ((DynamicField) referringField).getUdfHolder().getName()
					+ "." + refFieldName;
		} else if (referringField.getGroup() != null) {
			refFieldName = referringField.getGroup() + "." + refFieldName;
		}
		return refEntityNeededPartialFields.get(refFieldName);
	}
	
	/**
	 * Joins the referenced entity's tables under aliases prefixed with the referring field's name
	 * and selects its partial columns with aliases of the form field#column. After fields with
	 * nothing requested add nothing outside reports. With requested fields, or for reports under
	 * dynamic joins, joins and columns come from the referenced handler's own select query built
	 * under a temporary request; otherwise from the partial-field tables and partial fields.
	 * Everything is added only when the base join is not already in the query.
	 */
	public void addPartialDataColumnsForRefEntity(SelectQuery query, Entity refEntity, Field referringField) throws Exception {
		APIRequest apiRequest =APIContext.getAPIRequest();
		List<Field> partialFields = EntityFields.getPartialFields(refEntity);
		List<String> requiredFieldsList = getPartialFieldsRequiredForField(referringField,
				apiRequest.inputData != null ? apiRequest.inputData.listInfoObj : null);
		if (requiredFieldsList == null && "after".equals(referringField.getAddRefEntity()) && !apiRequest.requestPolicy.fromReport) {
			return;
		}
		Field identifierfield = EntityFields.getIdentifierField(refEntity);
		// The alias carries the field's name, so two reference fields to the same entity get
		// separate joins, for example owner_T and editor_T for a base table T.
		String refAlias = referringField.getName() + "_"
				+ identifierfield.getTableName();
		Table refBaseTable = Table.getTable(identifierfield.getTableName(), refAlias);
		Join j = new Join(Table.getTable(referringField.getTableName()), refBaseTable,
				new String[] { referringField.getColumnName() },
				new String[] { identifierfield.getColumnName() }, 1);
		List<Join> joins = null;
		List<Column> selectColumns = null;
		if ((APIFrameworkUtil.isDynamicTableJoinAllowed(refEntity) && apiRequest.requestPolicy.fromReport) || (requiredFieldsList != null)) {
			if(apiRequest.requestPolicy.fromReport && requiredFieldsList == null) { //report request with no fields requested
				requiredFieldsList = new ArrayList<>();
				requiredFieldsList.add(identifierfield.getName());
			}
			APIHandler handler = refEntity.getHandlerInstance();
			SelectQuery partialDataSQL = ((PreDefaultEntityHandler) handler).getSelectQueryForPartialData(entity, referringField, requiredFieldsList);
			ListInfo listInfo = new ListInfo();
			InputData inputData = new InputData(refEntity, listInfo);
			listInfo.setFieldsRequired(requiredFieldsList);
			APIRequest tempAPIRequest = APIRequest.getInstance(inputData, null, false, EntityOperation.GET);
			tempAPIRequest.requestPolicy.fromReport = apiRequest.requestPolicy.fromReport;
			// The temporary request is bound to the APIContext only while the referenced handler
			// adds its columns, then removed.
			try {
				APIContext.setAPIrequest(tempAPIRequest);
				((PreDefaultEntityHandler) handler).addSelectColumnsToSelectQuery(partialDataSQL, listInfo);
				joins = partialDataSQL.getJoins();
				selectColumns = partialDataSQL.getSelectColumns();
			} finally {
				APIContext.removeAPIRequest();
			}
		}else {
			List<String> partialFieldTables = APIFrameworkUtil.getPartialFieldTables(refEntity);
			joins = QueryConstructor.getJoins(partialFieldTables);

			for (Field field : partialFields) {
				if (field.isDynamicField()) {
					joins.add(UDFValueHandler.getJoinForDynamicField((DynamicField) field));
				}
			}
		}
		HashMap<String, String> refMap = new HashMap<>();
		refMap.put(identifierfield.getTableName(), refAlias);
		// Each join of the referenced query is rewritten onto prefixed aliases, reusing aliases
		// already assigned in refMap, so the chain stays attached to the base alias.
		if (!query.getJoins().contains(j)) {
			query.addJoin(j);
			for (int i = 0; i < joins.size(); i++) {
				Join join = joins.get(i);
				String baseTable = refMap.get(join.getBaseTableAlias());
				if (baseTable == null) {
					String baseTableAliasName = join.getBaseTableAlias();
					baseTable = referringField.getName() + "_" + baseTableAliasName;
					refMap.put(baseTableAliasName, baseTable);
				}
				String refTable = refMap.get(join.getReferencedTableAlias());
				if (refTable == null) {
					String refTableAliasName = join.getReferencedTableAlias();
					refTable = referringField.getName() + "_" + refTableAliasName;
					refMap.put(refTableAliasName, refTable);
				}
				j = new Join(Table.getTable(join.getBaseTableName(), baseTable),
						Table.getTable(join.getReferencedTableName(), refTable), join.getBaseTableColumns(),
						join.getReferencedTableColumns(), 1);
				if (!query.getJoins().contains(j)) {
					query.addJoin(j);
				}
			}
			if(selectColumns!=null) {
				for (Column column : selectColumns) {
					String colAlias = referringField.getName() + "#"
							+ column.getColumnAlias();
					if (referringField.isDynamicField()) {
						colAlias = ((DynamicField) referringField).getUdfHolder().getName()
								+ "." + colAlias;
					}
					query.addSelectColumn(Column.getColumn(refMap.get(column.getTableAlias()), column.getColumnName(), colAlias));
				}
			}
			else {
				for (Field field : partialFields) {
					String colAlias = referringField.getName() + "#"
							+ EntityFields.getAbsoluteName(field);
					if (referringField.isDynamicField()) {
						colAlias = ((DynamicField) referringField).getUdfHolder().getName()
								+ "." + colAlias;
					}
					// Reference partial fields get a further # and the referenced identifier name,
					// for example owner#site#id.
					if (field.getRefEntityName() != null) {
						colAlias = colAlias + "#" + field.getRefEntity().getIdentifierField().getName();
					}
					String tableName = field.getTableName();
					// Collection fields and fields without a table are not selected.
					if (tableName != null && !field.isCollection()) {
						String tabAlias = refMap.get(tableName);
						query.addSelectColumn(Column.getColumn(tabAlias, field.getColumnName(), colAlias));
					}
				}
			}
		}
	}

	/**
	 * Convenience operations found in DefaultOperations run here; any other name goes to the base
	 * handler.
	 */
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		DefaultOperations op = DefaultOperations.getOperation(apiRequest.convenienceOperationName);
		if(op!=null) {
			return op.doOperation(apiRequest);
		}
		else {
			return super.handleOperation(apiRequest);
		}
	}
	
	/**
	 * Copies each configured allowed-value entry of the dynamic field into a map, so the response
	 * lists them as configured; null when none are configured.
	 */
	protected AllowedValues getAllowedValuesForDynamicField(DynamicField field, ListInfo info) {
		JSONArray allowedValuesArr = field.getAllowedValues();
		if (allowedValuesArr == null || allowedValuesArr == JSONObject.NULL) {
			return null;
		}
		AllowedValues allowedValues = new AllowedValues(field.getName(), info);
		if (allowedValuesArr != null) {
			int len = allowedValuesArr.length();
			for (int i = 0; i < len; i++) {
				JSONObject jobj = allowedValuesArr.getJSONObject(i);
				Iterator keys = jobj.keys();
				HashMap<String, Object> tempMap = new HashMap<>();
				while (keys.hasNext()) {
					String key = keys.next().toString();
					tempMap.put(key, jobj.opt(key));
				}
				allowedValues.add(tempMap);
			}
		}
		return allowedValues;
	}
	
	/**
	 * Adds configured allowed values for every dynamic field of a UDF holder, each built with a
	 * fresh copy of the list input.
	 */
	protected void fillUDFAllowedValues(Field udfHolder, EntityOrRelationshipResponse er, ListInfo info,
			List<String> neededFields) throws Exception {
		if (udfHolder.isUDFFieldHolder()) {
			Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(udfHolder);
			Iterator<Map.Entry<String, Field>> udfIte = udfFields.entrySet().iterator();
			while (udfIte.hasNext()) {
				Map.Entry<String, Field> udfEntry = udfIte.next();
				Field udfField = udfEntry.getValue();
				String listInfoStr = info.getListInfo().toString();
				ListInfo newListInfo = new ListInfo(null, new JSONObject(listInfoStr));
				AllowedValues allowedValues = getAllowedValuesForDynamicField((DynamicField) udfField, newListInfo);
				if (allowedValues != null) {
					er.addAllowedValues(udfField.getName(), allowedValues, udfHolder.getName());
				}
			}
		}
	}
	
	/**
	 * Adds allowed values to a response for each eligible field: UDF holders through
	 * fillUDFAllowedValues, and reference fields that can fill allowed values and are named in
	 * include_fields, or all when it is absent, through the referenced handler. Each field gets a
	 * new ListInfo parsed from the request's list info, with 100 rows when there is no input or
	 * its list_info has no row_count. Default values are added under default_values.
	 */
	protected void fillAllowedValues(InputData inputData, EntityOrRelationshipResponse er,
			EntityBeanObject thisEntityJSON) throws Exception {
		Long id = inputData.getEntityId();
		List<Field> fields = getFieldListToGenerateAllowedValues(thisEntityJSON, id);
		List<String> needFieldsList = null;
		if (inputData.listInfoObj == null) {
			inputData.listInfoObj = new ListInfo();
		}
		JSONArray neededFields = inputData.getInputJSON() == null ? null
				: inputData.getInputJSON().optJSONArray("include_fields");
		if (neededFields != null) {
			needFieldsList = new ArrayList<>();
			for (int i = 0; i < neededFields.length(); i++) {
				needFieldsList.add(neededFields.getString(i));
			}
		}
		String listInfoStr = inputData.getListInfo().getListInfo().toString();
		for (Iterator<Field> iterator = fields.iterator(); iterator.hasNext();) {
			Field field = iterator.next();
			if (field.isUDFFieldHolder()) {
				fillUDFAllowedValues(field, er, new ListInfo(null, new JSONObject(listInfoStr)), needFieldsList);
				continue;
			}
			if (field.getRefEntity() != null && field.canFillAllowedValues()
					&& (needFieldsList == null || (needFieldsList != null && needFieldsList.contains(field.getName())))) {
				inputData.listInfoObj = new ListInfo(null, new JSONObject(listInfoStr));
				if (inputData.getInputJSON() == null
						|| (!inputData.getInputJSON().isNull("list_info") && inputData.getInputJSON().getJSONObject("list_info").isNull("row_count"))) {
					inputData.listInfoObj.setRowCount(100);
				}
				AllowedValues allowedValues = fillAllowedValueForField(inputData, id, entity, field, er,
						thisEntityJSON);
				er.addAllowedValues(field.getName(), allowedValues, field.getGroup());
				er.addListInfoForAllowedValues(field.getName(), inputData.getListInfo());
			}
		}

		JSONObject obj = fillDefaultValues(fields);
		if (obj.length() != 0) {
			er.addAllowedValues("default_values", obj);
		}
	}
	
	
	/**
	 * Collects default values of reference fields that can fill allowed values, with placeholders
	 * replaced as for an ADD, plus UDF defaults, keyed by field name.
	 */
	protected JSONObject fillDefaultValues(List<Field> fields) throws Exception {
		JSONObject obj = new JSONObject();
		for (Field field : fields) {
			if (field.isUDFFieldHolder()) {
				obj = fillUDFDefaultValues(field, obj);
				continue;
			}
			if (!field.hasDefaultValue() || field.getRefEntity() == null || !field.canFillAllowedValues()) {
				continue;
			}
			String placeHolderString = field.getDefaultValue();
			obj.put(field.getName(),ApiInterfaceUtil.getApiInterfaceImpl().getPlaceHolderReplaceValue(placeHolderString,
					field, EntityOperation.ADD));
		}
		return obj;
	}
	
	/**
	 * Each dynamic field with a default becomes an object with name set to that default under the
	 * field's name in obj, which is changed in place and returned.
	 */
	protected JSONObject fillUDFDefaultValues(Field udfHolder, JSONObject obj) throws Exception {
		Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(udfHolder);
		Iterator<Map.Entry<String, Field>> udfIte = udfFields.entrySet().iterator();
		while (udfIte.hasNext()) {
			JSONObject udfObj = new JSONObject();
			Map.Entry<String, Field> udfEntry = udfIte.next();
			Field udfField = udfEntry.getValue();
			String name = udfField.getName();
			String defaultValue = udfField.getDefaultValue();
			if (defaultValue != null) {
				udfObj.put("name", udfField.getDefaultValue());
				obj.put(name, udfObj);
			}
		}
		return obj;
	}
	
	
	/**
	 * Hook choosing the fields that get allowed values; the entity's configured list here.
	 */
	protected List<Field> getFieldListToGenerateAllowedValues(EntityBeanObject entityJSON, Long entityID){
		return EntityFields.getFieldsToFillAllowedValues(entity);
	}
	
	/**
	 * Asks the referenced entity's handler for allowed values, passing the currently referenced id
	 * from the bean for single references; collections and beans without the field pass null.
	 */
	protected AllowedValues fillAllowedValueForField(InputData inputData, Long id, Entity entity, Field field,
			EntityOrRelationshipResponse er, EntityBeanObject thisEntityJSON) throws SDPAPIException {
		EntityHandler handler = field.getRefEntity().getHandlerInstance();

		AllowedValues allowedValues = null;
		if (thisEntityJSON != null) {
			Object refEntityJSON = thisEntityJSON.opt(field);
			Long refEntityId = null;
			if (refEntityJSON != null && refEntityJSON != JSONObject.NULL && !field.isCollection()) {
				refEntityId = ((JSONObject) refEntityJSON).optLong("id");
			}
			allowedValues = handler.getAllowedValues(entity, field, id, null, refEntityId, inputData.listInfoObj);
		} else {
			allowedValues = handler.getAllowedValues(entity, field, id, null, null, inputData.listInfoObj);
		}
		return allowedValues;
	}
	
	/**
	 * Allowed values for all fields of an entity, using a temporary bean of the record when an id
	 * is given.
	 */
	protected APIResult fillAllowedValuesForFields(InputData inputData, EntityOrRelationshipResponse er) throws Exception {
		Long id = inputData.getEntityId();
		EntityBeanObject eob = null;
		if (id != null) {
			eob = EntityBeanUtil.getTempObject(entity, id);
		}
		fillAllowedValues(inputData, er, eob);
		er.addMessages(new EntityMessages());
		return new APIResult(er);
	}
	
	/**
	 * Base query for allowed values: under dynamic joins the request's list info, or an empty one,
	 * decides the selected fields; otherwise the base query without select columns.
	 */
	@Override
	protected SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField,
			Long referringEntityId, JSONObject params, APIRequest apiRequest) throws Exception {
		ListInfo listInfo = null;
		if (apiRequest != null && apiRequest.inputData != null) {
			listInfo = apiRequest.inputData.getListInfo();
		}
		if (listInfo == null) {
			listInfo = new ListInfo();
		}
		if (APIFrameworkUtil.isDynamicTableJoinAllowed(entity)) {
			return getSelectQueryWithRequiredFields(getRequiredFieldsForSelectQuery(listInfo));
		} else {
			return getSelectQueryWithoutSelectColumns();
		}
	}




	/**
	 * Resolves a referenced object to an id the referring field may use. Null input gives null and
	 * an empty object fails with 4001. An id equal to the stored value is returned without a
	 * query, compared as text, for example 5 given and 5 stored returns 5. Otherwise the
	 * allowed-values query, scoped and selecting the identifier first, must return a row, else
	 * 4001; other errors become 4004.
	 */
	@Override
	public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB)	throws Exception
	{
		if(thisEntityJSON == null) {
			return null;
		}
		if(thisEntityJSON.length() == 0) {// this may happen to signify null. throw some error to throw required field exists
			throw new SDPAPIException( 4001, referringField.getName()  );
		}
		
		Field identifierField = EntityFields.getIdentifierField( entity );
		Long entityId = thisEntityJSON.optLong( identifierField.getName() );

		if( String.valueOf( entityId ).equals( String.valueOf( currentValueInDB ) )  )
		{
			return currentValueInDB;  //this is to avoid uneccessary query fire
		}
		try
		{
			SelectQuery query = getSelectQueryForAllowedValues( referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, APIContext.getAPIRequest() );
			applyEntityScope(query);

			Field field = EntityFields.getIdentifierField(entity);
			query.addSelectColumn(Column.getColumn( field.getTableName(), field.getColumnName(), field.getName()),0);

			addMissingJoins( query );

			List<Object[]> list = DButilities.getInstance().executeAndGetValueFromDB(query, false);
			if( list.isEmpty() )
			{
				LOGGER.log(Level.INFO,"Error in getting reference object for Referering entity:{0},refering Field : {1}, refferingentityid:{2},currentvalueindb:{3}", new Object[]{referringEntity, referringField,referringEntityId,currentValueInDB});
				throw new SDPAPIException( 4001, referringField.getName() );//no i18n
			}

			Object[] row = list.get(0);
			return (Long) row[0];
		}
		catch( SDPAPIException apiex )
		{
			throw apiex;
		}							 
		catch( Exception e )
		{
			LOGGER.log(Level.SEVERE, "Error in checkAllowedValueAndGetID", e);//no I18N
			throw new SDPAPIException( 4004 );
		}
		
	}

	/**
	 * Resolves a list of referenced objects. Objects whose ids are already stored are kept without
	 * a query, and the rest are looked up through the allowed-values query and added as temporary
	 * beans. A final count different from the input count throws 4001; other errors become 4004,
	 * and null input gives an empty array. For example, ids 3 and 9 with 3 stored keep 3 and query
	 * 9.
	 */
	@Override
	public JSONArray checkAllowedValuesAndGetIDs(Entity referringEntity, Field referringField, Long referringEntityId,
			JSONArray thisEntityJSONArray, ArrayList<Long> currentValuesInDB) throws Exception 
	{
		JSONArray jsonArray = new JSONArray();
		try 
		{
			Field identifierField = EntityFields.getIdentifierField(entity);
			// check for equal ids, don't query for them because these are always correct manner.
			JSONArray clonedArray = new JSONArray();
			if(thisEntityJSONArray != null && thisEntityJSONArray.length() > 0 && (currentValuesInDB != null && !currentValuesInDB.isEmpty())) {
				int len = thisEntityJSONArray.length();
				for(int i=0;i<len;i++) {
					EntityBeanObject thisBean = (EntityBeanObject) thisEntityJSONArray.getJSONObject(i);
					Long thisId = thisBean.getId(); 
					if(currentValuesInDB.contains(thisId)) {
						jsonArray.put(thisBean);
					}
					else {
						clonedArray.put(thisBean);
					}
				}
			}
			else {
				clonedArray = thisEntityJSONArray;
			}
			if(thisEntityJSONArray == null || jsonArray.length() == thisEntityJSONArray.length()) {
				return jsonArray;
			}
			SelectQuery query = getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId,
					clonedArray, currentValuesInDB, APIContext.getAPIRequest());
			query.addSelectColumn(Column.getColumn(identifierField.getTableName(), identifierField.getColumnName()));
			DataObject dataObject = DataAccessUtil.getInstance().get(query);

			Iterator iterator = dataObject.getRows(identifierField.getTableName());

			while (iterator.hasNext()) 
			{
				Row row = (Row) iterator.next();
				jsonArray.put(EntityBeanUtil.getTempObject(entity, (Long)row.get(identifierField.getColumnName())));
			}
			//for each entry in thisEntityJSONArray, check whether corresponding entry is there in jsonArray
			if(jsonArray.length() != thisEntityJSONArray.length()) 
			{
				throw new SDPAPIException( 4001, referringField.getName());
			}
			return jsonArray;
		} 
		catch (SDPAPIException sdpAPIException) 
		{
			throw sdpAPIException;
		}
		catch (Exception exception) 
		{
			LOGGER.log(Level.SEVERE, "Unexpected error occurred in checkAllowedValueAndGetIDs", exception);
			throw new SDPAPIException( 4004 );
		}
	}
	
	/**
	 * Stores every HTML field present in the bean, since no diff is given.
	 */
	protected void handleHTMLContent(EntityBeanObject entityJSON, DataObject dobj) throws Exception
	{
		handleHTMLContent( entityJSON, dobj, null, null);
	}

	/**
	 * Stores the HTML fields of the entity in files; with a field diff, only the changed fields.
	 */
	protected void handleHTMLContent(EntityBeanObject entityJSON, DataObject dobj, APIRequest apiRequest, Map<String, FieldDiff> fieldDiff) throws Exception
	{
		Field identifierField = EntityFields.getIdentifierField( entity );
		String identifierTable = identifierField.getTableName();
		
		List<Field> fields = EntityFields.getHtmlFields(entity);
		for (Field field : fields)
		{
			// Only fields with a DFS module name present in the bean are stored; the id is read
			// from the first identifier row, so the DataObject must already hold it.
			if( field.getDfsModuleName() != null && entityJSON != null && entityJSON.has( field ) && ( fieldDiff == null || fieldDiff.containsKey(field.getName()) ) ) 
			{
				Row r = dobj.getFirstRow( identifierTable );
				Long id = (Long) r.get( identifierField.getColumnName() );
				ApiInterfaceUtil.getApiInterfaceImpl().storeHTMLContentInFile( entity, id, field, entityJSON );
			}
		}
	}

	protected String getAttachmentModule()
	{
		return entity.getAttachmentModuleName();
	}
	
	/**
	 * Hook for the description on history rows; null here.
	 */
	protected String getHistoryDescription( String operation, EntityBeanObject entityJson )
	{
		return null;
	}

	/**
	 * Inserts the mapping row for a sub-entity only on ADD; other operations leave existing
	 * mapping rows as they are.
	 */
	@Override
	public void addMappingRowsForSubEntity(NavigationInfo navigationInfo, Entity entity, DataObject entityDO, Object idValue, EntityOperation ep) throws Exception
	{
			if( ep.equals( EntityOperation.ADD ) ) {  //Modified, updated not required to insrt mapping row.
				JSONDOConverter.addMappingRowInMappingTable( navigationInfo, entity, entityDO, idValue);
		}
	}
	
	/**
	 * Full bean of the record found by searchAndGetId, or null when none matches.
	 */
	public EntityBeanObject searchAndGet(Rule rule) throws Exception
	{
		Long id = searchAndGetId(rule);
		if(id != null)
		{
			return get(id);
		}
		return null;
	}
	
	/**
	 * Finds a record id matching rule within scoping rules and entity scope; a null rule adds no
	 * criteria. The range asks for two rows, and only the first row's id is returned.
	 */
	public Long searchAndGetId(Rule rule) throws Exception
	{
		SelectQuery query = getSelectQueryWithoutSelectColumns();
		applyScopingRulesForSelectQuery(query, null);
		
		Field idField = EntityFields.getIdentifierField(entity);
		query.addSelectColumn(Column.getColumn( idField.getTableName(), idField.getColumnName(), idField.getName()));
		
		applyEntityScope(query);

		Criteria origCriteria = query.getCriteria();
		Criteria searchCriteria = null;
		if(rule != null)
		{
			searchCriteria = getCriteria(rule, query);
		}
		if(origCriteria == null)
		{
			origCriteria = searchCriteria;
		}
		else if(searchCriteria != null)
		{
			origCriteria = origCriteria.and(searchCriteria);
		}
		if(origCriteria != null)
		{
			query.setCriteria(origCriteria);
		}
		query.setRange(new Range(1,2));
		DataObject dob = DataAccessUtil.getInstance().get(query);
		if(dob.containsTable(idField.getTableName()))
		{
			return (Long) dob.getFirstValue( idField.getTableName(), idField.getColumnName());
		}
	
		return null;
	}

	protected void addHistoryForChildUpdate( Long id, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalInfo ) throws Exception  {		
		// no-op by default; subclasses record the history of child updates
	}

	/**
	 * Writes a history row for a child's add or delete straight into this entity's history table,
	 * when history and sub-entity history are enabled and a history table exists. Without a diff
	 * table the description is the child bean's text, or desc when there is no bean; with one,
	 * each child key becomes a diff row tied to the history row by HISTORYID. Everything is added
	 * in one call.
	 */
	protected void addHistoryForChildOperation(Long id, Entity childEntity, String operation,String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap )
	throws Exception
	{
		if(entity.isHistoryNeeded() && entity.isSubEntityHistoryNeeded()) 
		{
			DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
			Long userId = APIContext.getLoggedInUserId();
			
			String historyTable = entity.getHistoryTable(); //Add History Log in Transaction Table
			String hisdiff = entity.getHistoryDiffTable(); //Add History Diff in Private Transaction Table			

			if( historyTable == null )
			{
				return;
			}
			
			if( dobj != null )
			{
				Row r = new Row(historyTable);
				
				fillHistoryRow(r, operation, userId,  hisdiff == null && childObj != null ? childObj.toString() : desc, childDO, childObj, entityIDMap, null );
				r.set( entity.getHistoryFKCol() , id );
				dobj.addRow(r);
				if( hisdiff != null && childObj != null ) {
					Iterator iter = childObj.keys();
					while( iter.hasNext() )
					{
						String key = iter.next().toString();
						Row diffRow = new Row(hisdiff);
						// Diff rows use the child field's column name unless the child entity
						// stores field names in diffs.
						if(!childEntity.isFieldNameInHistoryDiff()){
							Field field = EntityFields.getFieldByName( childEntity,key );
							diffRow.set("COLUMNNAME", field.getColumnName());//NO I18N
						}else{
							diffRow.set("COLUMNNAME", key);//NO I18N
						}

						Object newVal = childObj.get(key);
						// The operation is "<entity>_<op>", so its suffix is checked. Added values
						// go to CURRENT_VALUE and all others to PREV_VALUE.
						if(operation.endsWith("_add")){
							diffRow.set("CURRENT_VALUE",newVal);//NO I18N
						}else{
							diffRow.set("PREV_VALUE",newVal);//NO I18N
						}
						diffRow.set("HISTORYID", r.get("HISTORYID"));

						dobj.addRow(diffRow);
					} 
				}

				DataAccessUtil.getInstance().add(dobj);
			}
		}
	}

	/*
	 * when an operation is done on a sub Entity, this information needs to be propogated to its Parents Level
	 * Any Sub Entity (C) of D  so let C be mapped to D as M , then in D we create a dummy field "MHistory"  of ref entity H 
	 * 
	 * 
	 * This method aims to propogate H instance of the Sub Entity's child "C's Child  - CC" to M of its Parent D  
	 */

	protected void propagateHistoryToParent( Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo ) 
	throws Exception
	{
		// Runs only under a parent with history and sub-entity history enabled. With a parent
		// history field, the handler of the navigation's referenced entity builds a history bean
		// for child_operation, sent as a history request under the parent. Otherwise the parent
		// handler writes history directly: a child update for edits, a child operation for add and
		// delete, with this entity's id added to a copy of the id map when missing.
		if( info != null && info.getParentEntity() != null && info.getParentEntity().isHistoryNeeded() && info.getParentEntity().isSubEntityHistoryNeeded() ) 
		{
			Entity parentEntity = info.getParentEntity();
			Field parentHistoryField = EntityFields.getFieldByName( parentEntity , parentEntity.getHistoryField() );
			if( parentHistoryField != null )//eg - Account's Account_user field is refering to Users whose entity is USERS
			{
				
				APIHandler handler = info.getParentEntity().getHandlerInstance();
				EntityBeanObject histBean = ((PreDefaultEntityHandler)handler).getHistoryBeanForChildOperation(parentHistoryField, entity.getName()+"_"+operation , APIContext.getLoggedInUserId(), desc, null, null, childDO, partialObj, entityIDMap, historyDiffValues, info);						
				if( histBean != null )//eg.. History bean for AU
				{												
					InputData inputData = new InputData( histBean, parentHistoryField.getRefEntity(), null );											
					NavigationInfo navInfo = new NavigationInfo( parentEntity , info.getParentId(), parentHistoryField, null ); //AccountInfo - AU 1 				
					handleHistoryRequest( inputData, navInfo, operation );//operation can be add/delete/update
				}
			}
			else //eg - Department's Tech's history Field will be Dept_user (in Users_history table)
				{					
					if( !entityIDMap.containsKey( entity.getName() ) ) //adding department id details
					{
						Map tmp = new LinkedHashMap();
						tmp.putAll(entityIDMap);
						entityIDMap = tmp;//handling UnsupportedOperationException
						entityIDMap.put( entity.getName() , (Long)id); //Id of Tech 
					}
				
				APIHandler handler = info.getParentEntity().getHandlerInstance();
                if( !operation.equals("add") && !operation.equals("delete") ){
                    if(handler instanceof PreDefaultEntityHandler){
                       	((PreDefaultEntityHandler)handler).addHistoryForChildUpdate( info.getParentId(), entity, entity.getName() + "_" + operation, desc, historyDiffValues, childDO, entityIDMap, getAdditionalInfoForHistory( (Long)id ));
                    }
                } else {
                	if(handler instanceof PreDefaultEntityHandler){
                    	((PreDefaultEntityHandler)handler).addHistoryForChildOperation(info.getParentId(), entity, entity.getName() + "_" + operation , desc, partialObj, childDO, entityIDMap);
                    }
				}
			}
		}
	}

	
	/**
	 * For delete, runs the history ADD immediately with beginNewTxn turned off; for other
	 * operations, queues an ADD sub-request on the current request, which add and edit run before
	 * their commit.
	 */
	public APIRequest handleHistoryRequest( InputData inputData , NavigationInfo navInfo , String operation  )
	throws Exception 
	{
		APIRequest request;
		if(operation.equals("delete")) 
		{
			request = APIRequest.getInstance( inputData , navInfo , true,EntityOperation.ADD);
			request.beginNewTxn = false;//history add should not create a separate Transaction
			APIHandler handler = request.entity.getHandlerInstance();
			handler.handleAPICall( request );
			
		} 
		else 
		{
			request = APIContext.getAPIRequest().addSubRequest( null, inputData, true );
			request.operation = EntityOperation.ADD;
			request.navigationInfo= navInfo;
			
			
		}
		return request;
	}		

	/**
	 * Older diff keyed by field name. Single-value fields are compared after decrypting encrypted
	 * ones, while the stored FieldDiff keeps the raw values; collection fields with diff enabled
	 * compare their value lists ignoring order and repeats. Other fields are only logged.
	 */
	@Deprecated
	protected Map<String,FieldDiff> getFieldDiff( DataObject olddo, DataObject newdo ) throws Exception
	{
		Map<String,FieldDiff>  diffValues = new HashMap();
		if(newdo != null && olddo != null)
		{
			List<Field>  list = EntityFields.getFields( entity );
			for (Field field: list)
			{
				String fieldName =  field.getName();
				//DUMMY columns has to be ignored
				if(!field.isCollection() && !field.isDummyColumn())
				{
					Object oldVal = null, newVal = null;
					if(olddo.containsTable(field.getTableName()))
					{
						oldVal = olddo.getFirstValue( field.getTableName() , field.getColumnName() );
					}
					if(newdo.containsTable(field.getTableName()))
					{
						newVal  = newdo.getFirstValue( field.getTableName() , field.getColumnName() );
					}

					Object oldValToCheck = oldVal;
					Object newValToCheck = newVal;
					
					if(field.isEncrypted()) 
					{
						if(oldValToCheck != null) 
						{
							oldValToCheck = ApiInterfaceUtil.getApiInterfaceImpl().decrypt(oldValToCheck.toString(), field);
						}
						if(newValToCheck != null) 
						{
							newValToCheck = ApiInterfaceUtil.getApiInterfaceImpl().decrypt(newValToCheck.toString(), field);
						}
					}

					if(APIFrameworkUtil.valueDiffers(oldValToCheck , newValToCheck, field))
					{
						diffValues.put(fieldName,new FieldDiff(fieldName, oldVal, newVal));
					}
				}
				else if(field.isCollection() && field.isCollectionDiffEnabled()) 
				{
					String tableName = field.getTableName();
					String columnName = field.getColumnName();
					ArrayList oldList = new ArrayList();
					ArrayList newList = new ArrayList();
					for(Iterator oldIter = olddo.getRows(tableName) ; oldIter.hasNext() ;	)
					{
						Row row = (Row) oldIter.next();
						oldList.add( row.get(columnName) );
					}

					for(Iterator newIter = newdo.getRows(tableName) ; newIter.hasNext() ;	)
					{
						Row row = (Row) newIter.next();
						newList.add( row.get(columnName) );
					}

					if(isCollectionValueDiffers(oldList, newList)) 
					{
						diffValues.put(fieldName,new FieldDiff(fieldName, oldList, newList));
					}
				}
				else
				{
					LOGGER.log(Level.INFO, "Not calculating diff for {0}", field.getName());
				}
			}
		}
		return diffValues;
	}

	/**
	 * History diff between stored and new DataObjects. Plain fields other than collections,
	 * dummies and HTML compare first-row values, named by field or column name per entity setting.
	 * UDF holders diff each dynamic field: reference collections by values added and removed,
	 * others by value after decrypting or formatting multi-select, with a missing boolean read as
	 * false. Non-standalone collections list each removed and each added value separately. A null
	 * DataObject gives an empty list.
	 */
	protected List<FieldDiff> getDiff( DataObject olddo, DataObject newdo ) throws Exception
	{
		List<FieldDiff> historyDiffValues = new ArrayList<FieldDiff>();
		if(newdo != null && olddo != null)
		{
			List<Field>  list = EntityFields.getFields( entity );
			for (Field field: list)
			{
				//DUMMY columns has to be ignored
				if(!field.isCollection() && !field.isDummyColumn() && !field.isHtml() )
				{
					Object oldVal = null, newVal = null;
					if(olddo.containsTable(field.getTableName()))
					{
						oldVal = olddo.getFirstValue( field.getTableName() , field.getColumnName() );
					}
					if(newdo.containsTable(field.getTableName()))
					{
						newVal  = newdo.getFirstValue( field.getTableName() , field.getColumnName() );
					}
					String fieldOrColName = null;
					if(APIFrameworkUtil.valueDiffers( oldVal, newVal, field))
					{
						 if(entity.isFieldNameInHistoryDiff()){
							fieldOrColName = field.getName();
						}else{
							fieldOrColName = field.getColumnName();
						}
						historyDiffValues.add(new FieldDiff(fieldOrColName, oldVal, newVal));						
					}
				}
				else if(field.isUDFFieldHolder()) 
				{
					Map<String, Field> fields = UDFValueHandler.getDynamicFields( field );
					for ( Map.Entry<String, Field> fieldEntry : fields.entrySet() ) 
					{
						Field udfField = fieldEntry.getValue();
						if( udfField.isCollection() && udfField.getRefEntityName() != null )
						{
							List oldValues = new ArrayList();
							List newValues = new ArrayList();

							Iterator<Row> rows = olddo.getRows( udfField.getTableName() );

							while( rows.hasNext() )
							{
								oldValues.add( rows.next().get( udfField.getColumnName() ) );
							}

							rows = newdo.getRows( udfField.getTableName() );

							while( rows.hasNext() )
							{
								newValues.add( rows.next().get( udfField.getColumnName() ) );
							}

							for( Object temp : oldValues )
							{
								if( !newValues.contains( temp ) )
								{
									historyDiffValues.add( new FieldDiff( udfField.getName(), field.getName(), temp , null ) );
								}
							}

							for( Object temp : newValues )
							{
								if( !oldValues.contains( temp ) )
								{
									historyDiffValues.add( new FieldDiff( udfField.getName(), field.getName(), null , temp ) );
								}
							}
						}
						else 
						{
							Object oldVal = null, newVal = null;
							if( olddo.containsTable( udfField.getTableName() ) ) 
							{
								oldVal = olddo.getFirstValue( udfField.getTableName() , udfField.getColumnName() );
							}
							if( newdo.containsTable( udfField.getTableName() ) )
							{
								newVal  = newdo.getFirstValue( udfField.getTableName() , udfField.getColumnName() );
							}
							String fieldOrColName = null;
							Object oldValToCheck = oldVal;
							Object newValToCheck = newVal;
							if(udfField.isEncrypted()) 
							{
								if(oldValToCheck != null) 
								{
									// the raw value of multiselect will be in json array + d structure in DB
									// so what we consider as 'decrypt' is in reality formatting value of multiselect 
									// to commo delimited string of IDs
									if (FieldType.MULTI_SELECT == udfField.getFieldType()) {
										oldValToCheck = FieldType.MULTI_SELECT.getValueToDisplay(oldValToCheck, udfField);
									}
									else {
										oldValToCheck = ApiInterfaceUtil.getApiInterfaceImpl().decrypt(oldValToCheck.toString(), udfField);
									}
								}
								if(newValToCheck != null) 
								{
									if (FieldType.MULTI_SELECT == udfField.getFieldType()) {
										newValToCheck = FieldType.MULTI_SELECT.getValueToDisplay(newValToCheck, udfField);
									}
									else {
										newValToCheck = ApiInterfaceUtil.getApiInterfaceImpl().decrypt(newValToCheck.toString(), udfField);
									}
								}
							}
							else if(oldValToCheck == null && newValToCheck != null && FieldType.BOOLEAN == udfField.getFieldType()) 
							{
								// for checkbox handling
								oldValToCheck = false;
							}
							if(APIFrameworkUtil.valueDiffers(oldValToCheck, newValToCheck, udfField))
							{         
								 fieldOrColName = udfField.getName();
								
								// The diff keeps the raw stored values; decrypted or formatted
								// values are used only for the comparison.
								historyDiffValues.add(new FieldDiff(fieldOrColName, field.getName(), oldVal, newVal));
							}
						}
					}
				}
				else if( field.isCollection() && !field.isStandaloneCRUD() && field.getTableName() != null && field.getColumnName() != null ) 
				{
					String tableName = field.getTableName();
					String columnName = field.getColumnName();
					ArrayList oldList = new ArrayList();
					ArrayList newList = new ArrayList();
					for(Iterator oldIter = olddo.getRows(tableName) ; oldIter.hasNext() ;   )
					{
						Row row = (Row) oldIter.next();
						oldList.add( row.get(columnName) );
					}

					for(Iterator newIter = newdo.getRows(tableName) ; newIter.hasNext() ;   )
					{
						Row row = (Row) newIter.next();
						newList.add( row.get(columnName) );
					}					

					String fieldOrColName = null;
					if(entity.isFieldNameInHistoryDiff()){
						fieldOrColName = field.getName();
					}else{
						fieldOrColName = field.getColumnName();
					}
					// For example, old values 1 and 2 with new values 2 and 3 give two entries: 1
					// with null, and null with 3.
					for( Object temp : oldList )
					{
						if( !newList.contains(temp) )//Current Value missing, prev vaue needs to be stored
						{														
							historyDiffValues.add( new FieldDiff( fieldOrColName, temp, null ) );
						}
					}

					for( Object temp : newList )
					{
						if( !oldList.contains(temp) ) //Current value missing in old need to be stored
						{														
							historyDiffValues.add( new FieldDiff( fieldOrColName, null, temp ) );
						}
					}
				}
			}
		}
		return historyDiffValues;
	}




    /**
     * Compares HTML fields by their text content, so a change in markup alone adds no entry;
     * appends to the given list and does nothing unless both beans are given.
     */
    protected void getDiffForHtmlField(EntityBeanObject oldBean, DataObject oldDo, EntityBeanObject newBean, DataObject newDo, List<FieldDiff> diffForHistory) throws Exception {
        if (oldBean == null || newBean == null) {
            return;
        }
        List<Field> fields = EntityFields.getHtmlFields(entity);
        for (Field field : fields) {
            String oldVal;
            String newVal;
            oldVal = ApiInterfaceUtil.getApiInterfaceImpl().extractTextFromHTML(oldBean.optString(field));
            newVal = ApiInterfaceUtil.getApiInterfaceImpl().extractTextFromHTML(newBean.optString(field));
            if (!oldVal.equals(newVal)) {
                diffForHistory.add(new FieldDiff(field.getName(), oldVal, newVal));
            }
        }
    }

    /**
     * Computes the diff when this entity or the navigation parent keeps history, then, if this
     * entity keeps history, records it. With a history field it queues an ADD sub-request for the
     * history entity, for edit only when something changed and never for delete; without one it
     * writes rows into newdo through the older private path. Returns the diff, or null when no
     * history is kept, for parent propagation.
     */
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        Field historyField = EntityFields.getFieldByName(this.entity, entity.getHistoryField());
        EntityBeanObject partialObj = this.getPartialFieldsForParentHistory(newdo);
        Long userId = APIContext.getLoggedInUserId();
        List<FieldDiff> historyDiffValues = null;
        if (entity.isHistoryNeeded() || (info != null && info.getParentEntity().isHistoryNeeded())) {
            historyDiffValues = this.getDiff(olddo, newdo);
            this.getDiffForHtmlField(oldBean, olddo, newBean, newdo, historyDiffValues);
        }
        Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(info);

        if (entity.isHistoryNeeded()) {

            if (historyField != null && newdo != null) {
                APIRequest apiRequest = APIContext.getAPIRequest();

                if (!operation.equals("delete")) { // If operation is Delete, then skip the history
                    //history is diff-based for edit operation
                    if (operation.equals("edit")) { // It is edit
                        if (historyDiffValues == null || !historyDiffValues.isEmpty()) { // some update has happened
                            EntityBeanObject historyBean = getHistoryBean(historyField, operation, userId, desc, olddo, newdo, null, partialObj, entityIDMap, historyDiffValues);
                            InputData inputData = new InputData(historyBean, historyField.getRefEntity(), null, true);
                            APIRequest subRequest = apiRequest.addSubRequest(historyField, inputData, true);
                            subRequest.operation = EntityOperation.ADD;
                        }
                    } else {
                        EntityBeanObject historyBean = getHistoryBean(historyField, operation, userId, desc, olddo, newdo, null, partialObj, entityIDMap, historyDiffValues);
                        InputData inputData = new InputData(historyBean, historyField.getRefEntity(), null, true);
                        APIRequest subRequest = apiRequest.addSubRequest(historyField, inputData, true);
                        subRequest.operation = EntityOperation.ADD;
                    }
                }
            } else  if (newdo != null) {
                // Using the old method for history, if not supported as an entity.
                LOGGER.log(Level.INFO, "Adding history as an entity fails. Using old method for history operation");
                return addHistoryForOperation(id, operation, desc, newdo, olddo, entityIDMap, historyDiffValues);
            } else {
                LOGGER.log(Level.INFO, "no new do may be delete. need to check.");
            }
        }
        return historyDiffValues;
    }

    /**
     * Old method of history creation: adds the history row and its diff rows
     * directly to the given data object.
     */
    private List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, Map<String, Long> entityIDMap, List<FieldDiff> historyDiffValues) throws Exception {
        EntityBeanObject partialObj = this.getPartialFieldsForParentHistory(newdo);
        Long userId = APIContext.getLoggedInUserId();
        Row r = null;
        String historyTable = entity.getHistoryTable();
        String hisdiff = entity.getHistoryDiffTable();
        // Only add and edit write a history row here; an edit with no differences writes none.
        if(!operation.equals("delete")) {
            if (operation.equals("edit")) {

                //creating history row only if field diff
                if (!historyDiffValues.isEmpty()) {
                    r = new Row(historyTable);
                    this.fillHistoryRow(r, operation, userId, desc, newdo, partialObj, entityIDMap, null);
                    r.set(entity.getHistoryFKCol(), id);
                    newdo.addRow(r);
                }
            } else {
                r = new Row(historyTable);
                this.fillHistoryRow(r, operation, userId, desc, newdo, partialObj, entityIDMap, null);
                r.set(entity.getHistoryFKCol(), id);
                newdo.addRow(r);
            }
        }
        //if edit operation should have diffdo
        if (hisdiff != null && olddo != null) {

            // Each difference becomes a diff row with the column name and values formatted for
            // history, tied to the history row by HISTORYID; ISENCRYPTED is set when the diff
            // table has that column and the field is known.
            for (FieldDiff fieldDiff : historyDiffValues) {
                String fieldOrColName = fieldDiff.getFieldOrColName();
                Object oldVal = fieldDiff.getOldValue();
                Object newVal = fieldDiff.getNewValue();
                Row diffRow = new Row(hisdiff);
                diffRow.set("COLUMNNAME", fieldOrColName);
                Field diffField = getFieldForHistoryCol(entity, fieldOrColName);
                diffRow.set("PREV_VALUE", getFieldValueForHistory(entity, diffField, oldVal));
                diffRow.set("CURRENT_VALUE", getFieldValueForHistory(entity, diffField, newVal));

                diffRow.set("HISTORYID", r.get("HISTORYID"));//Setting HISTORYID for fkmapping
                if (diffField != null) {
                    List<String> columns = diffRow.getColumns();
                    if (columns.contains("ISENCRYPTED")) {
                        diffRow.set("ISENCRYPTED", diffField.isEncrypted()); // for encrypted diff field
                    }
                }
                newdo.addRow(diffRow);
            }
        }
        return historyDiffValues;
    }
	
	/**
	 * Builds one diff entry with field, previous_value, current_value and is_encrypted; for UDF
	 * fields the holder prefix is already part of the name passed in.
	 */
	protected EntityBeanObject getDiffBean(Field diffField, String fieldOrColName, String udfHolder, Object oldVal, Object newVal, boolean isEncrypted) throws Exception {
		EntityBeanObject historyDiffBean = EntityBeanObject.getNewBeanObject(diffField.getRefEntity());
		historyDiffBean.trackUserGivenJSONKeys(true);
		historyDiffBean.put("field", fieldOrColName);
		historyDiffBean.put("previous_value", oldVal);
		historyDiffBean.put("current_value", newVal);
		historyDiffBean.put("is_encrypted", isEncrypted);
		historyDiffBean.trackUserGivenJSONKeys(false);
		return historyDiffBean;
	}
	
	/**
	 * Builds the input for the history entity: the user as an object holding its id as text, the
	 * operation and the description. When the entity has a diff table and the history entity a
	 * diff field, one diff entry per difference is added, with values formatted for history and
	 * UDF names prefixed by their holder, for example holder.cost.
	 */
	protected EntityBeanObject getHistoryBean(Field historyField, String operation, Long userId, String desc, DataObject oldDo, DataObject newDo, DataObject childDo, EntityBeanObject partialObj, Map<String, Long> entityIDMap, List<FieldDiff> historyDiffValues) throws Exception {
		EntityBeanObject historyBean = EntityBeanObject.getNewBeanObject(historyField.getRefEntity());
		historyBean.trackUserGivenJSONKeys(true);
		
		JSONObject userObj = new JSONObject();
		userObj.put("id", userId.toString());
		
		historyBean.put("by", userObj);
		historyBean.put("operation", operation);
		
		historyBean.put("description", desc);
		historyBean.trackUserGivenJSONKeys(false);
		
		Field diffField = EntityFields.getFieldByName(historyField.getRefEntity(), entity.getHistoryDiffField());
		if (historyDiffValues != null && diffField != null && entity.getHistoryDiffTable() != null) {
			JSONArray diffArray = new JSONArray();
			
			for (FieldDiff fieldDiff : historyDiffValues) {
				String fieldOrColName = fieldDiff.getFieldOrColName();
				Object oldVal = fieldDiff.getOldValue();
				Object newVal = fieldDiff.getNewValue();

				Field dField = getFieldForHistoryCol(entity, fieldOrColName);
				String udfHolder = fieldDiff.getUDFHolder();
				if(udfHolder != null) {
					fieldOrColName = udfHolder + "." + fieldOrColName;
				}
				
				EntityBeanObject diffBean = getDiffBean(diffField, fieldOrColName, udfHolder, getFieldValueForHistory(entity, dField, oldVal), getFieldValueForHistory(entity, dField, newVal), ((dField !=null) && dField.isEncrypted()));
				diffArray.put(diffBean);
			}
			
			historyBean.put(entity.getHistoryDiffField(), diffArray);
		}
		
		return historyBean;
	}
	
	/**
	 * Delegates to the handler of the navigation's referenced entity, whose own entity settings
	 * then shape the history bean.
	 */
	protected EntityBeanObject getHistoryBeanForChildOperation(Field historyField, String operation, Long userId, String desc, DataObject oldDo, DataObject newDo, DataObject childDo, EntityBeanObject partialObj, Map<String, Long> entityIDMap, List<FieldDiff> historyDiffValues, NavigationInfo info) throws Exception {
		APIHandler handler = info.getRefField().getRefEntity().getHandlerInstance();
		return ((PreDefaultEntityHandler)handler).getHistoryBean(historyField, operation, userId, desc, oldDo, newDo, childDo, partialObj, entityIDMap, historyDiffValues);
	}
	
	/**
	 * Finds the field a diff name refers to, by field name or column name per entity setting, then
	 * as a dynamic field; a lookup error gives null.
	 */
	private Field getFieldForHistoryCol(Entity entity, String fieldName) {
		try {
			Field diffField = null;
			if (entity.isFieldNameInHistoryDiff()) {
				diffField = EntityFields.getFieldByName(entity, fieldName);
			} else {
				diffField = EntityFields.getFieldByColumnName(entity, fieldName);
			}
			
			if (diffField == null) {
				diffField = APIFrameworkUtil.getDynamicField(fieldName, entity);
			}
			
			return diffField;
		}
		catch (Exception ex) {
			LOGGER.log(Level.INFO, ex, () -> String.format("Exception in getting history value for field: %s", fieldName));
			return null;
		}
	}
	
	/**
	 * Formats a value for history through the field's type; with no field, or when formatting
	 * fails, the raw value is kept.
	 */
	private Object getFieldValueForHistory(Entity entity, Field field, Object value) {
		try {
			if (field == null) {
				return value;
			}
			
			return field.getFieldType().getTextFormattedValueForHistoryOrMail(value, field);
		}
		catch (Exception ex) {
			LOGGER.log(Level.INFO, ex, () -> String.format("Exception in getting history value for field: %s", field.getName()));
			return value;
		}
	}
	
	/**
	 * Turns differences into JSON rows, passing the current value before the previous one as
	 * getJSONForDiffRow expects; null rows are skipped.
	 */
	protected JSONArray getJSONForHistoryDiff(String operationName, List<FieldDiff> differingFieldValues) throws Exception {
		JSONArray arr = new JSONArray();
		for (FieldDiff diff : differingFieldValues) {
			String fieldOrColName = diff.getFieldOrColName();
			Object oldVal = diff.getOldValue();
			Object newVal = diff.getNewValue();
			JSONObject diffRow = getJSONForDiffRow(fieldOrColName, newVal, oldVal);
			if (diffRow != null) {
				arr.put(diffRow);
			}
		}
		return arr;
	}
	
	/**
	 * Partial fields copied from the first rows of newdo; fields whose table is absent are left
	 * out.
	 */
	protected EntityBeanObject getPartialFieldsForParentHistory(DataObject newdo) throws Exception {
		EntityBeanObject partialObject = EntityBeanObject.getNewBeanObject(this.entity);
		
		List<Field> partialFields = EntityFields.getPartialFields(entity);
		for (Field field : partialFields) {
			if (newdo.containsTable(field.getTableName())) {
				Object val = newdo.getFirstValue(field.getTableName(), field.getColumnName());
				partialObject.put(field, val);
			}
		}
		return partialObject;
	}
	
	/**
	 * Sets operation, owner, description and time; ADDITIONAL_INFO is set only when given, and the
	 * DataObject, partial bean and id map are left to overriders.
	 */
	protected void fillHistoryRow(Row r, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		r.set("OPERATION", operation);
		r.set("OPERATIONOWNERID", userId);
		r.set("DESCRIPTION", desc);
		r.set("OPERATIONTIME", getOperTimeForHistory());
		
		if (additionalInfo != null) {
			r.set("ADDITIONAL_INFO", additionalInfo.toString());
		}
	}
	
	/**
	 * Overridable map behind history JSON keys and history sort columns.
	 */
	protected Map<String, String> getHistoryColumns() {
		return this.historyColumns;
	}
	
	/**
	 * History column for a sort field name, or null when the map lacks it.
	 */
	private String getHistoryColumnName(String field) {
		Map<String, String> historyCols = getHistoryColumns();
		if (historyCols != null) {
			return historyCols.get(field);
		}
		return null;
	}
	
	/**
	 * For imports, takes the created_date value, else created_time, of the input's entity objects,
	 * so imported history keeps its original time. Every top-level key is read, so the last one
	 * decides, and a key with neither resets the time to null. Otherwise, or when nothing is found
	 * or reading fails, the current time is used.
	 */
	protected long getOperTimeForHistory() {
		try {
			// use the created date/time from the import json, if operation is import.
			APIRequest apiReq = APIContext.getAPIRequest();
			boolean isImport = apiReq.requestPolicy.isImport;
			Long time = null;
			if (isImport) {
				JSONObject inputJSON = apiReq.inputData.getInputJSON();
				if (inputJSON != null) {
					Iterator it = inputJSON.keys();
					while (it.hasNext()) {
						String key = (String) it.next();
						JSONObject entityJSON = inputJSON.getJSONObject(key);
						if (entityJSON != null) {
							time = entityJSON.has("created_date") ? entityJSON.getJSONObject("created_date").optLong("value") : null;
							if (time == null) {
								time = entityJSON.has("created_time") ? entityJSON.getJSONObject("created_time").optLong("value") : null;
							}
						}
					}
				}
			}
			
			if (time == null) {
				time = System.currentTimeMillis();
			}
			
			return time;
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "error while get operation time for history", e);
			return System.currentTimeMillis();
		}
	}
	
	/**
	 * Searches each UDF holder in order and returns the first dynamic field with that name, or
	 * null.
	 */
	private Field getDynamicField(String fieldName) throws Exception
	{
		List<Field> udfFields = EntityFields.getUDFHolderFields(this.entity);
		if(udfFields != null)
		{
			for (Field udfHolder : udfFields) {
				Field udfField = UDFValueHandler.getDynamicField(udfHolder, fieldName);
				if(udfField != null)
				{
					return udfField;
				}
			}
		}
		return null;
	}
	
	/**
	 * Builds the JSON for one diff with field, previous_value and current_value. The name is
	 * resolved to a field by name or column per entity setting, then as a dynamic field; values go
	 * through the entity transformer, keeping the original when that fails or gives null, and
	 * dynamic fields also get field_key as holder.name. Unknown names are kept as given, and nulls
	 * become JSON null.
	 */
	protected JSONObject getJSONForDiffRow(String fieldOrColName, Object curVal, Object prevVal) throws Exception {
		EntityTransformer transformer = entity.getTransformer();
		String fieldName = null;
		Field diffField = null;
		if (entity.isFieldNameInHistoryDiff()) {
			diffField = EntityFields.getFieldByName(entity, fieldOrColName);
		}
		else {
			diffField = EntityFields.getFieldByColumnName(entity, fieldOrColName);
		}
		if (diffField == null) {		// fall back to a udf field
			diffField = APIFrameworkUtil.getDynamicField(fieldOrColName, entity);
		}
		JSONObject diffObj = new JSONObject();
		if (diffField != null) {
			if (diffField instanceof DynamicField) {
				diffObj.put("field_key", ((DynamicField) diffField).getUdfHolder().getName()+"."+diffField.getName());
			}
			fieldName = diffField.getName();
			if(prevVal != null) {
				Object temp = null;
				try {
					temp = transformer.getTransformedValue(diffField, prevVal, null);
				}
				catch (Exception e) {
					// keep the untransformed value
				}
				finally {
					if(temp!=null) {
						prevVal = temp;
					}
				}
			}
			
			if(curVal != null) {
				Object temp = null;
				try {
					temp = transformer.getTransformedValue(diffField, curVal, null);
				}
				catch (Exception e) {
					// keep the untransformed value
				}
				finally {
					if(temp!=null) {
						curVal = temp;
					}
				}
			}

			diffObj.put("field", fieldName);
		} 
		else {
			diffObj.put("field", fieldOrColName);
		}

		if(prevVal != null) {
			diffObj.put("previous_value",prevVal);
		}
		else {
			diffObj.put("previous_value",JSONObject.NULL);
		}

		if(curVal != null) {
			diffObj.put("current_value",curVal);
		}
		else {
			diffObj.put("current_value", JSONObject.NULL);
		}

		return diffObj;
	}
	
	/**
	 * Overload that also receives the diff row, for overriders; the row is not used here.
	 */
	protected JSONObject getJSONForDiffRow(String fieldOrColName, Object curVal, Object prevVal, Row row) throws Exception {
		return getJSONForDiffRow(fieldOrColName, curVal, prevVal);
	}
	
	
	// can be overridden to change the history diff's current & previous values(also can formatted to new operation name)
	protected Object transformHistoryDiffRow(Row rowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception {
		return this.transformHistoryDiffRow(operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
	}
	
	// can be overridden to change the history diff's current & previous values(also can formatted to new operation name)
	protected Object transformHistoryDiffRow(String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) {
		// Takes the encrypted flag from the resolved field when there is one, decrypts both values
		// when encrypted, logging and keeping the stored values if that fails, and returns a
		// JSONObject with COLUMNNAME, PREV_VALUE and CURRENT_VALUE.
		Field diffField = null;
		if (entity.isFieldNameInHistoryDiff()) {
			diffField = EntityFields.getFieldByName(entity, fieldOrColumnName);
		}
		else {
			diffField = EntityFields.getFieldByColumnName(entity, fieldOrColumnName);
		}
		
		if(diffField == null) {
			try {
				diffField = getDynamicField(fieldOrColumnName);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Error while getting Dynamic Field");
			}
		}
		if(diffField != null) {
			isEncrypted = diffField.isEncrypted();
		}
		
		JSONObject obj = new JSONObject();
		obj.put("COLUMNNAME", fieldOrColumnName);
		
		try {
			if (isEncrypted) { // value needs to be decrypted for encrypted diff fields
				if (previousValue != null) {
					previousValue = ApiInterfaceUtil.getApiInterfaceImpl().decrypt(previousValue.toString());
				}
				if(currentValue != null) {
					currentValue = ApiInterfaceUtil.getApiInterfaceImpl().decrypt(currentValue.toString());
				}
			}
		}
		catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Decrypting failed in history", ex);
		}
		obj.put("PREV_VALUE", previousValue);
		obj.put("CURRENT_VALUE", currentValue);
		return obj;
	}
	
	// can be overridden to change the history's operation string
	protected String transformOperationName(String operationName, DataObject historyDiffDO) {
		return operationName;
	}
	
	// can be overridden to convert the history value to some other format
	protected String transformHistoryValue(String hisField, Object val) {
		return val == null ? null : String.valueOf(val);
	}



	/**
	 * Converts history rows into JSON entries. Each column named in getHistoryColumns is read: the
	 * owner becomes a user object cached per user id, keys containing _entity become partial
	 * objects of their referenced entity, others pass through transformHistoryValue, and time
	 * becomes a date-time object. For history across many records, the record's partial fields are
	 * added and cached per id. ADDITIONAL_INFO keys are copied in when present and parseable, and
	 * diff rows are formatted last.
	 */
	protected JSONArray getHistoryJSON(DataObject dob, String historyTable, String hisdiff, DataObject historyDiffDO, Long entityId, List<Field> partialFields) throws Exception {
		Iterator<Row> iter = dob.getRows(historyTable);
		JSONArray list = new JSONArray();
		Map<String, JSONObject> partialDataHolder = new HashMap<String, JSONObject>();     // used to hold partial details of user and holder partial data of each history rows to avoid unwanted calls to DB when we are fetching history for list of entity records.
		String historyFKColumnName = getHistoryFKColumnName();
		while(iter.hasNext()){
			Row r = iter.next();
			JSONObject row = new JSONObject();
			String operationName = null;
			Map<String, String> historyCols = getHistoryColumns();
			Iterator<String> hisIter = historyCols.keySet().iterator();
			while (hisIter.hasNext()) {
				String hisField = hisIter.next();
				String colName = historyCols.get(hisField);
				Object val = r.get(colName);
				if (hisField.equals("by")) {
					if(historyCols.get("by").equals(colName)) {
						// The owner id is unboxed to a long, so every history row needs a value in
						// that column.
						long userId = (Long) r.get(historyCols.get("by"));
						if(partialDataHolder.get("user_partial_data"+userId) != null) {
							val = partialDataHolder.get("user_partial_data"+userId);
						}else{
							val = getPartialObjForHistory(dob, historyTable, colName, r, null);
							partialDataHolder.put("user_partial_data"+userId, (JSONObject) val);
						}
					}
					else {
						val = getPartialObjForHistory(dob, historyTable, colName, r, null);
					}
				} else if (hisField.contains("_entity")) {
					Entity refEntity = APIFrameworkUtil.getRefEntityInHistory(hisField);
					hisField = APIFrameworkUtil.getFieldNameForHistory(hisField);
					val = getPartialObjForHistory(dob, historyTable, colName, r, refEntity);
				} else {
					val = transformHistoryValue(hisField, val);
				}

				if (hisField.equals("operation")) {
					operationName = (String) val;
				} else if (hisField.equals("time")) {
					val = APIFrameworkUtil.getDateTimeObject(val);
				}
				if (val != null) {
					row.put(hisField, val);
				}
			}
			// partialFields is passed only for history not tied to one record.
			if(partialFields != null) {
				Long id = (Long) r.get(historyFKColumnName);
				if (partialDataHolder.get(entity.getName() + "_" + id) != null) {
					row.put(entity.getName(), partialDataHolder.get(entity.getName() + "_" + id));
				}else {
					JSONObject tempObj = new JSONObject();
					for (Field pField : partialFields) {
						String pFieldTable = pField.getTableName();
						String pFieldCol = pField.getColumnName();
						Criteria partialDataCriteria = new Criteria(Column.getColumn(entity.getIdentifierField().getTableName(), entity.getIdentifierField().getColumnName()), r.get(entity.getHistoryFKCol()), 0);
						Row pRow = dob.getRow(pFieldTable, partialDataCriteria);
						if (pRow != null) {
							Object tempVal = pRow.get(pFieldCol);
							tempObj.put(pField.getName(), APIFrameworkUtil.convertDataType(tempVal));
						}
					}
					if (tempObj.length() > 0) {
						row.put(entity.getName(), tempObj);
						partialDataHolder.put(entity.getName() + "_" + id, tempObj);
					}
				}
			}
			// Rows whose ADDITIONAL_INFO is missing or is not JSON are skipped here without any
			// message.
			try {
				JSONObject additionalInfo = new JSONObject(r.get("ADDITIONAL_INFO").toString());
				Iterator keys = additionalInfo.keys();
				while(keys.hasNext()) {
					String key = keys.next().toString();
					row.put(key,additionalInfo.get(key));
				}
			}
			catch (Exception e){

			}
			operationName = transformOperationName(operationName, (historyDiffDO != null && !historyDiffDO.isEmpty()) ? historyDiffDO.getDataObject(hisdiff, new Criteria(Column.getColumn(hisdiff, "HISTORYID"), r.get("HISTORYID"), 0)) : null);
			row.put("operation", operationName);

			if(historyDiffDO != null && !historyDiffDO.isEmpty()){
				Iterator<Row> diffiter = historyDiffDO.getRows(hisdiff, r);
				JSONArray diff = null;
				// Operations not naming a child add, edit or delete are formatted row by row by
				// this handler; a transform may return one JSONObject or a JSONArray of several.
				if (!operationName.contains("_add") && !operationName.contains("_edit") && !operationName.contains("_delete")) {
					diff = new JSONArray();
					while(diffiter.hasNext()){
						Row diffrow = diffiter.next();
						String colName = (String)diffrow.get("COLUMNNAME");
						Object prevVal = diffrow.get("PREV_VALUE");
						Object curVal = diffrow.get("CURRENT_VALUE");
						List<String> columns = diffrow.getColumns();
						boolean isEncrypted = false;
						if (columns.contains("ISENCRYPTED") && diffrow.get("ISENCRYPTED")!=null) {
							isEncrypted = (Boolean) diffrow.get("ISENCRYPTED");
						}

					    Object transformedObj = transformHistoryDiffRow(diffrow, operationName, colName, prevVal, curVal, isEncrypted);
						if (transformedObj instanceof JSONObject) {
							JSONObject dr = getJSONForDiffRow(((JSONObject)transformedObj).getString("COLUMNNAME"), ((JSONObject)transformedObj).opt("CURRENT_VALUE"), ((JSONObject)transformedObj).opt("PREV_VALUE"), diffrow);
							if (dr != null) {
								diff.put(dr);
							}
						} else if (transformedObj instanceof JSONArray) {
							JSONArray tempArr = (JSONArray) transformedObj;
							for (int i = 0; i < tempArr.length(); i++) {
								JSONObject tempObj =  tempArr.getJSONObject(i);
								JSONObject dr = getJSONForDiffRow(tempObj.getString("COLUMNNAME"), tempObj.opt("CURRENT_VALUE"), tempObj.opt("PREV_VALUE"), diffrow);
								if (dr != null) {
									diff.put(dr);
								}
							}
						}

					}
				} else {
					List<FieldDiff> differingValues = new ArrayList<>();
					while(diffiter.hasNext()){
						Row diffrow = diffiter.next();
						String colName = (String)diffrow.get("COLUMNNAME");
						Object prevVal = diffrow.get("PREV_VALUE");
						Object curVal = diffrow.get("CURRENT_VALUE");
						List<String> columns = diffrow.getColumns();
						boolean isEncrypted = false;
						if (columns.contains("ISENCRYPTED") && diffrow.get("ISENCRYPTED")!=null) {
							isEncrypted = (Boolean) diffrow.get("ISENCRYPTED");
						}
					    Object transformedObj = transformHistoryDiffRow(diffrow, operationName, colName, prevVal, curVal, isEncrypted);
						if (transformedObj instanceof JSONObject) {
							FieldDiff fDiff = new FieldDiff(((JSONObject)transformedObj).getString("COLUMNNAME"), ((JSONObject)transformedObj).opt("PREV_VALUE"), ((JSONObject)transformedObj).opt("CURRENT_VALUE"));
							differingValues.add(fDiff);
						} else if (transformedObj instanceof JSONArray) {
							JSONArray tempArr = (JSONArray) transformedObj;
							for (int i = 0; i < tempArr.length(); i++) {
								JSONObject tempObj =  tempArr.getJSONObject(i);
								FieldDiff fDiff = new FieldDiff(tempObj.getString("COLUMNNAME"), tempObj.opt("PREV_VALUE"), tempObj.opt("CURRENT_VALUE"));
								differingValues.add(fDiff);
							}
						}
					}
					// The child entity name is the text before the last underscore, so task_edit
					// gives task; when no entity has that name, this handler formats the diff.
					int index = operationName.lastIndexOf('_');
					String childEntityName = operationName.substring(0, index);
					Entity childEntity = Entity.getByName(childEntityName);
					if (childEntity != null) {
						if (childEntity.getHandlerInstance() instanceof PreDefaultEntityHandler) {
							diff = ((PreDefaultEntityHandler) childEntity.getHandlerInstance()).getJSONForHistoryDiff(operationName, differingValues);
						} else {
							diff = this.getJSONForHistoryDiff(operationName, differingValues);
						}
					} else {
						diff = this.getJSONForHistoryDiff(operationName, differingValues);
					}
				}
				row.put("diff", diff);
			}
			list.put(transformHistoryJson(row, r));
		}
		return list;
	}

	/**
	 * Column in history rows holding the record id, used to cache partial data per record; the
	 * identifier's column name here.
	 */
	protected String getHistoryFKColumnName(){
		return entity.getIdentifierField().getColumnName();
	}

	protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception {
		return historyJson;
	}

	/**
	 * The user shown in history is only its id unless overridden.
	 */
	protected JSONObject getUserObject(DataObject dobj, Long userId) throws Exception {
		JSONObject obj = new JSONObject();
		obj.put("id", userId);
		return obj;
	}

	/**
	 * For the owner column returns the user object; otherwise finds the referenced entity's row
	 * related to the history row in the DataObject and returns its partial fields as text, or null
	 * when no row matches.
	 */
	protected JSONObject getPartialObjForHistory(DataObject dobj, String historyTable, String historyCol, Row historyRow, Entity refEntity) throws Exception {
		JSONObject obj = new JSONObject();
		Map<String, String> historyCols = getHistoryColumns();
		if(historyCols.containsKey("by") && historyCols.get("by").equals(historyCol)){
			Long userId = (Long)historyRow.get(historyCols.get("by"));
			obj = getUserObject(dobj, userId);
		}else{
			Field refEntityIdField = EntityFields.getIdentifierField(refEntity);
			Row row = dobj.getRow(refEntityIdField.getTableName(), historyRow);
			if (row == null) {
				return null;
			}
			List<Field> partialFields = EntityFields.getPartialFields(refEntity);

			for (Field field : partialFields) {
				if (field.getTableName() != null) {// have to handle this for link to other entity
					Object val = row.get(field.getColumnName());
					obj.put(field.getName(), val != null ? String.valueOf(val) : val);
				}
			}
		}
		return obj;
	}

	@Deprecated
	protected void modifyHistoryUserQuery(Map historyColumns, SelectQuery query) {
		//DO NOTHING
	}

	/**
	 * For each history key that maps to an entity, joins that entity's main table on the history
	 * column when it is not yet in the query and selects its partial columns; then
	 * modifyHistoryUserQuery may adjust the owner part.
	 */
	@Deprecated
	protected final void modifyHistoryQuery(SelectQuery query){
        String historyTable = entity.getHistoryTable();
		Map<String, String> historyColumns = getHistoryColumns();
		Iterator<String> iter = historyColumns.keySet().iterator();
		while (iter.hasNext()) {
			String historyField = iter.next();
			Entity refEntity = APIFrameworkUtil.getRefEntityInHistory(historyField);
			if (refEntity != null) {
				Field refEntityIdField = EntityFields.getIdentifierField(refEntity);
				String refEntityMainTable = refEntityIdField.getTableName();
				String [] historyColumn = {historyColumns.get(historyField)};
				String [] refEntityJoinCol = {refEntityIdField.getColumnName()};

				Table table = Table.getTable(refEntityMainTable);
				if(!query.getTableList().contains(table)){
					query.addJoin(new Join(historyTable, refEntityMainTable, historyColumn, refEntityJoinCol, 1));
				}

				List<Field> partialFields = EntityFields.getPartialFields(refEntity);
				for (Field field : partialFields) {
					if (field.getTableName() != null) {// have to handle this for link to other entity
						query.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName()));
					}
				}
			}
		}
		if(historyColumns.containsKey("by")){
			modifyHistoryUserQuery(historyColumns, query);
		}
	}

	/**
	 * Lists history with two queries. The first pages distinct HISTORYIDs for the record, or for
	 * all records when entityId is null, with filter criteria and sort. The second loads those
	 * history rows with their diff rows and partial data, joined from the entity table. The JSON
	 * list is trimmed by one row when it fills the page to set hasMoreRows, and the total counts
	 * distinct ids of the first query. Errors give an empty history list with the failure.
	 */
	protected ListResponse handleHistoryGet(ListInfo input, Long entityId, NavigationInfo navigationInfo) {
		EntityMessages messages = new EntityMessages();
		ListResponse response = null;
		try {
			String historyTable = entity.getHistoryTable();
			String hisdiff = entity.getHistoryDiffTable();
			Field field = EntityFields.getIdentifierField(entity);
			List<String> tlist = new ArrayList<>();
			tlist.add(historyTable);
			if(hisdiff != null && !"".equals(hisdiff)) {
				tlist.add(hisdiff);
			}
			SelectQuery histIdQuery = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(tlist); //we use only a select query template with tables and joins attached and criteria
			histIdQuery.addSelectColumn(Column.getColumn(historyTable, "HISTORYID").distinct());
			Criteria c = null;
			if(entityId != null) {
				c = new Criteria(Column.getColumn(historyTable, entity.getHistoryFKCol()), entityId, 0);
			}
			Criteria histC = getHistoryFilterCriteria(input, entityId, navigationInfo);
			c = APIFrameworkUtil.mergeCriteria(c, histC);
			if (c != null) {
				histIdQuery.setCriteria(c);
			}
			Range range = getRange(input, true);
			histIdQuery.setRange(range);

			if (input.getSortField() != null) {
				String histColName = getHistoryColumnName(input.getSortField());
				if (histColName != null) {
					histIdQuery.addSortColumn(new SortColumn(Column.getColumn(historyTable, histColName), input.isAscending()));
				}
			}

			List<Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB(histIdQuery, false);

			Iterator<Object[]> idRows = resultObj.iterator();

			// No matching ids returns an empty page at once, without the second query.
			if(resultObj.size() == 0){
				return new ListResponse("history", new JSONArray(), input, messages, 0, false);
			}else{
				Long histIds[] = new Long[resultObj.size()];
				int i =0;
				while(idRows.hasNext()) {
					// Ids are converted to Long through their text form.
					histIds[i++] = Long.parseLong(String.valueOf(idRows.next()[0]));
				}

				Criteria histIDSCriteria = new Criteria(Column.getColumn(historyTable, "HISTORYID"), histIds, 8);

				tlist.add(field.getTableName());
				SelectQuery histDiffQuery = getHistoryDiffSelectQuery(entity);
				histDiffQuery.addSelectColumn(Column.getColumn(historyTable,"*"));

				if (hisdiff != null && !"".equals(hisdiff)) {
					histDiffQuery.addSelectColumn(Column.getColumn(hisdiff, "*"));
				}
				modifyHistoryQuery(histDiffQuery);

				List<Field> partialFields = null;
				// Without a record id the entries span many records, so each entry gets the
				// partial fields of its own record.
				if (entityId == null){
					partialFields = EntityFields.getPartialFields(entity);
					for(Field pField : partialFields) {
						if(!pField.getTableName().equals(field.getTableName())) {
							tlist.add(pField.getTableName());
						}
						histDiffQuery.addSelectColumn(Column.getColumn(pField.getTableName(), pField.getColumnName()));
					}
				}
				Criteria origCriteria = histDiffQuery.getCriteria();
				origCriteria = APIFrameworkUtil.mergeCriteria(origCriteria, histIDSCriteria);
				if (origCriteria != null) {
					histDiffQuery.setCriteria(origCriteria);
				}

				if (input.getSortField() != null) {
					String histColName = getHistoryColumnName(input.getSortField());
					if (histColName != null) {
						histDiffQuery.addSortColumn(new SortColumn(Column.getColumn(historyTable, histColName), input.isAscending()));
					}
				}
				DataObject dob = DataAccessUtil.getInstance().get(histDiffQuery);
				DataObject historyDiffDO = null;
				if(hisdiff != null && !"".equals(hisdiff)){
					historyDiffDO = dob; // when column level history is there, then it is used to iterate the diff
				}
				JSONArray list= getHistoryJSON(dob, historyTable, hisdiff, historyDiffDO, entityId, partialFields);
				try {
					int limit = range.getNumberOfObjects();
					int historyRowCount = list.length();
					boolean hasMoreRows = false;
					if(historyRowCount == limit) {
						hasMoreRows = true;
						list.remove(historyRowCount-1);
						historyRowCount--;
					}
					response = new ListResponse("history", list, input, messages, historyRowCount, hasMoreRows);
					if(input.getTotalCount()) {
						long total = getTotalCount(histIdQuery,Column.getColumn(historyTable,"HISTORYID").distinct());
						response.setTotalCount(total);
					}
				}catch (Exception e){
					LOGGER.log(Level.SEVERE, e.getMessage(), e);
				}
			}
		} catch (Exception ex) {
			response = new ListResponse("history", new JSONArray(), input, messages, 0, false);
			messages.addFailure(ex);
		}
		return response;
	}

	/**
	 * Starts from the entity's identifier table and joins the history table with the join known
	 * between them, else on the foreign-key column of the same name in both; the diff table is
	 * joined when one is configured.
	 */
	private SelectQuery getHistoryDiffSelectQuery(Entity entity) throws Exception{
		String historyTable = entity.getHistoryTable();
		String historyDiffTable = entity.getHistoryDiffTable();
		Field idField = EntityFields.getIdentifierField(entity);
		String historyFkCol = entity.getHistoryFKCol();

		SelectQuery historyDiffQuery = new SelectQueryImpl(Table.getTable(idField.getTableName()));
		Join historyTableJoin = SDPersonalityUtil.getJoinBetweenTwoTables(idField.getTableName(), historyTable);
		if (historyTableJoin == null) {
			historyDiffQuery.addJoin(new Join(idField.getTableName(), historyTable, new String[]{historyFkCol}, new String[]{historyFkCol}, 1));
		} else {
			historyDiffQuery.addJoin(historyTableJoin);
		}
		if (historyDiffTable != null && !"".equals(historyDiffTable)) {
			historyDiffQuery.addJoin(SDPersonalityUtil.getJoinBetweenTwoTables(historyTable, historyDiffTable));
		}
		return historyDiffQuery;
	}

	/**
	 * Hook adding criteria to the history id query; null adds none.
	 */
	public Criteria getHistoryFilterCriteria(ListInfo input, Long entityId, NavigationInfo navigationInfo) throws Exception{
		return null;
	}

	/**
	 * Hook giving ADDITIONAL_INFO for child-update history; null here.
	 */
	protected JSONObject getAdditionalInfoForHistory(Long entityId) throws Exception{
		return null;
	}

	/**
	 * True when either list holds a value the other lacks; order and repeat counts do not matter,
	 * so 1, 1, 2 and 2, 1 count as equal.
	 */
	private boolean isCollectionValueDiffers(ArrayList oldList, ArrayList newList) {
		for (Object temp : oldList) {
			if (!newList.contains(temp)) {
				return true;
			}
		}
		for (Object temp : newList) {
			if (!oldList.contains(temp)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Hook adding scoping criteria to list, metrics and search queries; adds nothing here.
	 */
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		// Do nothing
	}

	/**
	 * Tuple-limit counts use the normal scoping rules unless overridden.
	 */
	protected void applyScopingRulesForSelectQueryForTupleLimit(SelectQuery query, APIRequest apiRequest) throws Exception {
		applyScopingRulesForSelectQuery(query,apiRequest);
	}

    /**
     * Resolves a path of up to three names. A single name is read from the bean; x.b reads b from
     * the bean itself when x is its entity or relation name, else from its child x; x.b.c goes one
     * level deeper. When a level is missing, the whole path is read as one key of the bean.
     */
    protected Object getOwnerOrGroupObject(EntityBeanObject entityObj, String userOrGroupField) throws Exception {
        if (userOrGroupField == null) {
            return null;
        }
        int index = userOrGroupField.indexOf(".");
        if (index != -1) {
            String firstEntityName = userOrGroupField.substring(0, index);
			EntityBeanObject first = null;
			if(firstEntityName.equals(entityObj.getEntityOrRelationName())){
				first = entityObj;
			}else{
				first = (EntityBeanObject)entityObj.opt(firstEntityName);
			}

            if (first != null) {
                String remainingPath = userOrGroupField.substring(index + 1);
                index = remainingPath.indexOf(".");
                if (index == -1) {
                    return (EntityBeanObject) first.opt(remainingPath);
                } else {
                    String second = remainingPath.substring(0, index);
                    String third = remainingPath.substring(index + 1);
                    EntityBeanObject secondObj = (EntityBeanObject) first.opt(second);
                    if (secondObj != null) {
                        return secondObj.opt(third);
                    }
                }
            }
        }
        return entityObj.opt(userOrGroupField);
    }

	/**
	 * Hook for extra notification properties; does nothing here.
	 */
	protected void addOtherPropsToNotify(Long id, EntityBeanObject entityObject, EntityBeanObject notifyJson) throws Exception{

	}

	protected String getNotifyType(String type){
		return type;
	}


	/**
	 * Matches placeholders written as a dollar sign and a name in braces; group 1 is the name
	 * inside the braces.
	 */
	private static Pattern varPat = Pattern.compile("\\$\\{([^\\}]+)\\}");

	/**
	 * Copies toReplace with each placeholder replaced: names ending in link through generateLink,
	 * others through getValueToReplace. Text between placeholders is kept as is, so Hi followed by
	 * the name placeholder, with name Ann, gives Hi Ann.
	 */
	public String replaceVariables(Long eid, String toReplace, EntityBeanObject entityObj, boolean encode) throws Exception {
		StringBuilder sb = new StringBuilder(toReplace.length());
		int prevMatchPosn = 0;
		Matcher matcher = varPat.matcher(toReplace);
		int matchPosn = 0;
		while (matcher.find(prevMatchPosn)) {
			// matched. Grab data before the match start
			matchPosn = matcher.start();
			if (matchPosn != prevMatchPosn) {
				sb.append(toReplace.substring(prevMatchPosn, matchPosn));
			}

			// extract group. Group 1 (0 is the total regex match)
			String colName = matcher.group(1);
			String value = "";
			if(colName.endsWith("link")){
				value = generateLink(eid,colName, entityObj);
			} else {
				value = getValueToReplace(colName, entityObj, encode);
			}
			sb.append(value);

			// find next
			prevMatchPosn = matcher.end();
		}

		// grab from prev match to end of string
		if (prevMatchPosn != toReplace.length()) {
			sb.append(toReplace.substring(prevMatchPosn));
		}

		return sb.toString();
	}




    // Walks the dotted path through the JSON object and returns the value found at its end
    protected Object traverse(String path[], int pos, Field field, JSONObject obj) {
        // An array met before the path ends is walked element by element and returned as array
        // text; an array at the end is returned as its text, an empty array as null. Array
        // elements must be JSON objects.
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
     * Hook for link placeholders; returns empty text here.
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
        // entity named "request" starts the walk at "subject"; the field is looked up by the same
        // name.
        String cols[] = colName.split("\\.");
        int pos = 0;
        if (cols[0].equals(this.entity.getName())) {
            pos++;
        }
        Field field = EntityFields.getFieldByAbsoluteName(this.entity, String.join(".", Arrays.copyOfRange(cols, pos, cols.length)));
        Object value = traverse(cols, pos, field, entityObj);
        // A missing or JSON null value becomes empty text.
        if (value != null && value != JSONObject.NULL) {
            if(field != null) {
                value = entity.getTransformer().getTransformedValueForMail(field, value);
            }
            if (value instanceof JSONObject) {
                value = ((JSONObject) value).optString("name");
            }
            // With encode, values of non-HTML fields are HTML-encoded; without it, HTML fields are
            // reduced to their text.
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
        populateSystemLog(resultJSON, operation, null);
    }
	
	/**
	 * Hook for writing the system log; does nothing here, so add, edit and delete log nothing
	 * unless overridden.
	 */
	protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
		
		
	}

    /**
     * Builds module, sub_module and message for the system log. A diff holding only the inactive
     * field gives a marked-as-deleted message when its new value equals the inactive value, else
     * marked-as-active. A null bean gives null.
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
                if(diff.getNewValue().equals(inactiveValue)) {
                    sysLogInfo.put("message", entity.getName() + " with id " + resultJSON.getId() + " has been marked as deleted.");
                } else {
                    sysLogInfo.put("message", entity.getName() + " with id " + resultJSON.getId() + " has been marked as active.");
                }
            }
        }
        return sysLogInfo;
    }
	
	/**
	 * Trash support is off here, so RESTORE_FROM_TRASH and MOVE_TO_TRASH fail with 4007 unless a
	 * subclass returns true.
	 */
	@Override
	protected boolean  isTrashable() {
		return false;
	}

	@Override
	protected boolean isTrashedInstance(EntityBeanObject ebo) {
		return false;
	}

	/**
	 * Hook doing the trash move or restore for all collected records inside one transaction; does
	 * nothing here.
	 */
	protected void handleTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> entityMessages, APIRequest request, boolean moveToTrash) throws Exception{

	}
	
	/**
	 * Moves records to trash or restores them in two phases. First each id is loaded, checked to
	 * be in the opposite trash state, authorized with the convenience operation name and passed to
	 * before-DB listeners; a failing id gets its failure recorded and is left out. Then
	 * handleTrash runs once for the remaining records in one transaction, and a failure there is
	 * added to every one of them. Successful records are re-read into the response and all
	 * messages added in id order.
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
		Map<Long, Pair<EntityBeanObject, DataObject>> entityData = new LinkedHashMap<>();
		Map<Long, EntityMessages> entityMessages = new LinkedHashMap<>();
		//should support partial success
		for(Long id: ids) {
    		messages =  new EntityMessages(id);
    		try {
    			request.inputData.setCurrentEntityID(id);
    			entityDO = getEntityDO(id);
    			if(entityDO.isEmpty()) {
    				throw new SDPAPIException(4001,idField.getName()) ;
    			}
    			navigationInfo = modifyNavigationInfo(id, navigationInfo);
    			beanObj = convertToJSON(request, entityDO);
    			// Proceeds only when the trash state differs from the target, otherwise 4016 when
    			// moving and 4017 when restoring; for example moving a record already in trash
    			// fails with 4016.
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
    			entityMessages.put(id,  messages);
    		}
		}
		try {
			request.beginTxn();
			handleTrash(entityData, entityMessages, request, moveToTrash);
			for(Long id : entityData.keySet()) {
				request.appendEvent(EntityListenerUtil.getEntityEvent(request, null, entityData.get(id).getLeft(), null, entityMessages.get(id)));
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
				// Only records that passed the first phase are in entityData.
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

	/**
	 * Entity used for rule validation of a bean; this handler's entity here.
	 */
	public Entity getRefferedEntity(EntityBeanObject beanObj) {
		return entity;
	}
	
	
	/**
	 * Filter name that shows trashed records in lists.
	 */
	public String getTrashFilterName() {
		return "trash";
	}

    public List<String> getPreRequisiteTables(String tableName) {
		return new ArrayList<>();
    }

	/**
	 * Named convenience operations run through handleOperation. Each constant checks its own
	 * authorization and builds an APIResult; the shared doOperation first modifies navigation and,
	 * when a redirect is needed, runs the operation on the referenced entity's handler.
	 */
	public enum DefaultOperations {

        /**
         * Allowed values of the referring field under the navigation parent. An id in the
         * operation parameter turns it into a single-value lookup; the current stored value is
         * read from the parent bean when the parent id is known.
         */
        ALLOWED_VALUES {
            @Override
            public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler handler) throws Exception {
                JSONObject params = apiRequest.inputData.getInputJSON();
                Entity refEntity = null;
                Long refEntityId = null;
                Field referringField = null;
                Object currentValue = null;
                Long referredEntityId = null;
                boolean isListOperation = true;
                if (apiRequest.navigationInfo != null) {
                    refEntity = apiRequest.navigationInfo.getParentEntity();
                    refEntityId = apiRequest.navigationInfo.getParentId();
                    referringField = apiRequest.navigationInfo.getRefField();
                    if( referringField.isUDFFieldHolder() ){
                        // For a UDF holder the parameter is a dynamic field name, optionally
                        // followed by a comma and an id, for example color,42 asks for id 42 of
                        // dynamic field color.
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
                // A null current value calls the overload taking a Long; any other value goes to
                // the overload taking an Object.
                if(currentValue == null){
                    er = handler.getAllowedValues(refEntity, referringField, refEntityId, params, (Long)currentValue, apiRequest.inputData.listInfoObj);
                }else{
                    er = handler.getAllowedValues(refEntity, referringField, refEntityId, params, currentValue, apiRequest.inputData.listInfoObj);
                }
                er.addMessages(new EntityMessages());
                return new APIResult(er);
            }
        },
        
        /**
         * History list of a record, authorized against a temporary bean when an id is present.
         */
        HISTORY {
            @Override
            public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler handler) throws Exception {
            AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, true);
            		// For history operation, temporarily get the object
            		EntityBeanObject bean = null;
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
        
        /**
         * Allowed values for all fields, authorized as a non-list custom operation.
         */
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
        
        /**
         * Metrics for the request's list input.
         */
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
        
        /**
         * Meta information of the entity; client requests get an ETag that also covers the
         * meta-info tables of the first UDF holder's module.
         */
        METAINFO {
            @Override
            public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler handler) throws Exception {
                AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
                if (!handler.isAuthorized(authInfo, null, null, apiRequest)) {
                    throw new SDPAPIException(4002);
                }
                EntityOrRelationshipResponse res = new EntityOrRelationshipResponse("metainfo");
                res.setData(handler.getMetaInfoFor(apiRequest));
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
        
        /**
         * Fails with 4007 when the entity is not trashable.
         */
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
        
        /**
         * Counts list records with the full list query and returns the total under getPluralName's
         * key; fails with 4007 for a single record. checkTupleLimit runs this operation
         * internally.
         */
        TOTAL_COUNT {
            @Override
            public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler handler) throws Exception {
            	// the count is not supported on a single entity
            	if(apiRequest.inputData.getEntityId() != null) {
            		throw new SDPAPIException(4007);
            	}
            	if(!apiRequest.isSubRequest()) {
            		if(! (apiRequest.requestPolicy.skipAuthorization || apiRequest.requestPolicy.skipBasicValidation)) {
            			AuthInfo authInfo = new AuthInfo(apiRequest.entity, EntityOperation.GET);
                        authInfo.isGetList = true;
                        authInfo.parentInfo = apiRequest.navigationInfo;
                        authInfo.referringField = apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getRefField() : null;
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
                data.put(handler.getPluralName(apiRequest.navigationInfo), total);
                er.setData(data);
                return new APIResult(er);
            }
        }
        
        ;
        
        /**
         * Operation name to constant; made unmodifiable after the static block fills it.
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
        
        /**
         * null for names with no default operation, so handleOperation falls back to the base
         * handler.
         */
        public static DefaultOperations getOperation(String operationName) {
            return OPERATIONS_MAP.get(operationName);
        }
        
        public abstract APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler handler) throws Exception;
        
        /**
         * Navigation is modified with the request's entity id first; on redirect the request's
         * entity is switched to the referenced entity for the call and put back in finally.
         */
        public APIResult doOperation(APIRequest apiRequest) throws Exception {
            PreDefaultEntityHandler handler = (PreDefaultEntityHandler) apiRequest.entity.getHandlerInstance();
            apiRequest.navigationInfo = handler.modifyNavigationInfo(apiRequest.entityId, apiRequest.navigationInfo);
            if (APIFrameworkUtil.isRedirectRequired(apiRequest)) {
                try {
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

    /**
     * Returns one referenced record as the allowed value, loaded through
     * getEntityDOForAllowedValue and stripped of the referenced entity's internal fields; a
     * missing record fails with 4001 through get.
     */
    protected APIResult getAllowedValue(Entity referringEntity, Field referringField, Long referringEntityId, Long referredEntityId, Object currentValue,APIRequest apiRequest) throws Exception{
        Entity referredEntity = referringField.getRefEntity();
        DataObject dobj = getEntityDOForAllowedValue(referringEntity, referringField, referringEntityId, referredEntityId, currentValue, apiRequest);
        EntityBeanObject ebo = get(referredEntityId, dobj);
        apiRequest.er.setData(ebo);
        apiRequest.er.removeInternalFields(referredEntity);
        apiRequest.er.addMessages(new EntityMessages());
        return new APIResult(apiRequest.er);
    }

    /**
     * Hook for loading that record; the plain record by id here.
     */
    protected DataObject getEntityDOForAllowedValue(Entity referringEntity, Field referringField, Long referringEntityId, Long referredEntityId, Object currentValue, APIRequest apiRequest)throws Exception{
        return getEntityDO(referredEntityId);
    }


    /**
     * Reads the parent bean's current value for the referring field: the id for a single
     * reference, or a list of ids for a collection; null when unset. Needs navigation with a
     * parent bean.
     */
    protected Object getCurrentValueInDb(Entity referEntity, Field referringField, Long refEntityId, APIRequest apiRequest) throws Exception {
        Object currentValue = null;

        EntityBeanObject parentBean = apiRequest.navigationInfo.getParentBean();
        Object refEntityJSON = parentBean.opt(referringField);

        if (refEntityJSON != null && refEntityJSON != JSONObject.NULL && !referringField.isCollection()) {

            currentValue = ((JSONObject)refEntityJSON).optLong("id");

        } else if (refEntityJSON != null && refEntityJSON != JSONObject.NULL && referringField.isCollection()) {

            for (int i = 0; i < ((JSONArray)refEntityJSON).length(); i++) {

                Long refId = ((JSONArray)refEntityJSON).optJSONObject(i).optLong("id");

                if (currentValue == null && refId != null) {

                    currentValue = new ArrayList<Long>();
                    ((ArrayList<Long>)currentValue).add(refId);

                } else if (refId != null) {

                    ((ArrayList<Long>)currentValue).add(refId);
                }

            }

        }

        return currentValue;
    }

    protected List<String> getTableListForMetaInfoCache(String module) {
        return null;
    }

    /**
     * True when at least one of the ids exists within entity scope, not only when all do; for
     * example 5 and 999 with only 5 stored gives true. Errors are logged and give false.
     */
    @Override
    public boolean isValidEntity(Long[] ids) throws Exception {
        try {
            Field idField = EntityFields.getIdentifierField(entity);
            String table = idField.getTableName();
            String columnName = idField.getColumnName();

            if(table == null || columnName == null){
                return false;
            }

            SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
            Column column = Column.getColumn(table, columnName);
            sq.addSelectColumn(column);

            // Create a criteria and pass it to select query
            Criteria crit = new Criteria(column, ids, 8);

            this.applyEntityScope(sq);
            sq.setCriteria(crit.and(sq.getCriteria()));

            DataObject dobj = DataAccessUtil.getInstance().get(sq);
            // If size of data object is greater than zero, it means the ids are valid

            int size =  dobj.size(table);

            return (size > 0);
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while checking valid entity" ,e);
        }
        return false;
    }

    /**
     * Hook for add and edit; true puts a failed sub-request's result into the 4001 error.
     */
    public boolean isSubReqErrorMsgNeeded(){
        return false;
    }

    /**
     * For a non-empty global search string, builds expressions for every global search field and
     * turns them into criteria through getSearchCriteriaFromSearchExpressions; fails with 4001
     * when the entity has no global search fields.
     */
    protected Criteria getGlobalSearchCriteria(ListInfo input, SelectQuery query) throws Exception {
        // global search string is not empty
        Criteria toRet = null;
        if (input != null && input.getGlobalSearchString() != null && !"".equals(input.getGlobalSearchString())) {

            List<Field> gSearchFields = entity.getGlobalSearchFields();

            if (gSearchFields == null) {
                throw new SDPAPIException("Global search is not enabled for this entity", 4001);
            }

            // global search is enabled for this entity
            List<Expression> searchExpressions = new ArrayList<Expression>();
            RuleValidator ruleValidator = getRuleValidatorInstance(entity, null, null, "g_search_criteria");
            for (Field field : gSearchFields) {
                searchExpressions.addAll(getSearchExpressionsForGlobalSearch(field, field.getName(), input.getGlobalSearchString(), ruleValidator));
            }

            toRet = getSearchCriteriaFromSearchExpressions(searchExpressions, false, query);
        }
        return toRet;
    }

    /**
     * Parser errors are logged and give null.
     */
    private Expression fromJSONObject(JSONObject obj, RuleValidator ruleValidator) {
        Expression exp = null;
        try {
            exp = RuleParser.fromJSONObject(obj, ruleValidator);

        } catch (RuleParserException ex) {
            LOGGER.severe(ex.getMessage());
        }
        return exp;
    }

    /**
     * Expressions for one field, chosen by type. The search text must first convert to the field's
     * type, else the field adds nothing. References search their name subfield and text types use
     * comparator 12; numeric and IP types use comparator 0; UDF holders recurse into each dynamic
     * field named holder.field; other types add nothing.
     */
    private List<Expression> getSearchExpressionsForGlobalSearch(Field field,
                                                                 String fieldName, String inputString, RuleValidator ruleValidator)
            throws Exception {
        List<Expression> expressions = new ArrayList<Expression>();
        FieldType fieldType = field.getFieldType();
        JSONObject searchJSON = null;
        Object value = inputString;
        try {
            value = fieldType.valueOf(field, inputString);
        } catch (Exception e) {
            // an invalid value is not at all searchable against system fields, even if it happens to be searchable against udf fields
            return expressions;
        }

        switch (fieldType) {
            case REFERED_FIELD:
                searchJSON = RuleParser.getCriteriaObject(fieldName + ".name", value,
                        12);
                expressions.add(fromJSONObject(searchJSON, ruleValidator));
                break;
            case UNKNOWN:
                if (field.isUDFFieldHolder()) {
                    Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(field);
                    for (Map.Entry<String, Field> udfFieldEntry : udfFields.entrySet()) {
                        Field udfField = udfFieldEntry.getValue();
                        expressions.addAll(getSearchExpressionsForGlobalSearch(udfField, field.getName() + "." + udfField.getName(), inputString, ruleValidator));
                    }
                }
                break;
            case I18N_STRING:
            case STRING:
            case EMAIL:
            case HTML:
                searchJSON = RuleParser.getCriteriaObject(fieldName, value,
                        12);
                expressions.add(fromJSONObject(searchJSON, ruleValidator));
                break;
            case LONG:
            case INT:
            case SEQUENCE_NUMBER:
            case FLOAT:
            case DOUBLE:
            case COST:
            case IP_ADDRESS:
                searchJSON = RuleParser.getCriteriaObject(fieldName, value, 0);
                expressions.add(fromJSONObject(searchJSON, ruleValidator));
                break;
            default:
                break;
        }

        return expressions;
    }

    /**
     * Runs each queued pre-DB operation by its type: DataObjects are updated, update queries run,
     * and delete queries, criteria and rows delete. Each item is removed after it runs; other
     * object types are only removed. A database error stops the run with 4004 and leaves later
     * items queued.
     */
    private void executePreDBOperations(APIRequest apiRequest) throws SDPAPIException {
        //Remove object after doing db operation to avoid multiple db operations
        Iterator<Object> dbOperObjs = apiRequest.getPreDBOperationsIterator();
        try {
            while (dbOperObjs.hasNext()) {
                Object o = dbOperObjs.next();
                if (o instanceof DataObject) {
                    DataAccessUtil.getInstance().update((DataObject) o);
                } else if (o instanceof UpdateQuery) {
                    DataAccessUtil.getInstance().update((UpdateQuery) o);
                } else if (o instanceof DeleteQuery) {
                    DataAccessUtil.getInstance().delete((DeleteQuery) o);
                } else if (o instanceof Criteria) {
                    DataAccessUtil.getInstance().delete((Criteria) o);
                } else if (o instanceof Row) {
                    DataAccessUtil.getInstance().delete((Row) o);
                }
                dbOperObjs.remove();
            }
        } catch (DataAccessException dae) {
            LOGGER.log(Level.SEVERE, dae.getMessage(), dae);
            throw new SDPAPIException(4004);
        }
    }

    /**
     * Checks tuple limits from the referring field, when under a parent, and from the entity. For
     * each limit whose rule matches the current bean, existing records are counted with an
     * internal _total_count request that uses the rule as search. A count below the minimum
     * passes; at or above it, the check passes only with a modified limit that the count has not
     * reached. Errors are logged and pass, and navigation and list input are restored in finally.
     */
    protected final boolean checkTupleLimit(APIRequest request) {
        final String TOTAL_COUNT = "_total_count";
        ListInfo orgListInfo = request.inputData.listInfoObj;
        NavigationInfo origNavInfo = request.navigationInfo;
        try {
            Field refField = origNavInfo != null ? origNavInfo.getRefField() : null;
            Long parentEntityId = origNavInfo != null ? origNavInfo.getParentId() : null;

            Entity entity = request.entity;
            EntityBeanObject ebo = request.inputData.getCurrentBeanObject();

            List<TupleProperty> tuplePropertyList = new ArrayList<>();

            if (refField != null && parentEntityId != null && refField.getTuplePropertyList() != null) {
                tuplePropertyList.addAll(refField.getTuplePropertyList());
            }

            if (entity.getTuplePropertyList() != null) {
                tuplePropertyList.addAll(entity.getTuplePropertyList());
            }
            //Condition is not present, so returning true no need to worry about
            if (tuplePropertyList.isEmpty()) {
                return true;
            }
            //Both direct object and rule object are scanned for max limit and min limit. If any of the conditions exceeds its limit, false is returned
            for (TupleProperty tupleProperty : tuplePropertyList) {
                boolean isRuleMatched = true;
                ListInfo totalCountListInfo = new ListInfo();
                if (tupleProperty.getRule() != null) {
                    Rule rule = tupleProperty.getRule();
                    EntityDOHolder holder = new EntityDOHolder(entity, null, ebo);
                    isRuleMatched = rule.eval(holder);
                    totalCountListInfo.setSearchRule(rule);
                }
                //Rule is validated and found match, then find the total count

                if (isRuleMatched) {
                    //When it is refEntity, we need to set navigation info as original
                    request.navigationInfo = tupleProperty.isFromRefEntity() ? origNavInfo : null;
                    // Limits marked as from the referenced entity count under the original
                    // navigation; others count with no navigation.
                    APIRequest totalCountRequest = APIRequest.getInstance(new InputData(entity, totalCountListInfo), request.navigationInfo, false, EntityOperation.GET);
                    totalCountRequest.setTransientValue("_total_count_subsitution", ebo);
                    totalCountRequest.setTransientValue("forTupleLimit", Boolean.TRUE);
                    totalCountRequest.convenienceOperationName=TOTAL_COUNT;
                    entity.getHandlerInstance().handleAPICall(totalCountRequest);
                    APIResult result = totalCountRequest.result;
                    // The count is read under the key TOTAL_COUNT writes: the referring field's
                    // name for referenced-entity limits, else the plural name.
                    String pluralName = refField != null && tupleProperty.isFromRefEntity() ? refField.getName() : entity.getPluralName();
                    long count = ((JSONObject) result.er.getData()).getLong(pluralName);
                    // For example minimum 5, maximum 10 and modified limit 8: count 3 passes at
                    // once, count 5 passes, count 8 fails; with minimum and maximum both 5, any
                    // count of 5 or more fails.
                    if (count >= tupleProperty.getMinimumLimit()) {
                        long minLimit = tupleProperty.getMinimumLimit();
                        long maxLimit = tupleProperty.getMaximumLimit();
                        long limit = minLimit != maxLimit ? ApiInterfaceUtil.getApiInterfaceImpl().getTupleLimit(tupleProperty) : -1L;
                        LOGGER.log(Level.FINE, "Debug Log for Tuple limit: minLimit: {0}, maxLimit: {1}, modifiedLimit: {2}, recordCount: {3}, isFromRefEntity: {4}, rule: {5}", new Object[]{minLimit, maxLimit, limit, count, tupleProperty.isFromRefEntity(), tupleProperty.getRule()});
                        //Only a modified limit above the minimum and within the maximum, not yet reached by the count, lets the check pass
                        if (limit < 0 || !(limit > minLimit && limit <= maxLimit && count < limit)) {
                            return false;
                        }
                    } else {
                        continue;
                    }
                }
            }

            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting total count of tuples for checking Tuple Limit", e);
        } finally {
            request.inputData.listInfoObj = orgListInfo;
            request.navigationInfo = origNavInfo;
        }
        return true;
    }

    public String getParentColumnName(Field identifierField,String parentTable,String childTable){
        return null;
    }

    /**
     * Capturing history or Activity for delete, Need to override this API for the entity which needs to capture history or activity information. Return false by default
     */
    protected boolean isHistoryToBeCapturedForDelete(){
        return false;
    }

    /**
     * After the base sort, the entity's default sort field is added ascending unless the query
     * already sorts on that column; group-by queries skip this step.
     */
    @Override
    protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
        super.handleSortField(input, query);
        if (entity.getDefaultSortField() != null && input.getGroupByFields() == null) {
            Field defaultSortField = entity.getDefaultSortField();
            Column col = this.getColumn(defaultSortField);
            // Searching for sortColumn
            boolean isColumnPresent = false;
            List<SortColumn> sortColumns = query.getSortColumns();
            for(SortColumn sortColumn:sortColumns){
                if(col.equals(sortColumn.getColumn())){
                    isColumnPresent = true;
                    break;
                }
            }
            if(!isColumnPresent){
                query.addSortColumn(new SortColumn(col, true));
            }
        }
    }

    /**
     * Under dynamic joins, collects table names used by the criteria and select columns and joins
     * any not yet in the query: UDF tables through their field's own join path, others through the
     * join utility. Tables that cannot be joined go to addJoinForTableAliases, which fails with
     * 4004 unless overridden.
     */
    private void addMissingJoins(SelectQuery selectQuery) throws Exception {
        if (APIFrameworkUtil.isDynamicTableJoinAllowed(entity)) {
            Set<String> alreadyJoinedTablesAndTableAlias = selectQuery.getTableList().stream().flatMap(table -> Stream.of(table.getTableName(), table.getTableAlias())).collect(Collectors.toSet());
            Map<String, Field> udfTableToFields = new HashMap<>(); // Adding all the tables which has UDF as these tables need to join using other logic
            for (Field udfHolder : EntityFields.getUDFHolderFields(entity)) {
                UDFValueHandler.getDynamicFields(udfHolder).values().forEach(udfField -> udfTableToFields.putIfAbsent(udfField.getTableName(), udfField));
            }
            List<String> needToJoinTables = new ArrayList<>();
            Consumer<String> joinTableIfMissing = (tableName) -> {
                if (!alreadyJoinedTablesAndTableAlias.contains(tableName)) {
                    try {
                        if (udfTableToFields.containsKey(tableName)) {// this check is added to handle a particular case where 2 udf field's are there in the same entity. so we need to form the join query seperately using the path
                            addJoinToQuery(selectQuery, udfTableToFields.get(tableName));
                        } else {
                            DynamicTableJoinUtil.addJoinToSelectQueryUsingTables(selectQuery, entity, Collections.singletonList(tableName));
                        }
                    } catch (Exception ignored) {
                        needToJoinTables.add(tableName);
                    }
                }
            };
            DynamicTableJoinUtil.getColumnTableAliases(selectQuery.getCriteria(), joinTableIfMissing, 0);// Getting columns from criteria
            DynamicTableJoinUtil.getColumnTableAliases(selectQuery.getSelectColumns(), joinTableIfMissing);// Getting columns from select columns
            addJoinForTableAliases(selectQuery, needToJoinTables);
        }
    }

    protected void addJoinForTableAliases(SelectQuery selectQuery, List<String> tables) throws Exception {
        //tables left here have no relation through a lookup field, so they must be joined by other logic
        //so override this method and implement join criteria
        if (!tables.isEmpty()) {
            LOGGER.log(Level.SEVERE, "no way to add join for table {0} having entity name {1}", new String[]{tables.toString(), entity.getName()});
            throw new SDPAPIException(4004);
        }
    }

    /**
     * Hook adding entity-wide scope to queries; adds nothing here.
     */
    public void applyEntityScope(SelectQuery query){

    }

    /**
     * The validator uses the entity that entityForRule's handler picks for the bean, together with
     * the given rule context.
     */
    public  RuleValidator getRuleValidatorInstance(Entity entityForRule, Field field, EntityBeanObject currentBean, String ruleContext) throws SDPAPIException {
        EntityHandler eh = entityForRule.getHandlerInstance();
        return new EntityRuleValidator(((PreDefaultEntityHandler) eh).getRefferedEntity(currentBean), currentBean, ruleContext);
    }

    public  RuleValidator getRuleValidatorInstance(Entity entityForRule, Field field, EntityBeanObject currentBean) throws SDPAPIException {
        EntityHandler eh = entityForRule.getHandlerInstance();
        return new EntityRuleValidator(((PreDefaultEntityHandler) eh).getRefferedEntity(currentBean), currentBean);
    }

    /**
     * Hook that add, edit and delete call with each SDPAPIException; does nothing here.
     */
    protected void handleError(APIRequest apiRequest, SDPAPIException exception) {

    }

    public Boolean isUpdateOperationNeededForAddRefEntityBefore() {
        return true;
    }

}
