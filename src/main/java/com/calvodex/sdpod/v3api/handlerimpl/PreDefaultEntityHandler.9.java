package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.SDPersonalityUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PreDefaultEntityHandler extends AbstractEntityHandler {

    protected static final Logger LOGGER = Logger.getLogger(PreDefaultEntityHandler.class.getName());

    protected Map<String, String> historyColumns = new HashMap();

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
						// The by column is unboxed to a primitive, so a null user id throws here.
						long userId = (Long) r.get(historyCols.get("by"));
						// User objects are cached per user id for this call only, so repeated
						// authors cost one lookup each.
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
				// Null values are left out of the row rather than written as JSON null.
				if (val != null) {
					row.put(hisField, val);
				}
			}
			if(partialFields != null) {
				Long id = (Long) r.get(historyFKColumnName);
				// Partial data of the owning record is built once per record id and reused for its
				// other history rows.
				if (partialDataHolder.get(entity.getName() + "_" + id) != null) {
					row.put(entity.getName(), partialDataHolder.get(entity.getName() + "_" + id));
				}else {
					JSONObject tempObj = new JSONObject();
					for (Field pField : partialFields) {
						String pFieldTable = pField.getTableName();
						String pFieldCol = pField.getColumnName();
						// Finds the owning record's row by matching its identifier with the
						// history row's foreign key value.
						Criteria partialDataCriteria = new Criteria(Column.getColumn(entity.getIdentifierField().getTableName(), entity.getIdentifierField().getColumnName()), r.get(entity.getHistoryFKCol()), 0);
						Row pRow = dob.getRow(pFieldTable, partialDataCriteria);
						if (pRow != null) {
							Object tempVal = pRow.get(pFieldCol);
							tempObj.put(pField.getName(), APIFrameworkUtil.convertDataType(tempVal));
						}
					}
					// Nothing is added or cached when none of the partial fields had a row.
					if (tempObj.length() > 0) {
						row.put(entity.getName(), tempObj);
						partialDataHolder.put(entity.getName() + "_" + id, tempObj);
					}
				}
			}
			// ADDITIONAL_INFO keys are merged into the row and overwrite earlier keys with the
			// same name; operation and diff are set afterwards, so they cannot be overwritten. A
			// null column or invalid JSON is ignored.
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
			// The operation name is rewritten using only the diff rows of this history entry, or
			// null when there is no diff data.
			operationName = transformOperationName(operationName, (historyDiffDO != null && !historyDiffDO.isEmpty()) ? historyDiffDO.getDataObject(hisdiff, new Criteria(Column.getColumn(hisdiff, "HISTORYID"), r.get("HISTORYID"), 0)) : null);
			row.put("operation", operationName);

			if(historyDiffDO != null && !historyDiffDO.isEmpty()){
				Iterator<Row> diffiter = historyDiffDO.getRows(hisdiff, r);
				JSONArray diff = null;
				// Operations without _add, _edit or _delete build the diff row by row; the others
				// collect FieldDiffs and let a handler build the diff.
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
						// A transformed diff row may be one object, an array that expands one
						// stored row into several, or anything else, which is dropped.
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
							// FieldDiff takes previous then current, while getJSONForDiffRow takes
							// current then previous; keep the argument order of each.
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
					// The child entity is the text before the last underscore, e.g. task_add gives
					// task. Its handler builds the diff when it is a PreDefaultEntityHandler;
					// otherwise this handler does.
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

	protected String getHistoryFKColumnName(){
		return entity.getIdentifierField().getColumnName();
	}

	protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception {
		return historyJson;
	}

	protected JSONObject getUserObject(DataObject dobj, Long userId) throws Exception {
		JSONObject obj = new JSONObject();
		obj.put("id", userId);
		return obj;
	}

	/**
	 * For the by column this returns the user object; otherwise it returns the referenced entity's
	 * partial fields as strings, or null when the DataObject has no matching row.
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
				// Fields without a table are skipped.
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
	 * Joins every referenced entity table not already in the query and selects its partial
	 * columns, so getPartialObjForHistory can find those rows in the fetched DataObject.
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

	protected ListResponse handleHistoryGet(ListInfo input, Long entityId, NavigationInfo navigationInfo) {
		EntityMessages messages = new EntityMessages();
		ListResponse response = null;
		try {
			String historyTable = entity.getHistoryTable();
			String hisdiff = entity.getHistoryDiffTable();
			Field field = EntityFields.getIdentifierField(entity);
			List<String> tlist;

			tlist = new ArrayList();
			tlist.add(historyTable);
			if(hisdiff != null && !"".equals(hisdiff)) {
				tlist.add(hisdiff);
			}
			// History is read in two passes: this one pages over distinct HISTORYIDs, so the range
			// counts history entries rather than the multiplied rows produced by joining the diff
			// table.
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
				String histColName = getHistoryColmnName(input.getSortField());
				if (histColName != null) {
					histIdQuery.addSortColumn(new SortColumn(Column.getColumn(historyTable, histColName), input.isAscending()));
				}
			}

			List<Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB(histIdQuery, false);

			Iterator<Object[]> idRows = resultObj.iterator();

			// No ids means no second query; an empty page is returned.
			if(resultObj.size() == 0){
				return new ListResponse("history", new JSONArray(), input, messages, 0, false);
			}else{
				Long histIds[] = new Long[resultObj.size()];
				int i =0;
				while(idRows.hasNext()) {
					// Going through String.valueOf lets the id parse whatever numeric type the
					// driver returns for the column.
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
				// Partial fields of the owning record are selected only when listing history
				// across records; each row then carries which record it belongs to.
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

				// The id query's order is not carried into this fetch, so the same sort is applied
				// again to keep the page in the requested order.
				if (input.getSortField() != null) {
					String histColName = getHistoryColmnName(input.getSortField());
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
					// A full page is taken to mean more rows exist; the last row is dropped and
					// hasMoreRows is set. With a limit of 11 and 11 rows, 10 are returned and
					// hasMoreRows is true.
					if(historyRowCount == limit) {
						hasMoreRows = true;
						list.remove((historyRowCount-1));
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
	 * Starts from the entity's main table. When no join to the history table is known, both sides
	 * are joined on the same-named foreign key column.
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
		if (historyDiffTable != null) {
			historyDiffQuery.addJoin(SDPersonalityUtil.getJoinBetweenTwoTables(historyTable, historyDiffTable));
		}
		return historyDiffQuery;
	}

	public Criteria getHistoryFilterCriteria(ListInfo input, Long entityId, NavigationInfo navigationInfo) throws Exception{
		return null;
	}

	protected JSONObject getAdditionalInfoForHistory(Long entityId) throws Exception{
		return null;
	}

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

	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		// Do nothing
	}

	/**
	 * Delegates so an override of applyScopingRulesForSelectQuery also applies here unless this
	 * method is overridden too.
	 */
	protected void applyScopingRulesForSelectQueryForTupleLimit(SelectQuery query, APIRequest apiRequest) throws Exception {
		applyScopingRulesForSelectQuery(query,apiRequest);
	}

    /**
     * Resolves a dotted path of up to three parts. The first part may name this entity itself,
     * e.g. request.technician on a request returns its technician. Any deeper dots stay in the
     * last key.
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
                String secondEntityName = userOrGroupField.substring(index + 1);
                index = secondEntityName.indexOf(".");
                if (index == -1) {
                    EntityBeanObject userOrGrp = (EntityBeanObject) first.opt(secondEntityName);
                    return userOrGrp;
                } else {
                    String second = secondEntityName.substring(0, index);
                    String third = secondEntityName.substring(index + 1);
                    EntityBeanObject obj2 = (EntityBeanObject) first.opt(second);
                    if (obj2 != null) {
                        return obj2.opt(third);
                    }
                }
            }
        }
        // Reached for undotted names and when a step on the path is missing; the whole string is
        // then used as one key.
        return entityObj.opt(userOrGroupField);
    }

	protected void addOtherPropsToNotify(Long id, EntityBeanObject entityObject, EntityBeanObject notifyJson) throws Exception{

	}

	protected String getNotifyType(String type){
		return type;
	}


	/**
	 * A name runs up to the first closing brace and cannot be empty, so an unclosed ${ is copied
	 * as plain text.
	 */
	private static Pattern varPat = Pattern.compile("\\$\\{([^\\}]+)\\}");

	/**
	 * Text outside placeholders is copied unchanged. Names ending in link are passed to
	 * generateLink, the others to getValueToReplace, e.g. Hi ${name}! becomes Hi, the value, then
	 * !.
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


}
