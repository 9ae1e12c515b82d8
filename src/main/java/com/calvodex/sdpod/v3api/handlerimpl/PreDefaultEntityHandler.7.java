package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.JSONDOConverter;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is the base handler for predefined entities. It resolves references, stores HTML content
 * and records history, including history that is propagated to parent entities.
 */
public abstract class PreDefaultEntityHandler extends AbstractEntityHandler
{

	protected static final Logger LOGGER = Logger.getLogger( PreDefaultEntityHandler.class.getName() );


	/**
	 * This resolves the referenced record's id and checks that it is within the allowed values for
	 * the referring field. Anything that is not found is reported as 4001 for that field.
	 */
	@Override
	public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB)	throws Exception
	{
		if(thisEntityJSON == null) {
			return null;
		}
		// An empty object is treated as an explicit clear and is rejected as a required-field
		// error. Only a null object returns null.
		if(thisEntityJSON.length() == 0) {// this may happen to signify null. throw some error to throw required field exists
			throw new SDPAPIException( 4001, referringField.getName()  );
		}
		
		Field identifierField = EntityFields.getIdentifierField( entity );
		Long entityId = thisEntityJSON.optLong( identifierField.getName() );

		// optLong yields 0 when the identifier is absent, so entityId is never null. Comparing the
		// string forms avoids Long identity checks, and a null currentValueInDB ("null") never
		// matches. For example, {"id":5} with 5 stored returns 5 without running a query.
		if( String.valueOf( entityId ).equals( String.valueOf( currentValueInDB ) )  )
		{
			return currentValueInDB;  //this is to avoid uneccessary query fire
		}
		try
		{
			SelectQuery query = getSelectQueryForAllowedValues( referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, APIContext.getAPIRequest() );
			applyEntityScope(query);

			Field field = EntityFields.getIdentifierField(entity);
			// The id column is inserted at index 0, so row[0] read below is always the identifier,
			// whatever columns the allowed-values query already selects.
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
	 * This resolves each referenced bean to an allowed id. Ids that are already stored are
	 * accepted without a query, and the rest must all be found or 4001 is thrown.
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
					// Each element must be an EntityBeanObject. Any other element type fails the
					// cast and is reported as 4004.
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
			// A null array returns an empty result. When every bean already matches a stored id,
			// no query is run.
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
				// Ids found by the query are added as temporary objects after the already stored
				// beans, so the output order need not follow the input.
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
			// With no field diff every HTML field present is stored; otherwise only the changed
			// ones are. Fields without a DFS module are never stored in files.
			if( field.getDfsModuleName() != null && entityJSON != null && entityJSON.has( field ) && ( fieldDiff == null || fieldDiff.containsKey(field.getName()) ) ) 
			{
				// The DataObject must already hold the identifier row, because its id names the
				// stored file.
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
	 * By default there is no history description, and subclasses supply one.
	 */
	protected String getHistoryDescription( String operation, EntityBeanObject entityJson )
	{
		return null;
	}

	@Override
	public void addMappingRowsForSubEntity(NavigationInfo navigationInfo, Entity entity, DataObject entityDO, Object idValue, EntityOperation ep) throws Exception
	{
			// Mapping rows are inserted only on ADD. Other operations leave the existing mapping
			// as it is.
			if( ep.equals( EntityOperation.ADD ) ) {  //Modified, updated not required to insrt mapping row.
				JSONDOConverter.addMappingRowInMappingTable( navigationInfo, entity, entityDO, idValue);
		}
	}
	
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
	 * This returns the id of the first record that matches the rule within the entity's scope, or
	 * null when nothing matches.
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
		// The existing scope criteria are ANDed with the rule's criteria. A null rule leaves only
		// the scope criteria.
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
		// Only the first id is returned, so when several rows match, the result depends on row
		// order.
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
	 * This writes one history row for the child operation on parent id, plus one diff row per key
	 * of the child object when a diff table exists.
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

			// With no history table nothing is written, and the constructed DataObject is
			// discarded.
			if( historyTable == null )
			{
				return;
			}
			
			if( dobj != null )
			{
				Row r = new Row(historyTable);
				
				// With no diff table, the whole child JSON becomes the history description, so the
				// values are still kept.
				fillHistoryRow(r, operation, userId,  hisdiff == null && childObj != null ? childObj.toString() : desc, childDO, childObj, entityIDMap, null );
				r.set( entity.getHistoryFKCol() , id );
				dobj.addRow(r);
				if( hisdiff != null && childObj != null ) {
					Iterator iter = childObj.keys();
					while( iter.hasNext() )
					{
						String key = iter.next().toString();
						Row diffRow = new Row(hisdiff);
						if(!childEntity.isFieldNameInHistoryDiff()){
							Field field = EntityFields.getFieldByName( childEntity,key );
							diffRow.set("COLUMNNAME", field.getColumnName());//NO I18N
						}else{
							diffRow.set("COLUMNNAME", key);//NO I18N
						}

						Object newVal = childObj.get(key);
						// The operation is "<entity>_<op>", so contains is used. Added values go
						// to CURRENT_VALUE and all others to PREV_VALUE.
						if(operation.contains("add")){
							diffRow.set("CURRENT_VALUE",newVal);//NO I18N
						}else{
							diffRow.set("PREV_VALUE",newVal);//NO I18N
						}
						// This ties each diff row to the history row added above.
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
		// This propagates only when the parent keeps history and also keeps history for its
		// sub-entities.
		if( info != null && info.getParentEntity() != null && info.getParentEntity().isHistoryNeeded() && info.getParentEntity().isSubEntityHistoryNeeded() ) 
		{
			Entity parentEntity = info.getParentEntity();
			Field parentHistoryField = EntityFields.getFieldByName( parentEntity , parentEntity.getHistoryField() );
			if( parentHistoryField != null )//eg - Account's Account_user field is refering to Users whose entity is USERS
			{
				
				APIHandler handler = info.getParentEntity().getHandlerInstance();
				// The parent's handler must extend this class. Unlike the branch below, there is
				// no instanceof check here.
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
					if( !entityIDMap.containsKey( entity ) ) //adding department id details
					{
						// The map is copied before adding the child id, because the map passed in
						// may not accept puts.
						Map tmp = new LinkedHashMap();
						tmp.putAll(entityIDMap);
						entityIDMap = tmp;//handling UnsupportedOperationException
						entityIDMap.put( entity.getName() , (Long)id); //Id of Tech 
					}
				
				APIHandler handler = info.getParentEntity().getHandlerInstance();
                // Any operation other than add or delete is treated as an update and recorded with
                // field diffs.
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
	 * This records a history bean against the parent. The request is always an ADD, whatever the
	 * operation was.
	 */
	public APIRequest handleHistoryRequest( InputData inputData , NavigationInfo navInfo , String operation  )
	throws Exception 
	{
		APIRequest request;
		if(operation.equals("delete")) 
		{
			// For delete, the history record is added at once through a new ADD request inside the
			// current transaction.
			request = APIRequest.getInstance( inputData , navInfo , true,EntityOperation.ADD);
			request.beginNewTxn = false;//history add should not create a separate Transaction
			APIHandler handler = request.entity.getHandlerInstance();
			handler.handleAPICall( request );
			
		} 
		else 
		{
			// For other operations, the history add is only queued as a sub-request of the current
			// request and runs with it.
			request = APIContext.getAPIRequest().addSubRequest( null, inputData, true );
			request.operation = EntityOperation.ADD;
			request.navigationInfo= navInfo;
			
			
		}
		return request;
	}		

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
							// Encrypted values are decrypted only for the comparison. The
							// FieldDiff keeps the stored values.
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
	 * This builds the history diff between the old and new DataObjects. If either one is null, the
	 * result is empty.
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
					// The diff entry uses the field name or the column name, depending on the
					// entity's history setting.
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
					// A UDF holder field is expanded into its dynamic fields, and each one is
					// diffed separately.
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
							if(APIFrameworkUtil.valueDiffers(oldValToCheck, newValToCheck, field))
							{         
								 fieldOrColName = ((DynamicField) udfField).getName();
								
								// The raw stored values are recorded, not the decrypted or
								// formatted ones used for the comparison.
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
					for( Object temp : oldList )
					{
						// Collections are compared as sets of values. Old [1,2] and new [2,3] give
						// (1, null) and (null, 3), and repeated values are not counted twice.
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
}
