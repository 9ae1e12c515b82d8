package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.QueryConstructor;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PreDefaultEntityHandler extends AbstractEntityHandler {
	
	private Collection<Field> getRequiredFields(ListInfo listInfo) {
		List<String> requiredFieldsAsString = listInfo.getRequiredFields();
		if (requiredFieldsAsString == null || requiredFieldsAsString.isEmpty()) {
			return Collections.emptyList();
		}
		// Keeps the request order and drops repeats of the same Field.
		Collection<Field> requiredFields = new LinkedHashSet<>(requiredFieldsAsString.size());
		Map<String, List<String>> refEntityNeededFieldsMap = new HashMap<>();
		for (String fieldName : requiredFieldsAsString) {
			// Limit 2 keeps the rest of the path intact: "owner.dept.name" splits into "owner" and
			// "dept.name".
			String[] fieldTokens = fieldName.split("\\.", 2);
			Field currentField = EntityFields.getFieldByName(entity, fieldTokens[0]);
			String currentFieldName=fieldTokens[0];
			if (currentField != null && fieldTokens.length == 2) {
				if (currentField.isUDFFieldHolder()) {
					// A UDF or group holder uses up one more segment. "udf_fields.x.name" resolves
					// field x, with the key "udf_fields.x" and the remainder "name". The key must
					// match the form built in getPartialFieldsRequiredForField.
					fieldTokens = fieldTokens[1].split("\\.", 2);
					currentField = UDFValueHandler.getDynamicField(currentField, fieldTokens[0]);
					currentFieldName=currentFieldName+"."+fieldTokens[0];
				} else if (currentField.isGroupHolder()) {
					fieldTokens = fieldTokens[1].split("\\.", 2);
					currentField = EntityFields.getFieldFromGroup(entity, currentField, fieldTokens[0]);
					currentFieldName=currentFieldName+"."+fieldTokens[0];
				}
			}
			// Names that resolve to no field are skipped silently.
			if (currentField == null) {
				continue;
			}
			requiredFields.add(currentField);
			Entity refEntity = currentField.getRefEntity();
			if (refEntity != null && fieldTokens.length == 2) {
				// The identifier of the referenced entity is seeded first, so it is always
				// fetched. For example, "owner.name" and "owner.email" give owner -> [id, name,
				// email] when the identifier is named "id". Repeated subfields are added once.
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
		// Stored here so that getPartialFieldsRequiredForField can find the subfields, when this
		// ListInfo is the request's listInfoObj.
		listInfo.setRefEntityNeededPartialFields(refEntityNeededFieldsMap);
		return requiredFields;
	}
	
	protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo listInfo) throws Exception {
		Collection<String> neededFields = listInfo.getRequiredFields();
		if (neededFields == null || neededFields.isEmpty()) {//no fields requested, then get default fields only
			List<Field> defaultFields = EntityFields.getDefaultFieldsForListView(entity);
			for (Field field : defaultFields) {
				addColumnInSelectQuery(query, field);
			}
		} else {
			// The identifier is always selected first and is skipped in the loop below, so it is
			// added once.
			Field idField = entity.getIdentifierField();
			if (idField != null) {
				addColumnInSelectQuery(query, idField);
			}
			// getRequiredFields also fills the partial-field map, so it must run before any
			// referenced column is added.
			for (Field field : getRequiredFields(listInfo)) {
				if(field.isIdentifier()) {
					continue;
				}
				addColumnInSelectQuery(query, field);
			}
		}
	}
	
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
			// Joins the field's table only when it is not already in the query, through a foreign
			// key that fits the tables present.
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
				// Columns of the referenced entity are joined in when subfields were requested or
				// its data is not cached. Otherwise only the foreign key column is selected.
				if (("after".equals(field.getAddRefEntity()) && requiredFieldsList!=null && apiRequest.requestPolicy.fromReport)
						|| !APIFrameworkUtil.isEntityDataCached(refEntity) || requiredFieldsList != null) {
					addPartialDataColumnsForRefEntity(query, refEntity, field);
				} else if(field.getTableName() != null && field.getColumnName() != null){
					query.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName(), columnAlias));
				}
			} else if (field.isSelfReferencing()) {
				// Self-referencing fields select only the raw id, under the alias "<name>#id".
				columnAlias = columnAlias + "#id";
				query.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName(), columnAlias));
			} else if(field.getTableName() != null && field.getColumnName() != null) {
				query.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName(), columnAlias));
			}
		}
	}
	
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
	
	public void addPartialDataColumnsForRefEntity(SelectQuery query, Entity refEntity, Field referringField) throws Exception {
		APIRequest apiRequest =APIContext.getAPIRequest();
		List<Field> partialFields = EntityFields.getPartialFields(refEntity);
		List<String> requiredFieldsList = getPartialFieldsRequiredForField(referringField,
				apiRequest.inputData != null ? apiRequest.inputData.listInfoObj : null);
		// An "after" reference with no requested subfields adds nothing outside reports.
		if (requiredFieldsList == null && "after".equals(referringField.getAddRefEntity()) && !apiRequest.requestPolicy.fromReport) {
			return;
		}
		Field identifierfield = EntityFields.getIdentifierField(refEntity);
		String refAlias = referringField.getName() + "_"
				+ identifierfield.getTableName();
		Table refBaseTable = Table.getTable(identifierfield.getTableName(), refAlias);
		Join j = new Join(Table.getTable(referringField.getTableName()), refBaseTable,
				new String[] { referringField.getColumnName() },
				new String[] { identifierfield.getColumnName() }, 1);
		List<Join> joins = null;
		List<Column> selectColumns = null;
		if ((APIFrameworkUtil.isDynamicTableJoinAllowed(refEntity) && apiRequest.requestPolicy.fromReport) || (requiredFieldsList != null)) {
			// A report that names no subfields still fetches the identifier.
			if(apiRequest.requestPolicy.fromReport && requiredFieldsList == null) { //report request with no fields requested
				requiredFieldsList = new ArrayList<>();
				requiredFieldsList.add(identifierfield.getName());
			}
			APIHandler handler = refEntity.getHandlerInstance();
			// The referenced entity's handler must be a PreDefaultEntityHandler, or this cast
			// throws.
			SelectQuery partialDataSQL = ((PreDefaultEntityHandler) handler).getSelectQueryForPartialData(entity, referringField, requiredFieldsList);
			ListInfo listInfo = new ListInfo();
			InputData inputData = new InputData(refEntity, listInfo);
			listInfo.setFieldsRequired(requiredFieldsList);
			APIRequest tempAPIRequest = APIRequest.getInstance(inputData, null, false, EntityOperation.GET);
			tempAPIRequest.requestPolicy.fromReport = apiRequest.requestPolicy.fromReport;
			try {
				// The temporary request is installed so that the referenced handler, which reads
				// the request through APIContext, builds its columns from this field list. It is
				// removed in the finally block, so a failure still clears it; the outer request is
				// not put back here.
				APIContext.setAPIrequest(tempAPIRequest);
				((PreDefaultEntityHandler) handler).addSelectColumnsToSelectQuery(partialDataSQL, listInfo);
				joins = partialDataSQL.getJoins();
				selectColumns = partialDataSQL.getSelectColumns();
			} finally {
				APIContext.removeAPIRequest();
			}
		}else {
			// In this branch selectColumns stays null, so the columns come from the partial-field
			// loop below.
			List<String> partialFieldTables = APIFrameworkUtil.getPartialFieldTables(refEntity);
			joins = QueryConstructor.getJoins(partialFieldTables);

			for (Field field : partialFields) {
				if (field.isDynamicField()) {
					joins.add(UDFValueHandler.getJoinForDynamicField((DynamicField) field));
				}
			}
		}
		// Every table of the referenced entity is re-aliased with the referring field's name as
		// prefix, so two fields pointing at the same entity get separate joins. For example, field
		// "owner" with identifier table "Users" gives the alias "owner_Users".
		HashMap<String, String> refMap = new HashMap<>();
		refMap.put(identifierfield.getTableName(), refAlias);
		// The whole block runs only when this field's base join is new, so a second call for the
		// same field adds neither joins nor columns again.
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
					// The alias is "<field>#<column alias>", prefixed with "<udf holder>." for
					// dynamic fields. For example, "owner#name" or "udf_fields.x#name".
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
					if (field.getRefEntityName() != null) {
						// A partial field that is itself a reference gets its target identifier
						// appended, as "owner#dept#id".
						colAlias = colAlias + "#" + field.getRefEntity().getIdentifierField().getName();
					}
					String tableName = field.getTableName();
					// Collection fields and fields with no table are not selected.
					if (tableName != null && !field.isCollection()) {
						String tabAlias = refMap.get(tableName);
						query.addSelectColumn(Column.getColumn(tabAlias, field.getColumnName(), colAlias));
					}
				}
			}
		}
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		// A matching convenience operation takes precedence over the inherited handling.
		DefaultOperations op = DefaultOperations.getOperation(apiRequest.convenienceOperationName);
		if(op!=null) {
			return op.doOperation(apiRequest);
		}
		else {
			return super.handleOperation(apiRequest);
		}
	}
	
	protected AllowedValues getAllowedValuesForDynamicField(DynamicField field, ListInfo info) {
		JSONArray allowedValuesArr = field.getAllowedValues();
		// Returns null when the field defines no allowed values, so the caller adds nothing.
		if (allowedValuesArr == null || allowedValuesArr == JSONObject.NULL) {
			return null;
		}
		AllowedValues allowedValues = new AllowedValues(field.getName(), info);
		if (allowedValuesArr != null) {
			int len = allowedValuesArr.length();
			for (int i = 0; i < len; i++) {
				JSONObject jobj = (JSONObject) allowedValuesArr.getJSONObject(i);
				Iterator keys = jobj.keys();
				HashMap<String, Object> tempMap = null;
				tempMap = new HashMap<>();
				while (keys.hasNext()) {
					String key = (String) keys.next().toString();
					tempMap.put(key, jobj.opt(key));
				}
				allowedValues.add(tempMap);
			}
		}
		return allowedValues;
	}
	
	protected void fillUDFAllowedValues(Field udfHolder, EntityOrRelationshipResponse er, ListInfo info,
			List<String> neededFields) throws Exception {
		if (udfHolder.isUDFFieldHolder()) {
			Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(udfHolder);
			Iterator<Map.Entry<String, Field>> udfIte = udfFields.entrySet().iterator();
			while (udfIte.hasNext()) {
				Map.Entry<String, Field> udfEntry = (Map.Entry<String, Field>) udfIte.next();
				Field udfField = udfEntry.getValue();
				String listInfoStr = info.getListInfo().toString();
				// Each UDF field gets its own ListInfo parsed from the JSON text, so the fields do
				// not share one instance.
				ListInfo newListInfo = new ListInfo(null, new JSONObject(listInfoStr));
				AllowedValues allowedValues = getAllowedValuesForDynamicField((DynamicField) udfField, newListInfo);
				if (allowedValues != null) {
					er.addAllowedValues(((DynamicField) udfField).getName(), allowedValues, udfHolder.getName());
				}
			}
		}
	}
	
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
		String listInfo = inputData.getListInfo().getListInfo().toString();
		for (Iterator<Field> iterator = fields.iterator(); iterator.hasNext();) {
			Field field = iterator.next();
			if (field.isUDFFieldHolder()) {
				fillUDFAllowedValues(field, er, new ListInfo(null, new JSONObject(listInfo)), needFieldsList);
				continue;
			}
			if (field.getRefEntity() != null && field.canFillAllowedValues()
					&& (needFieldsList == null || (needFieldsList != null && needFieldsList.contains(field.getName())))) {
				// Each field starts from a fresh copy of the request's list info.
				inputData.listInfoObj = new ListInfo(null, new JSONObject(listInfo));
				// The row count defaults to 100 when there is no input JSON, or when list_info is
				// given without row_count. If list_info is absent from the input, no default is
				// set.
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
		// default_values is added only when at least one default exists.
		if (obj.length() != 0) {
			er.addAllowedValues("default_values", obj);
		}
	}
	
	
	protected JSONObject fillDefaultValues(List<Field> fields) throws Exception {
		JSONObject obj = new JSONObject();
		for (Field field : fields) {
			if (field.isUDFFieldHolder()) {
				obj = fillUDFDefaultValues(field, obj);
				continue;
			}
			// Only reference fields that have a default and can fill allowed values contribute.
			if (!field.hasDefaultValue() || field.getRefEntity() == null || !field.canFillAllowedValues()) {
				continue;
			}
			String placeHolderString = field.getDefaultValue();
			obj.put(field.getName(),ApiInterfaceUtil.getApiInterfaceImpl().getPlaceHolderReplaceValue(placeHolderString,
					field, EntityOperation.ADD));
		}
		return obj;
	}
	
	protected JSONObject fillUDFDefaultValues(Field udfHolder, JSONObject obj) throws Exception {
		Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(udfHolder);
		Iterator<Map.Entry<String, Field>> udfIte = udfFields.entrySet().iterator();
		while (udfIte.hasNext()) {
			JSONObject udfObj = new JSONObject();
			Map.Entry<String, Field> udfEntry = (Map.Entry<String, Field>) udfIte.next();
			Field udfField = udfEntry.getValue();
			String name = udfField.getName();
			String defaultValue = udfField.getDefaultValue();
			if (defaultValue != null) {
				// A UDF default is reported as {"name": default}, keyed by the field name.
				udfObj.put("name", udfField.getDefaultValue());
				obj.put(name, udfObj);
			}
		}
		return obj;
	}
	
	
	protected List<Field> getFieldListToGenerateAllowedValues(EntityBeanObject entityJSON, Long entityID){
		return EntityFields.getFieldsToFillAllowedValues(entity);
	}
	
	protected AllowedValues fillAllowedValueForField(InputData inputData, Long id, Entity entity, Field field,
			EntityOrRelationshipResponse er, EntityBeanObject thisEntityJSON) throws SDPAPIException {
		EntityHandler handler = (EntityHandler) field.getRefEntity().getHandlerInstance();

		AllowedValues allowedValues = null;
		if (thisEntityJSON != null) {
			Object refEntityJSON = thisEntityJSON.opt(field);
			Long refEntityId = null;
			// The current reference id is passed only for single-valued fields. optLong gives 0
			// when "id" is missing.
			if (refEntityJSON != null && refEntityJSON != JSONObject.NULL && !field.isCollection()) {
				refEntityId = ((JSONObject) refEntityJSON).optLong("id");
			}
			allowedValues = handler.getAllowedValues(entity, field, id, null, refEntityId, inputData.listInfoObj);
		} else {
			allowedValues = handler.getAllowedValues(entity, field, id, null, null, inputData.listInfoObj);
		}
		return allowedValues;
	}
	
	protected APIResult fillAllowedValuesForFields(InputData inputData, EntityOrRelationshipResponse er) throws Exception {
		Long id = inputData.getEntityId();
		EntityBeanObject eob = null;
		// Without an id there is no current record, so allowed values are built without current
		// references.
		if (id != null) {
			eob = EntityBeanUtil.getTempObject(entity, id);
		}
		fillAllowedValues(inputData, er, eob);
		er.addMessages(new EntityMessages());
		return new APIResult(er);
	}
	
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
		// When dynamic table joins are allowed, the query carries the requested fields. Otherwise
		// it has no select columns.
		if (APIFrameworkUtil.isDynamicTableJoinAllowed(entity)) {
			return getSelectQueryWithRequiredFields(getRequiredFieldsForSelectQuery(listInfo));
		} else {
			return getSelectQueryWithoutSelectColumns();
		}
	}
}
