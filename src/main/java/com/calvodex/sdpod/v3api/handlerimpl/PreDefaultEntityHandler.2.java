package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.JSONDOConverter;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.etag.ETagStore;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base handler that builds single-entity GET responses, partial "stub" objects, display texts and
 * grouped metrics queries for the entity held in the inherited entity field.
 */
public abstract class PreDefaultEntityHandler extends AbstractEntityHandler
{			
	/**
	 * Errors never propagate. Any exception, including 4002 when partial data is not allowed, is
	 * added to messages and the response is still returned.
	 */
	public APIResult getEntity(Long id, APIRequest apiRequest)
	{
		EntityMessages messages = new EntityMessages(id); 
		try
		{
			Map<String,Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(apiRequest);
			EntityBeanObject obj = null;
			
			NavigationInfo originalNavInfo	= apiRequest.navigationInfo;
			// The request keeps the modified navigation info from here on, and the original is not
			// restored.
			apiRequest.navigationInfo = modifyNavigationInfo(id, originalNavInfo);			
	  		if(APIFrameworkUtil.isRedirectRequired(apiRequest))
	  		{
	  			APIFrameworkUtil.redirectRequest(apiRequest);
	  			apiRequest.result=null;
	  			// After a redirect the result is cleared and the response is returned without
	  			// loading the entity.
	  			return  new APIResult(apiRequest.er);
	  		}
	  		
	  		// Rebuilt from the modified navigation info, with the current entity mapped to
	  		// apiRequest.entityId.
	  		entityIDMap = APIFrameworkUtil.getEntityIDMap(apiRequest.navigationInfo);
	  		entityIDMap.put(apiRequest.entity.getName(), apiRequest.entityId);
			obj = get(id);
			AuthInfo authInfo = new AuthInfo(entity,EntityOperation.GET);
			authInfo.parentInfo = apiRequest.navigationInfo;
			authInfo.referringField = apiRequest.navigationInfo!=null?apiRequest.navigationInfo.getRefField():null;
			apiRequest.authInfo = authInfo;
			boolean isAuthorized = isAuthorized(authInfo,null,obj,apiRequest);
			if(!isAuthorized)
			{
				// An unauthorized caller may still get partial fields, along with a 4002 failure
				// message. Permissions, meta info and links below are still added.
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
	        	JSONArray links = getLinks(id,apiRequest,obj,false,null);
    			apiRequest.er.setLinks(links);
    		}
    		apiRequest.er.addMessages(messages);
			scopeEntityData(apiRequest, obj);
			apiRequest.er.setData(obj);
			// The ETag is set only for client-originated GETs on ETag-enabled entities.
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
	protected HashMap<String, Object> getAdditionalData(List<String> includeList)
	{
		return null;
	}
  
	/**
	 * With an id, "add" is left out.
	 */
	protected List<String> getOperationListForListView(Long eid){
		if(eid != null){
		    return Arrays.asList(new String[]{"edit", "delete"});
		}
		return Arrays.asList(new String[]{"add", "edit", "delete"});
	}
	protected void addLinks(Long eid,APIRequest apiRequest,EntityBeanObject eob,boolean forListView) throws Exception
  	{
  		JSONArray links = getLinks(eid,apiRequest,eob,forListView);
  		// Links are always computed but attached only for a list-view row with an id.
  		if(eid!=null && forListView)
  		{
  			eob.put("_links",links);
  		}
  	}
	protected boolean canReturnPartialFieldsForUnauthorizedGet()
	{
		return false;
	}
	protected Object getPermissions(Long entityId, APIRequest apiReq){
        return null;
    }
	/**
	 * The request is held in APIContext only for this call. The finally block removes it even when
	 * loading fails.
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
	 * On a cache miss the entity is loaded, converted and then handed to the cache.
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
	public EntityBeanObject get(Long id,DataObject dobj) throws Exception{
		// An empty DataObject means no row, reported as 4001 against the identifier field name.
		if(dobj.isEmpty())
		{

			throw new SDPAPIException(4001,EntityFields.getIdentifierField(entity).getName());
		}
		// Conversion reads the request held in APIContext rather than a parameter.
		EntityBeanObject obj = convertToJSON(APIContext.getAPIRequest(),dobj);
		return obj;
	}
	    
	 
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
	 * A reference field becomes a partial object holding only the id, as a string, or
	 * JSONObject.NULL when the value is null. For such fields the value must be a Long because of
	 * the cast.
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
				  // Non-reference values go through the entity's transformer before being stored.
				  EntityTransformer transformer = entity.getTransformer();
				  value = transformer.getTransformedValue(field, value,null);
		    obj.put(field,value);
		    }
	}
	
	  
	 
	public JSONArray getPartialData(Long[] ids) throws Exception
	{
		return getPartialData(ids,EntityFields.getIdentifierField(entity).getName());
	}
	
	protected EntityBeanObject getPartialDataFromEntityJSON(Long id,JSONObject entityJSON) throws Exception
	{
		List<Field> partialFields = EntityFields.getPartialFields(entity);
		EntityBeanObject beanObj = entity.getNewBeanObject();
		beanObj.setPartialObject(true);
		
		for(Field field : partialFields)
		{
			// Keys missing from the JSON give null through opt.
			Object value = entityJSON.opt(field.getName());
			beanObj.put(field, value);
		}
		return beanObj;
	}
	/**
	 * A cached full object is cut down to the partial fields. Otherwise the store is queried by
	 * identifier.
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
	 * Looks up one value and returns only the first matching row, or null when none matches.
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
	 * With no partial fields no query runs. One stub per input value is built, duplicates
	 * included, and none of them is checked to exist.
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
				Column col = getColumn(field);
				if(col != null)
				{
					query.addSelectColumn(col);
				}
			}
			Column critCol = Column.getColumn(critField.getTableName(), critField.getColumnName());
			// comparator 8: value in the given array
			Criteria crit = new Criteria(critCol,valArr,8);
			// The IN filter is ANDed onto any criteria the base query already carries, so those
			// restrictions stay in force.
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
	 * The result has ids.length slots. Rows found come first, in query order, then ids with no row
	 * in input order, carrying only "id". For ids {3,7,9} with rows for 3 and 9 the result is [3,
	 * 9, {id:7}]. A duplicated id fills only one slot, so the trailing slots stay null.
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
			// With no unique fields the display name is the "name" value. Otherwise the non-null
			// values of the unique fields are joined in order, for example "a,b".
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
						// A null "name" here discards the values already joined, so no "name" key
						// is written.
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
	 * Criteria are combined as base (after scoping rules and entity scope) AND filter AND search
	 * AND trash. Null parts are skipped, and criteria are set only if at least one part exists.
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
	public long getTotalCount(ListInfo input,NavigationInfo navigationInfo) throws Exception 
	{
		SelectQuery query = getSelectQueryForMetrics(input, navigationInfo);
		long total = getTotalCount(query);
		return total;
	}
	
	

	/**
	 * The alias is "name:fun" or "holder.name:fun". For example, "cost" in group "billing" with
	 * "sum" gives "billing.cost:sum". A null fun yields "cost:null". The function is matched
	 * case-insensitively, but the alias keeps the caller's case. An unknown function leaves the
	 * plain column under that alias.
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
				// The alias is set again on the returned aggregate column so result keys stay the
				// same.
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
	 * Each group-by entry is a dot path whose segments may end in ":func". Only the func of the
	 * last segment is kept, because it is reset per segment. Plain group columns are aliased with
	 * the full entry text.
	 */
	private void handleGroupByClause(SelectQuery query, ListInfo input) throws Exception {
		List<String> groupby = input.getGroupByFields();
		List<String> joinedTables = new ArrayList<String>();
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
					int idx = gname.indexOf(':');
					if(idx > 0)
					{
						func = gname.substring(idx+1);
						gname = gname.substring(0,idx);
					}
					else{
						func = null;
					}
					// After a reference field the path continues in the referenced entity. Its
					// table is joined once, tracked in joinedTables.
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
							throw new SDPAPIException(4001,gfield.getName()+"."+gname);
						}
						String refTableName = udfGrpbyField.getTableName();
						if(!joinedTables.contains(refTableName) && !query.getTableList().contains(Table.getTable(refTableName))){
						String baseTableName = EntityFields.getIdentifierField(gfield.getEntity()).getTableName();
						String baseColumn = EntityFields.getIdentifierField(gfield.getEntity()).getColumnName();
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
	 * Base select columns are dropped so the result holds only group-by columns and the requested
	 * or default metric columns. Any exception yields an empty list with count 0 and the failure
	 * in messages.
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
					// A field spec is "field" or "holder.field", optionally followed by ":fun". An
					// unknown field raises 4001 with its first segment.
					String[] fNames = colName.split("\\.");
					String fun=null;
					int idx=-1;
					if((idx=colName.indexOf(":"))>-1){
						fun = colName.substring(idx+1);
						colName = colName.substring(0,idx);
						fNames = colName.split("\\.");
					}

					colName = fNames[0];
					Field field = fieldMap.get(colName);
					String holderName = null;
					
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
					// Dummy columns have no column to select and are skipped.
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
			addMissingJoins(query);
			JSONArray array = JSONDOConverter.converToJSONArray(query, entity,input,apiRequest);
			// This may drop the extra row from array before its length is used as the count.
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
	 * Only meaningful for a range built with the extra row. If 11 rows come back for row_count 10,
	 * the 11th is removed from the array in place and true is returned.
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
	 * Returns null when row_count is absent, which leaves the metrics query unbounded. Otherwise
	 * the limit is row_count plus one when oneMoreRowRequired is set, so row_count 10 asks for 11
	 * rows.
	 */
	private Range getRangeForMetrics(ListInfo listInput,boolean oneMoreRowRequired) {
		JSONObject listInpObj = listInput.getListInfo();
		if(listInpObj.has("row_count") && (listInpObj.get("row_count") != null || listInpObj.getInt("row_count")!=0)) {
			int limit = oneMoreRowRequired?listInpObj.getInt("row_count")+1 :listInpObj.getInt("row_count");
			return new Range(listInput.getStartIndex(),limit);
		}
		return null;
	}
}
