package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.JSONDOConverter;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.RuleParserException;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.ExperimentalFeature;
import com.calvodex.sdpod.v3api.utils.QueryComparator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PreDefaultEntityHandler extends AbstractEntityHandler {
  protected static final Logger LOGGER = Logger.getLogger(PreDefaultEntityHandler.class.getName());

  /**
   * Soft-deletes all ids with a single update that sets the entity's inactive field, then appends
   * a MARKED_AS_DELETED event to each request for this entity. Without an inactive field nothing
   * is updated and no events are raised. Update or bean failures surface as SDPAPIException 4004.
   */
  protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> reqList) throws SDPAPIException {
    Field isDeletedField = APIFrameworkUtil.getInactiveField(entity);

    Field idField = EntityFields.getIdentifierField(entity);
    if(isDeletedField != null) {
      UpdateQueryImpl uql = new UpdateQueryImpl(idField.getTableName());

      Criteria cri = new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), ids, 8);


      uql.setCriteria(cri);

      uql.setUpdateColumn(isDeletedField.getColumnName(), APIFrameworkUtil.getDeletedFieldColumnValue(isDeletedField));

      try {
        DataAccessUtil.getInstance().update(uql);
      } catch (Exception ex) {
        LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        throw new SDPAPIException(4004);
      }

      // A single diff map is shared by every event. It records the change from the negated
      // inactive value to the inactive value.
      Map<String, FieldDiff> diffMap = new HashMap(1);
      diffMap.put(isDeletedField.getName(), new FieldDiff(isDeletedField.getName(), !APIFrameworkUtil.getInactiveValueForField(isDeletedField.getName()), APIFrameworkUtil.getInactiveValueForField(isDeletedField.getName())));
      EventType type = EventType.MARKED_AS_DELETED;

      if (reqList.size() > 0) {
        for (APIRequest req : reqList) {
          if (req.entity.getName().equals(entity.getName())) {
            EntityBeanObject oldBean = null;
            EntityBeanObject newBean = null;
            try {
              Long id = req.entityId;

              // Requests without a path id fall back to the entity id carried in the input data.
              if (id == null) {
                id = req.inputData.getCurrentEntityID();
              }

              // The before and after beans differ only in the deleted flag; the old bean holds the
              // negated inactive value.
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

  private EntityBeanObject internalConvertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
    // The request is flagged internal only for the span of this one conversion.
    apiRequest.isInternalReq = true;
    EntityBeanObject entityBeanObject = convertToJSON(apiRequest, dobj);
    apiRequest.isInternalReq = false;
    return entityBeanObject;
  }

  protected Criteria removeDummyCriteira(Criteria cri) {
    return cri;
  }

  protected Object getCriteriaForFilter(JSONObject filterBy, String module) throws SDPAPIException {
    return null;
  }

  /**
   * Combines the parent-relationship criteria (when navigated from a parent) with the filter
   * criteria using AND. Either part may be absent, and null is returned when both are.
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


      // The default implementation returns null. Subclasses may return a Criteria or a rule as a
      // JSON object or array. Both null and JSONObject.NULL skip filtering.
      Object critObj = getCriteriaForFilter(filterBy, entity.getName());
      // The filter name is recorded even when the filter yields no criteria.
      input.setFilterName(filterBy.optString("name"));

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
   * Returns null without a parent id. With no explicit referring field, the relationship field to
   * the parent is matched against the parent id. With a standalone-CRUD referring field, its
   * mapping table is joined in if the query lacks it, and the referring column is matched. Any
   * other referring field yields null. All failures are wrapped as SDPAPIException 4004.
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
            
            // A parent handler of this class may override getReferringColumnName; any other
            // handler falls back to the metadata lookup.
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
      // The entity's table list is copied rather than handed to QueryConstructor directly.
      List<String> allTables1 = new ArrayList<>();
      allTables1.addAll(allTables);
      // Every table is left-joined, so a missing row in a secondary table does not drop the main
      // row.
      boolean[] isLeftJoins = new boolean[allTables1.size()];
      Arrays.fill( isLeftJoins, true );
      query = QueryConstructor.get(allTables1, isLeftJoins, crit);
    }
    // UDF holder tables are appended in both branches.
    List<Field> fields = EntityFields.getUDFHolderFields(entity);
      for(Field udfField : fields) {
        UDFValueHandler.appendTableToQuery(query, udfField, true);
      }
    return query;
  }

  public DataObject getEntityDO(Long id) throws Exception {
    SelectQuery query = getSelectQueryForEntityGet(id);
    DataObject dobj = DataAccessUtil.getInstance().get(query);
    
    // Collection fields are loaded by separate queries only when no personality is defined.
    if (entity.getPersonalityName() == null) {
      fillDOForCollectionFields(dobj, id);
    }

    return dobj;
  }

  /**
   * Each non-standalone collection field that has its own table is fetched by its own query and
   * merged into parentDO. UDF collections are filled last.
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
   * Selects every column of the collection rows whose referring column equals id, narrowed by the
   * scoping criteria when present.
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
   * Only dynamic fields with a meta id column are scoped, to rows whose meta id equals the field's
   * id. All other fields return null.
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

  public Criteria getCriteriaForCollectionField(Field field, Long id) {
    return getScopingCriteriaForField(field);
  }

  @Override
  protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
    // Fields flagged as dummy columns are rejected before any column is resolved.
    if (field.isDummyColumn()) {
      throw new IllegalArgumentException(field + " is a dummy column");
    }

    Column c = Column.getColumn(field.getTableName(), field.getColumnName());

    Entity refEntity = field.getRefEntity();
    // A nested Criteria on a single-valued reference is run against the referenced entity's own
    // query. The field's column is then compared with the identifiers that query returns.
    if (val instanceof Criteria && refEntity != null && !field.isCollection()) {
      Field idField = EntityFields.getIdentifierField(refEntity);
      SelectQuery sq = getSubQueryForRefEntity(refEntity);
      sq.addSelectColumn(Column.getColumn(idField.getTableName(), idField.getColumnName()));

      sq.setCriteria((Criteria) val);

      // The cast requires the referenced entity's handler to extend this class. Any other handler
      // type throws ClassCastException.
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
      
      // A null value under the newer implementation needs no reference-entity subquery: the
      // identifier is compared against every owner that has any row in the collection table within
      // the field's scope.
      if(val == null && isNewCollectionImpl) {
        Criteria criteria = getCriteriaForCollectionField(field, null);
        
        SelectQuery sq = new SelectQueryImpl(field.getTable());
        sq.addSelectColumn(Column.getColumn(field.getTableName(), refColumn));
        sq.setCriteria(criteria);

        DerivedColumn dc = new DerivedColumn(idField.getColumnName(), sq);

        // Empty operations use comparator 9 and every other comparator uses 8 against that set of
        // owner ids.
        if(QueryComparator.isEmptyOperation(comparator)) {
          return new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), dc, 9);
        }
        else {
          return new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), dc, 8);
        }
      }
      int originalComparator = comparator;
      
      // With the newer collection criteria, a "not" comparator is inverted here so the inner
      // subqueries select the rows that do match. originalComparator keeps the requested operator
      // so the outer comparison can be switched to match.
      if(isNewCollectionImpl && QueryComparator.isNotOperator(comparator)) {
        comparator = QueryComparator.getInverseOperator(comparator);
      }
      

      // Innermost subquery yields the ids of referenced rows that satisfy val. The range is
      // cleared so no id is cut from the set.
      SelectQuery subQuery = getSubQueryForRefEntity(refEntity);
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
      

      // Middle subquery turns the matching referenced ids back into owner ids through the
      // referring column of the collection table. For scoped dynamic fields, the scoping criteria
      // keep out rows of other fields sharing the table.
      SelectQuery sq = new SelectQueryImpl(field.getTable());
      sq.addSelectColumn(Column.getColumn(field.getTableName(), refColumn));
      crit = crit.and(getCriteriaForCollectionField(field, null));
      sq.setRange(null);

      // A null value also admits collection rows whose column is null, ORed with the
      // derived-column match.
      if (val == null) {
        Criteria crit2 = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), null, 0);
        sq.setCriteria(crit.or(crit2));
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
    // Default path: a direct comparison on the field's own column, passed through
    // getAddtionalCriteria for any extra criteria the handler adds.
    return getAddtionalCriteria(new Criteria(c, val, comparator, false), field);
  }

  /**
   * The metadata lookup comes first. Dynamic fields without a metadata match fall back to the
   * template table key of the field, or else of its UDF holder. Non-reference fields return null.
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

    // Sort columns and the range are dropped because the subquery is only used as a set of ids.
    List<SortColumn> scols = subQuery.getSortColumns();

    for (SortColumn sc : scols) {
      subQuery.removeSortColumn(sc);
    }
    subQuery.setRange(null);

    refEntityHandler.addMissingJoins(subQuery);

    return subQuery;
  }

  protected List<String> getFinalTablesForListView(List alreadyAddedTables) throws SDPAPIException {
    return APIFrameworkUtil.addNonCachedRefEntitiesTables(entity, alreadyAddedTables);
  }
}
