package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base handler that records operation history, either as an ADD sub-request on the history field
 * or as history and diff rows added to the data object.
 */
public abstract class PreDefaultEntityHandler extends AbstractEntityHandler {

    protected final static Logger LOGGER = Logger.getLogger(PreDefaultEntityHandler.class.getName());

    /**
     * Starts empty; getHistoryColumns returns this map unless overridden.
     */
    protected Map<String, String> historyColumns = new HashMap<>();

    protected void getDiffForHtmlField(EntityBeanObject oldBean, DataObject oldDo, EntityBeanObject newBean, DataObject newDo, List<FieldDiff> diffForHistory) throws Exception {
        // Both beans are needed to compare HTML fields; if either is null, no HTML diffs are
        // added.
        if (oldBean == null || newBean == null) {
            return;
        }
        List<Field> fields = EntityFields.getHtmlFields(entity);
        for (Field field : fields) {
            String oldVal;
            String newVal;
            // Only the text extracted from the HTML is compared and recorded, so a change to
            // markup alone produces no diff entry.
            oldVal = ApiInterfaceUtil.getApiInterfaceImpl().extractTextFromHTML(oldBean.optString(field));
            newVal = ApiInterfaceUtil.getApiInterfaceImpl().extractTextFromHTML(newBean.optString(field));
            if (!oldVal.equals(newVal)) {
                diffForHistory.add(new FieldDiff(field.getName(), oldVal, newVal));
            }
        }
    }

    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        Field historyField = EntityFields.getFieldByName(this.entity, entity.getHistoryField());
        EntityBeanObject partialObj = this.getPartialFieldsForParentHistory(newdo);
        Long userId = APIContext.getLoggedInUserId();
        List<FieldDiff> historyDiffValues = null;
        // The diff is computed when either this entity or the navigation parent keeps history, so
        // the returned list can serve the parent's history even when this entity records none.
        // When neither keeps history, null is returned.
        if (entity.isHistoryNeeded() || (info != null && info.getParentEntity().isHistoryNeeded())) {
            historyDiffValues = this.getDiff(olddo, newdo);
            this.getDiffForHtmlField(oldBean, olddo, newBean, newdo, historyDiffValues);
        }
        Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(info);

        if (entity.isHistoryNeeded()) {

            if (historyField != null && newdo != null) {
                APIRequest apiRequest = APIContext.getAPIRequest();

                // A delete adds no history entry here, but the computed diff is still returned.
                if (!operation.equals("delete")) { // If operation is Delete, then skip the history
                    //history is diff-based for edit operation
                    if (operation.equals("edit")) { // It is edit
                        // A null diff list is treated as a change and still gets a history entry;
                        // only an empty list means nothing changed and skips it.
                        if (historyDiffValues == null || !historyDiffValues.isEmpty()) { // some update has happened
                            EntityBeanObject historyBean = getHistoryBean(historyField, operation, userId, desc, olddo, newdo, null, partialObj, entityIDMap, historyDiffValues);
                            InputData inputData = new InputData(historyBean, historyField.getRefEntity(), (Long) null, true);
                            APIRequest subRequest = apiRequest.addSubRequest(historyField, inputData, true);
                            subRequest.operation = EntityOperation.ADD;
                        }
                    } else {
                        EntityBeanObject historyBean = getHistoryBean(historyField, operation, userId, desc, olddo, newdo, null, partialObj, entityIDMap, historyDiffValues);
                        InputData inputData = new InputData(historyBean, historyField.getRefEntity(), (Long) null, true);
                        APIRequest subRequest = apiRequest.addSubRequest(historyField, inputData, true);
                        subRequest.operation = EntityOperation.ADD;
                    }
                }
            } else  if (newdo != null) {
                // Using the old method for history, if not supported as an entity.
                LOGGER.log(Level.INFO, "Adding history as an entity fails. Using old method for history operation");
                // Falls back to the row-based overload, which writes the history and diff rows
                // straight into newdo instead of adding a sub-request.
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
        if(!operation.equals("delete")) {
            if (operation.equals("edit")) {

                //creating history row only if field diff
                if (!historyDiffValues.isEmpty()) {
                    // For edit, a history row is created only when some field changed; other
                    // non-delete operations always get one.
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

            for (FieldDiff fieldDiff : historyDiffValues) {
                String fieldOrColName = fieldDiff.getFieldOrColName();
                Object oldVal = fieldDiff.getOldValue();
                Object newVal = fieldDiff.getNewValue();
                Row diffRow = new Row(hisdiff);
                diffRow.set("COLUMNNAME", fieldOrColName);
                Field diffField = getFieldForHistoryCol(entity, fieldOrColName);
                diffRow.set("PREV_VALUE", getFieldValueForHistory(entity, diffField, oldVal));
                diffRow.set("CURRENT_VALUE", getFieldValueForHistory(entity, diffField, newVal));

                // Links each diff row to the history row created above through its HISTORYID.
                diffRow.set("HISTORYID", r.get("HISTORYID"));//Setting HISTORYID for fkmapping
                if (diffField != null) {
                    List<String> columns = diffRow.getColumns();
                    // ISENCRYPTED is set only when the diff table has that column, so diff tables
                    // without it still accept the row.
                    if (columns.contains("ISENCRYPTED")) {
                        diffRow.set("ISENCRYPTED", diffField.isEncrypted()); // for encrypted diff field
                    }
                }
                newdo.addRow(diffRow);
            }
        }
        return historyDiffValues;
    }
	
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
	
	protected EntityBeanObject getHistoryBean(Field historyField, String operation, Long userId, String desc, DataObject oldDo, DataObject newDo, DataObject childDo, EntityBeanObject partialObj, Map<String, Long> entityIDMap, List<FieldDiff> historyDiffValues) throws Exception {
		EntityBeanObject historyBean = EntityBeanObject.getNewBeanObject(historyField.getRefEntity());
		// Only the keys put while tracking is on are tracked; the diff array added below is put
		// after tracking is switched off.
		historyBean.trackUserGivenJSONKeys(true);
		
		JSONObject userObj = new JSONObject();
		// Requires a logged-in user id; a null userId throws here.
		userObj.put("id", userId.toString());
		
		historyBean.put("by", userObj);
		historyBean.put("operation", operation);
		
		historyBean.put("description", desc);
		historyBean.trackUserGivenJSONKeys(false);
		
		Field diffField = EntityFields.getFieldByName(historyField.getRefEntity(), entity.getHistoryDiffField());
		// Diff entries are attached only when the list is non-null, the history entity has the
		// diff field and this entity has a diff table; otherwise the bean carries no diff array.
		if (historyDiffValues != null && diffField != null && entity.getHistoryDiffTable() != null) {
			JSONArray diffArray = new JSONArray();
			
			for (FieldDiff fieldDiff : historyDiffValues) {
				String fieldOrColName = fieldDiff.getFieldOrColName();
				Object oldVal = fieldDiff.getOldValue();
				Object newVal = fieldDiff.getNewValue();

				Field dField = getFieldForHistoryCol(entity, fieldOrColName);
				String udfHolder = fieldDiff.getUDFHolder();
				// UDF values are keyed by holder and field, e.g. holder "udf_fields" and field
				// "cost" give "udf_fields.cost".
				if(udfHolder != null) {
					fieldOrColName = udfHolder + "." + fieldOrColName;
				}
				
				// is_encrypted is false whenever no field could be resolved for the column.
				EntityBeanObject diffBean = getDiffBean(diffField, fieldOrColName, udfHolder, getFieldValueForHistory(entity, dField, oldVal), getFieldValueForHistory(entity, dField, newVal), ((dField !=null) && dField.isEncrypted()));
				diffArray.put(diffBean);
			}
			
			historyBean.put(entity.getHistoryDiffField(), diffArray);
		}
		
		return historyBean;
	}
	
	protected EntityBeanObject getHistoryBeanForChildOperation(Field historyField, String operation, Long userId, String desc, DataObject oldDo, DataObject newDo, DataObject childDo, EntityBeanObject partialObj, Map<String, Long> entityIDMap, List<FieldDiff> historyDiffValues, NavigationInfo info) throws Exception {
		// Precondition: info is not null, and the handler of the referenced entity extends
		// PreDefaultEntityHandler; otherwise the cast fails.
		APIHandler handler = info.getRefField().getRefEntity().getHandlerInstance();
		return ((PreDefaultEntityHandler)handler).getHistoryBean(historyField, operation, userId, desc, oldDo, newDo, childDo, partialObj, entityIDMap, historyDiffValues);
	}
	
	private Field getFieldForHistoryCol(Entity entity, String fieldName) {
		try {
			Field diffField = null;
			// Looks up by field name or by column name, depending on how this entity stores diff
			// keys, then falls back to a UDF field.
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
	
	private Object getFieldValueForHistory(Entity entity, Field field, Object value) {
		try {
			// With no resolved field, or if formatting fails, the raw value is used unchanged.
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
	
	protected JSONArray getJSONForHistoryDiff(String operationName, List<FieldDiff> differingFieldValues) throws Exception {
		JSONArray arr = new JSONArray();
		for (FieldDiff diff : differingFieldValues) {
			String fieldOrColName = diff.getFieldOrColName();
			Object oldVal = diff.getOldValue();
			Object newVal = diff.getNewValue();
			// getJSONForDiffRow takes the current value before the previous one.
			JSONObject diffRow = getJSONForDiffRow(fieldOrColName, newVal, oldVal);
			if (diffRow != null) {
				arr.put(diffRow);
			}
		}
		return arr;
	}
	
	protected EntityBeanObject getPartialFieldsForParentHistory(DataObject newdo) throws Exception {
		EntityBeanObject partialObject = EntityBeanObject.getNewBeanObject(this.entity);
		
		List<Field> partialFields = EntityFields.getPartialFields(entity);
		for (Field field : partialFields) {
			// Fields whose table is absent from newdo are left out; only the first row's value is
			// taken.
			if (newdo.containsTable(field.getTableName())) {
				Object val = newdo.getFirstValue(field.getTableName(), field.getColumnName());
				partialObject.put(field, val);
			}
		}
		return partialObject;
	}
	
	protected void fillHistoryRow(Row r, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		r.set("OPERATION", operation);
		r.set("OPERATIONOWNERID", userId);
		r.set("DESCRIPTION", desc);
		r.set("OPERATIONTIME", getOperTimeForHistory());
		
		if (additionalInfo != null) {
			r.set("ADDITIONAL_INFO", additionalInfo.toString());
		}
	}
	
	protected Map<String, String> getHistoryColumns() {
		return this.historyColumns;
	}
	
	private String getHistoryColmnName(String field) {
		Map<String, String> historyCols = getHistoryColumns();
		if (historyCols != null) {
			// A field with no mapping, or a null map, gives null.
			return historyCols.get(field);
		}
		return null;
	}
	
	protected long getOperTimeForHistory() {
		try {
			// use the created date/time from the import json, if operation is import.
			APIRequest apiReq = APIContext.getAPIRequest();
			// Any failure here, including a missing request or a key whose value is not a JSON
			// object, is caught below and the current time is used.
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
							// created_date takes precedence over created_time. Every top-level key
							// is scanned, and the value read for the last one is kept.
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
			// The history row always gets a time, even when reading the import input fails.
			LOGGER.log(Level.SEVERE, "error while get operation time for history", e);
			return System.currentTimeMillis();
		}
	}
	
	private Field getDynamicField(String fieldName) throws Exception
	{
		List<Field> udfFields = EntityFields.getUDFHolderFields(this.entity);
		if(udfFields != null)
		{
			for (Field udfHolder : udfFields) {
				// The first UDF holder that defines a field with this name wins.
				Field udfField = UDFValueHandler.getDynamicField(udfHolder, fieldName);
				if(udfField != null)
				{
					return udfField;
				}
			}
		}
		return null;
	}
	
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
				// UDF fields also get a field_key of the form holder.field.
				diffObj.put("field_key", ((DynamicField) diffField).getUdfHolder().getName()+"."+diffField.getName());
			}
			fieldName = diffField.getName();
			if(prevVal != null) {
				Object temp = null;
				// If the transform throws or returns null, the untransformed value is kept.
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
			// Null values are written as JSONObject.NULL so both value keys are always present.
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
	 * The row is not used here; this overload only delegates.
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
			isEncrypted = false;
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
		// A null value becomes the string "null".
		return String.valueOf(val);
	}
}
