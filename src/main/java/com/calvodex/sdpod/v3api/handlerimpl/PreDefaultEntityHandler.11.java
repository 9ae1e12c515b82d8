package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.TupleProperty;
import com.calvodex.sdpod.v3api.entity.metadata.DynamicTableJoinUtil;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.RuleParserException;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PreDefaultEntityHandler extends AbstractEntityHandler {

    protected static final Logger LOGGER = Logger.getLogger(PreDefaultEntityHandler.class.getName());

    /**
     * Returns the referred id as a Long for a single reference, or an ArrayList of ids for a
     * collection. Returns null when the parent bean has no value or a JSON null. An empty array
     * also yields null, not an empty list.
     */
    protected Object getCurrentValueInDb(Entity referEntity, Field referringField, Long refEntityId, APIRequest apiRequest) throws Exception {
        Object currentValue = null;

        EntityBeanObject parentBean = apiRequest.navigationInfo.getParentBean();
        Object refEntityJSON = parentBean.opt(referringField);

        if (refEntityJSON != null && refEntityJSON != JSONObject.NULL && !referringField.isCollection()) {

            // optLong gives 0 when the object has no id.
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

    /**
     * Returns null by default. Subclasses supply tables to cache.
     */
    protected List<String> getTableListForMetaInfoCache(String module) {
        return null;
    }

    @Override
    public boolean isValidEntity(Long[] ids) throws Exception {
        try {
            Field idField = EntityFields.getIdentifierField(entity);
            String table = idField.getTableName();
            String columnName = idField.getColumnName();

            // Without a table or column for the identifier, no query is possible, so every id is
            // treated as invalid.
            if(table == null || columnName == null){
                return false;
            }

            SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
            Column column = Column.getColumn(table, columnName);
            sq.addSelectColumn(column);

            // Create a criteria and pass it to select query
            Criteria crit = new Criteria(column, ids, 8);

            // The entity scope's criteria are ANDed with the id criteria. The default scope adds
            // nothing.
            this.applyEntityScope(sq);
            sq.setCriteria(crit.and(sq.getCriteria()));

            // The ids are matched together, so one matching row is enough to return true. An
            // exception is logged and also gives false.
            DataObject dobj = DataAccessUtil.getInstance().get(sq);
            // If size of data object is greater than zero, it means the ids are valid

            int size =  dobj.size(table);

            return (size > 0);
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while checking valid entity" ,e);
        }
        return false;
    }

    public boolean isSubReqErrorMsgNeeded(){
        return false;
    }

    protected Criteria getGlobalSearchCriteria(ListInfo input, SelectQuery query) throws Exception {
        // global search string is not empty
        Criteria toRet = null;
        // Returns null when there is no input or the search string is null or empty.
        if (input != null && input.getGlobalSearchString() != null && !"".equals(input.getGlobalSearchString())) {

            List<Field> gSearchFields = entity.getGlobalSearchFields();

            // A null field list means global search is off for this entity, which is an error. An
            // empty list is not an error.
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
     * Returns null after logging when the rule cannot be parsed. Callers add that result to their
     * list without checking.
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

    private List<Expression> getSearchExpressionsForGlobalSearch(Field field,
                                                                 String fieldName, String inputString, RuleValidator ruleValidator)
            throws Exception {
        List<Expression> expressions = new ArrayList<Expression>();
        FieldType fieldType = field.getFieldType();
        JSONObject searchJSON = null;
        Object value = inputString;
        try {
            // The search text is converted to the field's type first. Text that does not convert
            // contributes no expressions for this field.
            value = fieldType.valueOf(field, inputString);
        } catch (Exception e) {
            // an invalid value is not at all searchable against system fields, even if it happens to be searchable against udf fields
            return expressions;
        }

        switch (fieldType) {
            case REFERED_FIELD:
                // Referred fields are matched on the referred record's name, not its id.
                searchJSON = RuleParser.getCriteriaObject(fieldName + ".name", value,
                        12);
                expressions.add(fromJSONObject(searchJSON, ruleValidator));
                break;
            case UNKNOWN:
                if (field.isUDFFieldHolder()) {
                    Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(field);
                    for (Map.Entry<String, Field> udfFieldEntry : udfFields.entrySet()) {
                        Field udfField = udfFieldEntry.getValue();
                        // UDF holders recurse into each dynamic field with the raw input, using
                        // the path holder.udf so each field converts the text by its own type.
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

    private void executePreDBOperations(APIRequest apiRequest) throws SDPAPIException {
        //Remove object after doing db operation to avoid multiple db operations
        Iterator<Object> dbOperObjs = (ListIterator) apiRequest.getPreDBOperationsIterator();
        try {
            while (dbOperObjs.hasNext()) {
                Object o = dbOperObjs.next();
                if (o instanceof DataObject) {
                    DataAccessUtil.getInstance().update((DataObject) o);
                } else if (o instanceof UpdateQuery) {
                    DataAccessUtil.getInstance().update((UpdateQueryImpl) o);
                } else if (o instanceof DeleteQuery) {
                    DataAccessUtil.getInstance().delete((DeleteQuery) o);
                } else if (o instanceof Criteria) {
                    DataAccessUtil.getInstance().delete((Criteria) o);
                } else if (o instanceof Row) {
                    DataAccessUtil.getInstance().delete((Row) o);
                }
                // Each object is removed after it runs, so calling this again does not repeat
                // work. If a call throws, the failing object and all later ones stay in the list.
                // Objects of any other type are dropped without running.
                dbOperObjs.remove();
            }
        } catch (DataAccessException dae) {
            LOGGER.log(Level.SEVERE, dae.getMessage(), dae);
            // Every data access failure is reported as the same error code, and the cause is only
            // logged.
            throw new SDPAPIException(4004);
        }
    }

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
                ListInfo totolCountListInfo = new ListInfo();
                if (tupleProperty.getRule() != null) {
                    Rule rule = tupleProperty.getRule();
                    EntityDOHolder holder = new EntityDOHolder(entity, null, ebo);
                    isRuleMatched = rule.eval(holder);
                    totolCountListInfo.setSearchRule(rule);
                }
                //Rule is validated and found match, then find the total count

                if (isRuleMatched) {
                    //When it is refEntity, we need to set navigation info as original
                    request.navigationInfo = tupleProperty.isFromRefEntity() ? origNavInfo : null;
                    APIRequest totalCountRequest = APIRequest.getInstance(new InputData(entity, totolCountListInfo), request.navigationInfo, false, EntityOperation.GET);
                    totalCountRequest.setTransientValue("_total_count_subsitution", ebo);
                    totalCountRequest.setTransientValue("forTupleLimit", Boolean.TRUE);
                    totalCountRequest.convenienceOperationName=TOTAL_COUNT;
                    entity.getHandlerInstance().handleAPICall(totalCountRequest);
                    APIResult result = totalCountRequest.result;
                    // For properties that come from the referring field, the count is read under
                    // the field's name; otherwise it is read under the entity's plural name.
                    String pluralName = refField != null && tupleProperty.isFromRefEntity() ? refField.getName() : entity.getPluralName();
                    long count = ((JSONObject) result.er.getData()).getLong(pluralName);
                    // A count below the minimum never blocks. The property is skipped and the next
                    // one is checked.
                    if (count >= tupleProperty.getMinimumLimit()) {
                        long minLimit = tupleProperty.getMinimumLimit();
                        long maxLimit = tupleProperty.getMaximumLimit();
                        // The interface implementation is consulted only when the two limits
                        // differ; otherwise -1 forces a failure.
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
            // This restores the request fields touched while building the count requests, on every
            // exit path.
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

    @Override
    protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
        super.handleSortField(input, query);
        // The default sort field is added only when grouping is not used, and only if the query
        // does not already sort on it. This keeps the column from appearing twice.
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
     * This joins tables that the criteria or select columns use but the query does not yet join.
     * It does nothing unless dynamic joins are allowed for the entity.
     */
    private void addMissingJoins(SelectQuery selectQuery) throws Exception {
        if (APIFrameworkUtil.isDynamicTableJoinAllowed(entity)) {
            Set<String> alreadyJoinedTablesAndTableAlias = selectQuery.getTableList().stream().flatMap(table -> Stream.of(table.getTableAlias(), table.getTableAlias())).collect(Collectors.toSet());
            Map<String, Field> udfTableToFields = new HashMap<>(); // Adding all the tables which has UDF as these tables need to join using other logic
            for (Field udfHolder : EntityFields.getUDFHolderFields(entity)) {
                // putIfAbsent keeps the first UDF field seen for each table. That field's path is
                // used for the join.
                UDFValueHandler.getDynamicFields(udfHolder).values().forEach(udfField -> udfTableToFields.putIfAbsent(udfField.getTableName(), udfField));
            }
            List<String> needToJoinTables = new ArrayList<>();
            Consumer<String> addTOAddTables = (tableName) -> {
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
            // The criteria are scanned before the select columns. The consumer joins each table at
            // the moment it is reported.
            DynamicTableJoinUtil.getColumnTableAliases(selectQuery.getCriteria(), addTOAddTables, 0);// Getting columns from criteria
            DynamicTableJoinUtil.getColumnTableAliases(selectQuery.getSelectColumns(), addTOAddTables);// Getting columns from select columns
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

    public void applyEntityScope(SelectQuery query){

    }

    /**
     * The entity's handler must be a PreDefaultEntityHandler, or the cast fails.
     */
    public  RuleValidator getRuleValidatorInstance(Entity entityForRule, Field field, EntityBeanObject currentBean, String ruleContext) throws SDPAPIException {
        EntityHandler eh = (EntityHandler) entityForRule.getHandlerInstance();
        return new EntityRuleValidator(((PreDefaultEntityHandler) eh).getRefferedEntity(currentBean), currentBean, ruleContext);
    }

    /**
     * Same as the overload above but without a rule context.
     */
    public  RuleValidator getRuleValidatorInstance(Entity entityForRule, Field field, EntityBeanObject currentBean) throws SDPAPIException {
        EntityHandler eh = (EntityHandler) entityForRule.getHandlerInstance();
        return new EntityRuleValidator(((PreDefaultEntityHandler) eh).getRefferedEntity(currentBean), currentBean);
    }

    protected void handleError(APIRequest apiRequest, SDPAPIException exception) {

    }

    public Boolean isUpdateOperationNeededForAddRefEntityBefore() {
        return true;
    }

}
