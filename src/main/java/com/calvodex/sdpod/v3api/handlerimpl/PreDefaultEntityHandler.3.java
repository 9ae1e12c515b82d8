package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PreDefaultEntityHandler  extends AbstractEntityHandler {
	protected static final Logger LOGGER = Logger.getLogger(PreDefaultEntityHandler.class.getName());
	

	protected void addDefaultMetricColumns(SelectQuery query)
	{
		// Counts rows through the entity's identifier column.
		query.addSelectColumn(getFunctionalColumn(EntityFields.getIdentifierField(entity), "count"));
	}

	


	@Override
	public ListResponse getList(ListInfo input, APIRequest apiRequest) throws Exception {
		NavigationInfo navigationInfo=apiRequest.navigationInfo;
		navigationInfo=modifyNavigationInfo(null, navigationInfo);
		ListInfo modifiedListInfo=modifyListInfo(input, apiRequest,entity.getName());
		ListInfo originalListInfo=apiRequest.inputData.listInfoObj;
		// Downstream code reads the list info from the request, so it sees the modified copy. Only
		// the query path below restores the caller's object, in its finally block; the redirect
		// and metrics returns leave the copy in place.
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
		// Sub-requests, policies that skip authorization or basic validation, and allowed-values
		// lookups all bypass the permission check.
		if(!apiRequest.isSubRequest() && !apiRequest.requestPolicy.skipAuthorization && !apiRequest.requestPolicy.skipBasicValidation && modifiedListInfo.getAllowedValuesInfo()==null)
		{
			if(!isAuthorized(authInfo, null, null,apiRequest))
			{
				throw new SDPAPIException(4002);
			}
		}
		
		// Group-by fields turn the list into a metrics response, returned before any paging or
		// total count.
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
	
			Range range = getRange(modifiedListInfo, true);
			query.setRange(range);
			addMissingJoins(query);
			JSONArray array = converToJSONArray(apiRequest, query, modifiedListInfo);

			int limit = range.getNumberOfObjects();
			int listLength = array.length();
			boolean hasMoreRows = false;
			// A result as long as the range's row count is read as a sign that more rows exist.
			// The last row is dropped, so a range of 11 that returns 11 rows yields 10 rows with
			// hasMoreRows true, while 7 rows are all kept with hasMoreRows false.
			if (listLength == limit) {
				hasMoreRows = true;
				array.remove(listLength - 1);
				listLength--;
			}

			response = new ListResponse(getPluralName(navigationInfo), array,input, messages, listLength, hasMoreRows);
			
			if (modifiedListInfo.getTotalCount())
			{
				long total=getTotalCount(query);
				response.setTotalCount(total);
			}
			// Allowed-values lookups do not publish their response as the request's result.
			if ( modifiedListInfo.getAllowedValuesInfo() == null ) {
				apiRequest.er = response;
			}

			JSONArray links = null;
			if (apiRequest.inputData.isHateoasNeeded()) {
				links = getLinks(null,apiRequest, null, true,null);
				response.setLinks(links);
			}
			
			HashMap<String, Object> additionalData=getAdditionalData(apiRequest.inputData.getInclude());
			if (additionalData != null)
			{
				additionalData.forEach((k,v)->{apiRequest.er.addAdditionalData(k, v);});
			}

		} catch (Exception ex) {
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
	
    public SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId,Object thisEntityData,Object currentValueInDB, APIRequest apiRequest)throws Exception
    {
    	SelectQuery query = getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, null,apiRequest);
    	Criteria crit = null;
    	// An ArrayList current value selects the multi-valued overload, which needs entity data as
    	// a JSONArray; otherwise entity data must be a JSONObject and the value a Long, or the
    	// casts fail.
    	if(currentValueInDB instanceof ArrayList) {
    		crit = getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, (JSONArray)thisEntityData, (ArrayList)currentValueInDB,apiRequest);
    	}else {
    		crit = getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, (JSONObject)thisEntityData, (Long)currentValueInDB,apiRequest);
    	}
    	query.setCriteria(crit);
        return query;
    }

	
	/**
	 * Final, so subclasses cannot change how required-field queries are built.
	 */
	@Override
	public final SelectQuery getSelectQueryWithRequiredFields(Collection<Field> fields) throws Exception {
		return super.getSelectQueryWithRequiredFields(fields);
	}

    	
	/**
	 * Returns null, meaning no explicit column selection, when listInfo is null, dynamic joins are
	 * not allowed, or no fields were requested. Dynamic, UDF-holder, group-holder and
	 * non-list-view fields are left out.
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

	protected ListInfo modifyListInfo(ListInfo listInfo, APIRequest apiRequest, String module) throws Exception {
		// Works on a copy so the caller's ListInfo is not altered.
		ListInfo modifiedListInfo = new ListInfo(listInfo);
        modifiedListInfo.setFieldsRequired(getModifiedFieldsRequired(modifiedListInfo.getRequiredFields()));
        return modifiedListInfo;
    }

    protected List<String> getModifiedFieldsRequired(List<String> fieldsRequired) {
        return fieldsRequired;
    }

	public final SelectQuery getSelectQueryForList(ListInfo input, APIRequest apiRequest, NavigationInfo navigationInfo) throws Exception {
		SelectQuery query=null;
		Criteria filterCriteria=null;
		// Allowed-values queries take no scoping rules; they rely on the referring entity's
		// criteria.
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

		// Criteria are combined in order: scoping and base criteria, filter, search, global
		// search, then the trash rule.
		origCriteria = APIFrameworkUtil.mergeCriteria(origCriteria, filterCriteria);
		Criteria searchCriteria = getSearchCriteria(input, query);
		origCriteria = APIFrameworkUtil.mergeCriteria(origCriteria, searchCriteria);

		Criteria globalSearchCriteria = getGlobalSearchCriteria(input, query);
		origCriteria = APIFrameworkUtil.mergeCriteria(origCriteria, globalSearchCriteria);
		if(isTrashable()) {
			String filterName = input.getFilterName();
			// The argument is true unless the trash filter is the one selected.
			Criteria trashCriteria = getCriteriaForTrashEntities(filterName == null || !filterName.equals(getTrashFilterName()));
			origCriteria = APIFrameworkUtil.mergeCriteria(origCriteria, trashCriteria);
		}
		// A null result means no criteria at all, so the query is left as it is.
		if (origCriteria != null) {
			query.setCriteria(origCriteria);
		}
		handleSortField(input, query);
		// Report requests skip the subclass hook that modifies the list query.
		if (!apiRequest.requestPolicy.fromReport)
		{
			query = modifyListQuery(input, query, apiRequest);
		}
		return query;
	}

	protected SelectQuery modifyListQuery(ListInfo input, SelectQuery query, APIRequest apiRequest) throws Exception
	{
		return query;
	}

	public boolean isReferencedByUDFFields(APIRequest apiRequest) throws Exception
	{
		return false;
	}


	protected void handleDelete(DataObject entityDO, APIRequest apiRequest,
			EntityBeanObject entityJSON) throws DataAccessException, Exception {
		Field idField = EntityFields.getIdentifierField(entity);
		Long id = apiRequest.inputData.getCurrentEntityID();
		
		ArrayList<Long> htmlAttachments=new ArrayList<>();
		ArrayList<File> historyAttachments=new ArrayList<>();
		try
        {
			// Attachments are gathered before the rows go. A failure here is logged and the delete
			// still proceeds.
			getAttachmentstoDelete(htmlAttachments,historyAttachments);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
		
		// Personality entities delete every row held in the data object, and skip the UDF cleanup
		// and the system log.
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

		// Files are removed only after the database update. The result of each file delete is
		// ignored.
		Iterator<File> itr= historyAttachments.iterator();
		while(itr.hasNext())
		{
			itr.next().delete();
		}
	
	}
	protected List<Field> getSubEntitiesWithSaveAsAttachment()
	{
		return new ArrayList<Field>();
	}
	
	protected void getAttachmentstoDelete(ArrayList<Long> htmlAttachments,ArrayList<File> historyAttachments) throws Exception
	{
	}

	protected void deleteHTMLContent(Long id, APIRequest apiRequest,List<Long> attachmentIds) throws Exception {

		List<Field> fields = EntityFields.getHtmlFields(entity);
		for (Field field : fields) {
			if (field.saveAsAttachment())
			{
				ApiInterfaceUtil.getApiInterfaceImpl().deleteHTMLFile(entity,id,field);
			}
		}
	}
	
}
