/*
 * Dispatches an entity API request to add, edit, delete, list, single get or a named convenience
 * operation, and gives subclasses the shared machinery around those calls. handleAPICall first
 * validates the URL, checks licenses and authorizes the operation. It then puts the request into
 * APIContext for the whole dispatch, so helpers such as getCriteria, getAllowedValues and
 * getPluralName can read it without a parameter. Filter rules become database Criteria through the
 * inner EntityCriteriaRuleConvertor: it resolves dotted field paths, adds joins to the SelectQuery
 * and hands each comparison to the subclass's getCriteriaForField, while getCriteriaAsRuleObject
 * converts in the other direction. Other helpers build field meta info, allowed-value lists, sort
 * columns, total counts and hypermedia links, and each of these consults isAuthorized, which
 * climbs parent navigation recursively.
 */
package com.calvodex.sdpod.v3api.handler;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.api.validator.APIRequestValidator;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityMetaDataHolder;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.entity.metadata.DynamicTableJoinUtil;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.operation.Operation;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.ConditionalOperator;
import com.calvodex.sdpod.v3api.rule.CriteriaRuleConvertor;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.rule.LogicalOperator;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.rule.VariableHolder;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.QueryComparator;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Concrete subclasses must supply getCriteriaForField, the trash hooks and isValidEntity. Many
 * protected methods here are hooks that return empty, false or pass-through values until a
 * subclass overrides them, for example includeChildFields, isMergedField, handleOldFormat,
 * getCriteriaForNonField and addCustomLinks.
 */
public abstract class AbstractEntityHandler implements EntityHandler {
        
    private static final Logger LOGGER = Logger.getLogger(AbstractEntityHandler.class.getName());
    
    /**
     * Entity served by this handler. Field lookups, query roots, license keys and operation lists
     * below all start from it, and the inner convertor resolves unqualified paths against it.
     */
    protected Entity entity;
    public AbstractEntityHandler(Entity entity)
    {
        this.entity = entity;
    }
    
    /**
     * URL validation, the license check and authorizeOperation run before the request is stored in
     * APIContext, so a failure there leaves nothing to clean up. Only the dispatch itself sits
     * inside the try, and its finally removes the stored request even when a handler throws.
     */
    @Override
    public void handleAPICall(APIRequest request) throws Exception {
        validateURL(request);
        checkLicenseRestrictions(request);
        ApiInterfaceUtil.getApiInterfaceImpl().authorizeOperation(request);
        APIContext.setAPIrequest(request);
        try {
            APIResult result = null;
            // For ADD and UPDATE without a convenience name, the plain add or edit call returns
            // nothing here, and the result wraps request.er instead. DELETE tests the convenience
            // name the other way round, but it routes the same way and uses the APIResult that
            // delete returns.
            if (request.operation == EntityOperation.ADD) {
                if (request.convenienceOperationName == null) {
                    add(request);
                    result = new APIResult(request.er);
                } else {
                    result = handleOperation(request);
                }
            } else if (request.operation == EntityOperation.UPDATE) {
                if (request.convenienceOperationName == null) {
                    edit(request);
                    result = new APIResult(request.er);
                } else {
                    result = handleOperation(request);
                }
            } else if (request.operation == EntityOperation.DELETE) {
                if (request.convenienceOperationName != null) {
                    result = handleOperation(request);
                } else {
                    result = delete(request);
                }
            } else if (request.operation == EntityOperation.GET) {
                // A GET with no id and no convenience name is a list call. A missing ListInfo is
                // created and stored back on inputData, so getList and any later reader see the
                // same object, as getListInfo also does. A GET with an id goes to getEntity.
                Long id = request.entityId;
                if (id == null) {
                    if (request.convenienceOperationName != null) {
                        result = handleOperation(request);
                    } else {
                        ListInfo input = request.inputData.getListInfo();
                        if (input == null) {
                            input = new ListInfo();
                            request.inputData.listInfoObj = input;
                        }
                        result = new APIResult(getList(input, request));
                    }
                } else {
                    if (request.convenienceOperationName != null) {
                        result = handleOperation(request);
                    } else {
                        result = getEntity(id, request);
                    }
                }
            }
            // When the operation matches none of the four branches, result is still null and null
            // is stored on the request.
            request.setResult(result);
        } finally {
            APIContext.removeAPIRequest();
        }
    }
    
    /**
     * Builds the entity-level meta info: singular and plural names (the plural can come from the
     * first path token), the relationship and dynamic flags, and display name and key when the
     * entity has a display key. All shown fields go under "fields". Each field object comes from
     * getFieldObject for the same path and context parameter.
     */
    protected JSONObject getMetaInfoFor (APIRequest apiRequest) throws Exception {
        
        InputData inputData = apiRequest.inputData;
        JSONObject inputJson = inputData.getInputJSON();
        String contextParam = null;
        
        // The context parameter is passed on only when the request carried input JSON; otherwise
        // field meta info is built with a null context.
        if(inputJson != null && inputData.getContextParam() != null) {
                contextParam = inputData.getContextParam();
        }
                
        NavigationInfo parentInfo = apiRequest.navigationInfo;
                
        JSONObject obj = new JSONObject();
        obj.put("entity", APIFrameworkUtil.getSingularName(parentInfo,entity, null));
        obj.put("plural_name", APIFrameworkUtil.getPluralName(parentInfo, entity,apiRequest.firstTokenInPath));
        obj.put("relationship", entity.isRelationEntity());
        obj.put("is_dynamic",entity.isDynamicEntity());
        if(entity.getDisplayKey() != null){
            obj.put("display_name", getI18isedDisplayValue());
            obj.put("display_key", entity.getDisplayKey());
        }
        
        JSONObject fieldsJson = new JSONObject();
        List<Field> fields = EntityFields.getFields(entity);
        // Grouped fields are nested under their group holder's object, inside its "fields" member.
        // The holder object is built once, without subfields, on the first member seen. For
        // example, fields a and b of group g end up as fields.g.fields.a and fields.g.fields.b,
        // and g is never listed on its own.
        for(Field f : fields) {
            if (includeFieldInMetainfo(f, inputData, apiRequest.navigationInfo)) {
                JSONObject finfo = getFieldObject(f, true, contextParam, apiRequest, apiRequest.navigationInfo, inputData.getEntityId());
                if (f.getGroup() != null) {
                    if (!fieldsJson.has(f.getGroup())) {
                        Field gholder = EntityFields.getFieldByName(entity, f.getGroup());
                        JSONObject gobj = getFieldObject(gholder, false, contextParam, apiRequest, apiRequest.navigationInfo, inputData.getEntityId());
                        fieldsJson.put(f.getGroup(), gobj);
                    }
                    // The member is put straight into the holder's "fields" object, so the group
                    // holder's meta info must already contain one.
                    fieldsJson.optJSONObject(f.getGroup()).optJSONObject("fields").put(f.getName(), finfo);
                } else {
                   // For a UDF holder this replaces the "fields" entry that getFieldObject already
                   // set. This time each dynamic field is built with subfields included and with
                   // the request's own navigation info, and each is still filtered through
                   // includeFieldInMetainfo.
                   if (f.isUDFFieldHolder()) {
                       Map<String, Field> udfFieldsMap = UDFValueHandler.getDynamicFields(f);
                       JSONObject udfFieldObject =  new JSONObject();
                       for (Field udfField : udfFieldsMap.values()) {
                           if (includeFieldInMetainfo(udfField, inputData, apiRequest.navigationInfo)) {
                               JSONObject udf = getFieldObject(udfField, true, contextParam, apiRequest, apiRequest.navigationInfo, inputData.getEntityId());
                               udfFieldObject.put(udfField.getName(), udf);
                           }
                       }
                       finfo.put("fields", udfFieldObject);
                   }
                   fieldsJson.put(f.getName(), finfo);
                }
            }
        }
        obj.put("fields", fieldsJson);
        
        return obj;
    }
    
    /**
     * Hides standalone-CRUD and internal fields. When the entity is reached through a parent, it
     * also hides the parent's reference field. At top level parentInfo is null and that last test
     * passes.
     */
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        return !(field.isStandaloneCRUD() || field.isInternal()) && (parentInfo == null || !parentInfo.getRefField().equals(field));
    }

    /**
     * Default false, so reference fields get no nested child fields in meta info unless a subclass
     * opts in per field.
     */
    protected boolean includeChildFields(Field f, Field childfield, InputData inputData) {
        return false;
    }
    
    /**
     * Starts from the field's own meta info for the computed path. For a plain reference field,
     * when includeSubFields is set, it adds each referenced-entity field that includeChildFields
     * accepts. UDF holders get their dynamic fields. Custom attributes are merged next, and the
     * display key and name go last.
     */
    protected final JSONObject getFieldObject(Field f, boolean includeSubFields, String contextParam, APIRequest apiRequest, NavigationInfo parentInfo, Long entityId) throws Exception {
        InputData inputData = apiRequest.inputData;
        String fieldPath = APIFrameworkUtil.getPath(parentInfo, entity, entityId, apiRequest.firstTokenInPath);
        JSONObject toRet = f.getMetaInfo(fieldPath, contextParam);
        
        if(!f.isUDFFieldHolder() && !f.isGroupHolder() && f.getRefEntity() != null && includeSubFields){//REF field
            JSONObject fieldsJson = new JSONObject();
            List<Field> fields = EntityFields.getFields(f.getRefEntity());
            for(Field cf : fields) {
                if (includeChildFields(f, cf, inputData)) {
                    // Child fields are built with includeSubFields false and a NavigationInfo one
                    // level deeper, so reference nesting stops after a single level.
                    fieldsJson.put(cf.getName(), getFieldObject(cf, false, contextParam, apiRequest,new NavigationInfo(entity, entityId, f, parentInfo), null ));
                }
            }
            // An empty child set is left out for reference fields. A UDF holder, by contrast,
            // always gets a "fields" entry, even when no dynamic field passes the filter.
            if (fieldsJson.length() > 0) {
                toRet.put("fields", fieldsJson);
            }
        }
        
        if(f.isUDFFieldHolder()) {
            Map<String,Field> fs = UDFValueHandler.getDynamicFields(f);
            JSONObject udfFieldObject =  new JSONObject();
            for(Field udfField : fs.values()) {
                if (includeFieldInMetainfo(udfField, inputData, apiRequest.navigationInfo)) {
                    JSONObject udf = getFieldObject(udfField, false, contextParam, apiRequest, parentInfo, null);
                    udfFieldObject.put(udfField.getName(), udf);
                }
            }
            toRet.put("fields", udfFieldObject);
        }
        addCustomAttributesToField(toRet, f, includeSubFields, apiRequest, parentInfo);

        // These puts come after the custom attributes, so they overwrite any custom attribute
        // named display_key or display_name.
        if (f.getDisplayKey() != null) {
            toRet.put("display_key", f.getDisplayKey());
            toRet.put("display_name", getI18isedDisplayValue(f));
        }
        
        return toRet;
    }
    private void addCustomAttributesToField (JSONObject json, Field f, boolean includeSubFields, APIRequest apiRequest, NavigationInfo parentInfo)
    {
        // Copies each key with org.json putOnce, which throws when the key is already present. A
        // custom attribute therefore cannot reuse a key that the field's meta info already holds.
        JSONObject customAttributes = getCustomAttributesForField(f,includeSubFields, apiRequest, parentInfo);
        if(customAttributes.length() > 0 )
        {
            Set<String> keySet = customAttributes.keySet();
            for(String key : keySet)
            {
                json.putOnce(key,customAttributes.get(key));
            }
        }
    }
    /**
     * Hook for extra per-field meta info keys; the default empty object makes
     * addCustomAttributesToField add nothing.
     */
    protected JSONObject getCustomAttributesForField(Field f, boolean includeSubFields, APIRequest apiRequest, NavigationInfo parentInfo)
    {
        return new JSONObject();
    }
    
    /**
     * Default returns the field's display value unchanged; overriding handlers can return other
     * text for display_name.
     */
    protected String getI18isedDisplayValue(Field f) {
        return f.getDisplayValue();
    }
    
    /**
     * Entity-level counterpart of the field hook above, used for the entity's display_name in
     * getMetaInfoFor.
     */
    protected String getI18isedDisplayValue() {
        return entity.getDisplayValue();
    }
    
    /**
     * Checks this entity's license through isApiAllowedForCurrentLicense, then walks up the
     * navigation chain and asks each ancestor entity's handler in turn. A denial throws error
     * 7001. Ancestors of type SETTINGS are cast to SettingsAPIHandler and all others to
     * AbstractEntityHandler, so an ancestor handler of any other class fails the cast.
     */
    protected void checkLicenseRestrictions(APIRequest request) throws SDPAPIException {
        boolean allowed = true;
        NavigationInfo navInfo = request.navigationInfo;
        allowed = isApiAllowedForCurrentLicense(request);
        if (!allowed) {
            throw new SDPAPIException(7001);
        }

        if (navInfo != null) {
            Entity parentEntity = navInfo.getParentEntity();
            while (parentEntity != null) {
                if (parentEntity.getEntityType() == Entity.EntityType.SETTINGS) {
                    SettingsAPIHandler handler = (SettingsAPIHandler) parentEntity.getHandlerInstance();
                    handler.isApiAllowedForCurrentLicense(request);
                } else {
                    AbstractEntityHandler eHandler = (AbstractEntityHandler) parentEntity.getHandlerInstance();
                    allowed = eHandler.isApiAllowedForCurrentLicense(request);
                }
                if (!allowed) {
                    throw new SDPAPIException(7001);
                }
                // The walk climbs through getGrandParentInfo and returns as soon as no higher
                // navigation level exists. For a request two levels deep, this checks the parent
                // and then the grandparent.
                navInfo = navInfo.getGrandParentInfo();
                if (navInfo == null) {
                    return;
                }
                parentEntity = navInfo.getParentEntity();
            }
        }
    }
    
    
    /**
     * The validator runs only when the request policy lists at least one validation; an empty list
     * skips it entirely.
     */
    protected void validateURL (APIRequest request) throws Exception
    {
        if(request.requestPolicy.getValidations().size() > 0)
        {
            APIRequestValidator.validate(request);
        }
    }
    
    
    /**
     * An entity with no license key is allowed. Otherwise the module named by that key must be
     * enabled. The request argument is not read here, which is why fillLinksForField can pass
     * null.
     */
    public boolean isApiAllowedForCurrentLicense(APIRequest request) {
        String licToCheck = entity.getLicenseToCheck();
        if (licToCheck != null) {
            boolean enabled = ApiInterfaceUtil.getApiInterfaceImpl().isModuleEnabled(licToCheck);
            if (!enabled) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Creates a ListInfo on first use and stores it on inputData, so repeated calls within one
     * request return the same instance.
     */
    protected ListInfo getListInfo(APIRequest request) {
        ListInfo input = request.inputData.getListInfo();
        if (input == null) {
            input = new ListInfo();
            request.inputData.listInfoObj = input;
        }
        return input;
    }
    
    /**
     * Builds the database condition for one field, value and comparator code. The convertor also
     * calls this with a previously built Criteria as the value and comparator 8 or 9, to wrap a
     * deeper path step inside the next field of the path.
     */
    protected abstract Criteria getCriteriaForField (Field f, Object value, int comparator) throws Exception;
     
    /**
     * 
     * To add addtional conditions on the criteria
     * @param c     existing criteria
     * @param f     field
     * @return newCriteria
     */
    protected Criteria getAddtionalCriteria(Criteria c, Field f) {
        return c;
    }
    /**
     * Converts a filter Rule into Criteria through EntityCriteriaRuleConvertor. Variables on the
     * right side resolve against an EntityDOHolder. That holder wraps the bean stored under
     * "_total_count_subsitution" only when the current request is the TOTAL_COUNT convenience
     * operation; otherwise it holds no bean.
     */
    public final Criteria getCriteria (Rule rule, SelectQuery sq) {
        
        APIRequest apiReq = APIContext.getAPIRequest();
        EntityBeanObject ebo = null;
        if(apiReq != null && PreDefaultEntityHandler.DefaultOperations.TOTAL_COUNT.equals(PreDefaultEntityHandler.DefaultOperations.getOperation(apiReq.convenienceOperationName)))
        {
            ebo= (EntityBeanObject) apiReq.getTransientValue("_total_count_subsitution");
        }
        return rule.getAsCriteria(new EntityCriteriaRuleConvertor(entity, sq, new EntityDOHolder(entity, null, ebo)));
    }
    
    /**
     * Reverse of getCriteria: turns Criteria back into rule JSON. A null criteria gives null. A
     * leaf becomes one condition object. A pair that isMergedField accepts becomes a single
     * condition. Anything else is converted side by side and joined with its trimmed operator.
     */
    public final JSONObject getCriteriaAsRuleObject(Criteria c, boolean withDisplayValues) throws Exception {
        if (c == null) {
            return null;
        }
        Criteria left = c.getLeftCriteria();
        Criteria right = c.getRightCriteria();
        if(left == null && right == null){
            // handleOldFormat lets a subclass rewrite a legacy leaf before its column is mapped to
            // a field. A column with no matching field is emitted under its raw column name after
            // a SEVERE log.
            c = handleOldFormat(c);
            Column col = c.getColumn();
            Field f = getFieldForColumn(col, null);
            if (f == null) {
                LOGGER.log(Level.SEVERE, "Unable to get field for this column in critera "
                        + " treating this as udf gots deleted");
                return RuleParser.getCriteriaObject(col.getColumnName(), c.getValue(), c.getComparator());
            }
            Object val = c.getValue();
            // A DerivedColumn value is a subquery over the referenced entity, such as the one
            // getSearchCriteriaForRefEntity builds. It is converted by that entity's handler and
            // given a dotted path prefix.
            if (val instanceof DerivedColumn) { 
                return getFieldName(f, (DerivedColumn)val, withDisplayValues);
            }
            return getCriteriaObject(f,val, c.getComparator(), withDisplayValues);
            
        }
        else if(isMergedField(left.getColumn(), right.getColumn())) {
            Field f = getFieldForColumn(left.getColumn(), right.getValue());
            Object val = left.getValue();
            if (val instanceof DerivedColumn) { 
                return getFieldName(f, (DerivedColumn) val, withDisplayValues);
            }
            return getCriteriaObject(f, val, c.getLeftCriteria().getComparator(), withDisplayValues);
        }
        else {
            JSONObject leftObj = left != null ? getCriteriaAsRuleObject(left, withDisplayValues) : null;
            JSONObject rightObj = right != null ? getCriteriaAsRuleObject(right, withDisplayValues) : null;
            return RuleParser.combine(leftObj, rightObj, c.getOperator().trim());
        }
    }
    
    /**
     * The field name is qualified first: a dynamic field gets its UDF holder's name as prefix,
     * then any group name is prefixed. For example, dynamic field x under holder h in no group
     * becomes "h.x". The rule object is built with that name before any display values are added.
     */
    private JSONObject getCriteriaObject(Field f, Object val, int comparator, boolean withDisplayVal) {
        String fName = f.getName();
        if(f instanceof DynamicField) {
            fName = ((DynamicField) f).getUdfHolder().getName() + "." + fName;
        }
        fName = (f.getGroup() != null ? f.getGroup()+"." : "") +fName;
        JSONObject obj = RuleParser.getCriteriaObject(fName, val, comparator);
        try {
                String dvalue = null;
                // For reference fields the raw ids are replaced by a "values" array. It holds
                // display texts from the referenced entity's PreDefaultEntityHandler when
                // withDisplayVal is set; otherwise it holds objects like {"id":"5"}. For example,
                // Long[]{5,7} without display values gives [{"id":"5"},{"id":"7"}].
                if(f.getRefEntity() != null && val != null) {
                    Long[] ids;
                    // Array elements are read through java.lang.reflect.Array, so primitive arrays
                    // such as long[] work as well as object arrays. Each element is parsed from
                    // its toString, so a non-numeric element throws. The outer catch logs that,
                    // and obj is returned without "values".
                    if(val.getClass().isArray()) {
                        int siz = Array.getLength(val);
                        ids = new Long[siz];
                        for(int i = 0; i < siz; i++) {
                            ids[i] = Long.valueOf(Array.get(val, i).toString());
                        }
                    } else {
                        ids = new Long[] {Long.valueOf(val.toString())};
                    }
                    Object[] newVal = null;
                    // Failures while getting display texts, including a referenced handler that is
                    // not a PreDefaultEntityHandler, are logged at INFO. The code then falls back
                    // to plain id objects.
                    if (withDisplayVal) {
                        try {
                            PreDefaultEntityHandler deh = (PreDefaultEntityHandler) f.getRefEntity().getHandlerInstance();
                            newVal = deh.getDisplayText(ids);
                        } catch (Exception ex) {
                            LOGGER.log(Level.INFO, "error in getting display values", ex);
                        }
                    }
                    if (newVal == null ) {
                        newVal = new Object[ids.length];
                        for (int i = 0; i < ids.length; i++) {
                            newVal[i] = (new JSONObject()).put("id", ids[i].toString());
                        }
                    }
                    obj.put("values", newVal);
                    
                } else {
                    if(val != null && val.getClass().isArray()) {
                        int siz = Array.getLength(val);
                        for(int i = 0; i < siz; i++) {
                            dvalue = (dvalue==null?"":dvalue+",")+Array.get(val, i).toString();
                        }
                    } else {
                        dvalue = val != null ? val.toString() : "";
                    }
                }
            } catch(Exception ex) {
                LOGGER.log(Level.INFO, "error in populating display values", ex);
            }
        return obj;
    }
    
    /**
     * Hook that may rewrite a legacy single-condition criteria before getCriteriaAsRuleObject maps
     * its column; the default returns it unchanged.
     */
    protected Criteria handleOldFormat (Criteria c) throws Exception {    
            return c;
    }
    
    protected boolean isMergedField(Column leftCol, Column rightCol) {
        return false;
    }
    
    /**
     * Default mapping ignores rightVal and looks the field up by the left column's name in this
     * entity's metadata.
     */
    protected Field getFieldForColumn(Column leftcol, Object rightVal) {
        return EntityFields.getFieldByColumnName(entity, leftcol.getColumnName());
    }
    
    /**
     * Lets the referenced entity's handler convert the subquery's criteria, then prefixes the
     * returned "field" with this field's group, if any, and its name. For example, inner field
     * "name" on reference field "site" with no group becomes "site.name".
     */
    private JSONObject getFieldName(Field field, DerivedColumn dc, boolean withDisplayValues) throws Exception {
        SelectQuery sq = dc.getSubQuery();
        Criteria c = sq.getCriteria();
        AbstractEntityHandler deh = (AbstractEntityHandler) field.getRefEntity().getHandlerInstance();
        JSONObject object = deh.getCriteriaAsRuleObject(c, withDisplayValues);
        String fieldName = object.getString("field");
        fieldName = (field.getGroup() != null ? field.getGroup()+"." : "") +field.getName() + "." + fieldName;
        object.put("field", fieldName);
        return object;
    } 
    
    /**
     * Trash hooks: isTrashedInstance drives the trashed-record checks in isAuthorized and the
     * move/restore link choice in getLinks.
     */
    protected abstract boolean isTrashable();
    protected abstract boolean isTrashedInstance(EntityBeanObject bean);
    protected abstract void moveToTrash (APIRequest request);
    protected abstract void restoreFromTrash (APIRequest request);
    protected abstract Criteria getCriteriaForTrashEntities(boolean trashCriteria);
    
 /** EntityCriteriaRuleConvertor
 *  This class returns the criteria based on the Entity Fields
 **/
    public class EntityCriteriaRuleConvertor implements CriteriaRuleConvertor {

        /**
         * Entity against which rule paths are resolved. The query receives any joins that the
         * referenced fields need. The holder supplies values when a rule compares a field with
         * another variable.
         */
        Entity entity;
        SelectQuery query;
        VariableHolder  holder;
        private final Logger logger = Logger.getLogger(EntityCriteriaRuleConvertor.class.getName());
        public EntityCriteriaRuleConvertor(Entity e, SelectQuery sq, VariableHolder holder) {
            this.entity = e;
            this.query = sq;
            this.holder = holder;
        }
        /**
         * Turns one rule condition into Criteria. getField returns the path's fields with the leaf
         * first and the top-level field last. The leaf is compared against the value, and each
         * later field wraps the previous criteria through getCriteriaForField. Any exception is
         * logged at INFO, and whatever criteria had been built so far is returned, possibly null.
         */
        @Override
        public Criteria getCriteria(Variable v, int comparator, Expression ex) {
            Criteria searchCriteria = null;
            try {
                List<Field> fields = getField(v);
                int originalComparator = comparator;
                boolean isRefCollectionField = false;
                boolean isNewCollectionImplSupported = false;
                if (!fields.isEmpty()) {
                    // The path ends at a reference collection, and the entity uses the new
                    // criteria implementation. If the path has two or more fields and
                    // QueryComparator.isNotOperator accepts the comparator, the leaf uses the
                    // inverse comparator. The outermost wrap later switches from 8 to 9, because
                    // originalComparator keeps the requested code.
                    Field topLevelField = fields.get(fields.size() - 1);
                    if (topLevelField != null && topLevelField.getRefEntityName() != null && topLevelField.isCollection()) {
                        isRefCollectionField = true;
                        isNewCollectionImplSupported = APIFrameworkUtil.isNewCriteriaImplEnabled(topLevelField.getEntity());
                        if (isNewCollectionImplSupported && fields.size() >= 2 && QueryComparator.isNotOperator(comparator)) {
                            comparator = QueryComparator.getInverseOperator(comparator);
                        }
                    }
                }
                Object val = null;
                for (int i = 0; i < fields.size(); i++) {
                    Field toSearch = fields.get(i);
                    // Tables of fields that are neither shown in the default list view nor
                    // collections are joined on demand. The foreign key is chosen by getSuitableFK
                    // from the tables already in the query.
                    if (!toSearch.isDefaultFieldInListView() && !toSearch.isCollection()) {
                        String tableName = toSearch.getTableName();
                        List<Table> selTableList = query.getTableList();
                        if (!selTableList.contains(Table.getTable(tableName))) {
                            ForeignKeyDefinition fkDefn = AbstractEntityHandler.getSuitableFK(selTableList, tableName);
                            QueryConstructor.addJoin(query, tableName, fkDefn, true);
                        }
                    }
                    // Only the first iteration, the leaf field, derives a value from the
                    // expression; every later field sees a non-null searchCriteria and wraps it
                    // instead.
                    if (searchCriteria == null) {
                        val = null;
                        // A null expression leaves the value null. A Variable is resolved through
                        // the holder. If that gives nothing and the leaf is not a reference field,
                        // the leaf is compared with the other variable's column, unless both name
                        // the same field. Any other expression kind returns null at once.
                        if (ex == null) {
                            val = ex;
                        } else if (ex instanceof Variable) {
                            BaseType b = holder != null ? holder.getValue((Variable) ex) : null;
                            val = b != null ? b.getValueByFieldType(toSearch, comparator) : null;

                            if (val == null && toSearch.getRefEntity() == null) {

                                Field compareField = getField((Variable) ex).get(0);
                                if (compareField != null && !toSearch.equals(compareField)) {
                                    val = Column.getColumn(compareField.getTableName(), compareField.getColumnName());
                                }
                            }
                        } else if (ex instanceof BaseType) {
                            val = ((BaseType) ex).getValueByFieldType(toSearch, comparator);
                        } else {
                            return null;
                        }
                        // Comparator 1 becomes 15 and 0 becomes 14, and the whole bounds array
                        // then goes on to the array branch. For any other code one bound is
                        // picked: 4 and 7 take arr[0], the rest take arr[1]. For example,
                        // comparator 4 on a predefined range [start, end] compares against start.
                        if ((toSearch.getFieldType() == FieldType.DATE || toSearch.getFieldType() == FieldType.DATETIME) && (ex instanceof BaseType && ((BaseType) ex).preDefined) && (val instanceof BaseType[])) {
                            // a predefined date value holds the two bounds of a range
                            Object[] arr = getArrayFromJSONArray((BaseType[]) val, toSearch, comparator);
                            comparator = comparator == 1 ? 15 : (comparator == 0 ? 14 : comparator);
                            if (comparator != 15 && comparator != 14) {
                                val = (comparator == 4 || comparator == 7) ? arr[0] : arr[1];
                            }
                        }
                        // For array values, 0 becomes 8 and 1 becomes 9. Codes 8, 9, 14 and 15
                        // pass the whole array in one call. Other codes build one criteria per
                        // element: 1000 compares each element with 0 and ANDs them, 13 and 3 AND
                        // them, and the rest OR them. For example, comparator 5 over [a, b] gives
                        // c(a) OR c(b).
                        if (val instanceof BaseType[]) {
                            Object[] arr = getArrayFromJSONArray((BaseType[]) val, toSearch, comparator);
                            comparator = comparator == 0 ? 8 : (comparator == 1 ? 9 : comparator);
                            if (comparator == 8 || comparator == 9) {
                                searchCriteria = AbstractEntityHandler.this.getCriteriaForField(toSearch, arr, comparator);
                            } else if (comparator == 14 || comparator == 15) {
                                searchCriteria = AbstractEntityHandler.this.getCriteriaForField(toSearch, arr, comparator);
                            } else {

                                Criteria toRet = null;
                                for (Object o : arr) {
                                    Criteria temp = AbstractEntityHandler.this.getCriteriaForField(toSearch, o, comparator == 1000 ? 0 : comparator);
                                    if (toRet == null) {
                                        toRet = temp;
                                    } else {
                                        if (comparator == 1000) {
                                            toRet = toRet.and(temp);
                                        } else if (comparator == 13 || comparator == 3) {
                                            toRet = toRet.and(temp);
                                        } else {
                                            toRet = toRet.or(temp);
                                        }
                                    }
                                }
                                searchCriteria = toRet;
                            }
                        } else if (val instanceof JSONObject) {
                            JSONObject ob = (JSONObject) val;
                            Object value;
                            // Date, datetime and memory fields parse the whole JSON object through
                            // their field type, so structured values like date objects keep their
                            // meaning.
                            if (FieldType.DATE.equals(toSearch.getFieldType()) || FieldType.DATETIME.equals(toSearch.getFieldType()) || FieldType.MEMORY.equals(toSearch.getFieldType())) {
                                value = toSearch.getFieldType().valueOf(toSearch, ob);
                            } else {
                                // For reference fields like lookup & owner the criteria is framed using the "id" key
                                value = ob.opt("id");
                            }
                            // Code 1000 is mapped to 0 for single values, as it is for each
                            // element in the array branch.
                            searchCriteria = AbstractEntityHandler.this.getCriteriaForField(toSearch, value, comparator == 1000 ? 0 : comparator);
                        } else {
                            searchCriteria = AbstractEntityHandler.this.getCriteriaForField(toSearch, val, comparator == 1000 ? 0 : comparator);
                        }
                    } else {
                        // Each outer path step wraps the inner criteria with comparator 8. Only
                        // the outermost step of a reference-collection path, with a comparator
                        // accepted by isNotOperator under the new implementation, uses 9.
                        int joinComparator = 8;
                        if (isNewCollectionImplSupported && i == (fields.size() - 1) && isRefCollectionField && QueryComparator.isNotOperator(originalComparator)) {
                            joinComparator = 9;
                        }
                        searchCriteria = AbstractEntityHandler.this.getCriteriaForField(toSearch, searchCriteria, joinComparator);
                    }
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Error while getting criteria from rules.", e);
            }
            return searchCriteria;
        }

        /**
         * Flattens nested BaseType arrays depth-first. JSON objects are replaced by their "id",
         * and every other value is kept as it is. For example, [1, [2, 3], {"id":4}] becomes [1,
         * 2, 3, 4].
         */
        private Object[] getArrayFromJSONArray(BaseType[] arr, Field field, int comparator) {
            List toRet = new ArrayList();
            for (int i = 0; i < arr.length; i++) {
                Object val = arr[i].getValue();
                if (val instanceof BaseType[]) {
                    toRet.addAll(Arrays.asList(getArrayFromJSONArray((BaseType[]) val, field, comparator)));
                } else if (val instanceof JSONObject) {
                    JSONObject ob = (JSONObject) val;
                    toRet.add(ob.opt("id"));
                } else {
                    toRet.add(val);
                }
            }
            return toRet.toArray();
        }

        /**
         * Splits the variable name on dots. It skips a leading "old" or "new" segment, then a
         * segment equal to this entity's name. For example, "new.ticket.site.name" on an entity
         * named ticket starts resolving at "site".
         */
        private List<Field> getField(Variable v) throws Exception {
            String vname = v.getName();
            String[] xpaths = vname.split("\\.");
            int pos = 0;
            if (xpaths[pos].equals("old") || xpaths[pos].equals("new")) {
                pos++;
            }
            if (xpaths[pos].equals(entity.getName())) {
                pos++;
            }
            List<Field> fields = new ArrayList(1);
            parseFields(xpaths, pos, null, fields);
            return fields;
        }

        /**
         * Recurses one segment at a time. Each segment is looked up among a UDF holder's dynamic
         * fields, or else in the previous field's referenced entity. A null previous field means
         * this entity, so an unknown segment resolves the next one against this entity again.
         * Fields are added after the recursion returns, which puts the leaf first. Group and UDF
         * holders are never added. For example, "site.region.name" yields [name, region, site].
         */
        private void parseFields(String[] path, int pos, Field field, List<Field> fields) throws Exception {
            if (path.length > pos) {
                String fieldName = path[pos];
                Field pathField = null;
                Entity currentEntity = Optional.ofNullable(field).map(Field::getRefEntity).orElse(entity);
                if (field != null && field.isUDFFieldHolder()) {
                    pathField = UDFValueHandler.getDynamicField(field, fieldName);
                } else {
                    pathField = EntityFields.getFieldByName(currentEntity, fieldName);
                }
                // Joins are added only when a query was supplied, the field belongs to this
                // handler's entity and it is marked for the list view; deeper referenced-entity
                // fields are joined later through getCriteriaForField.
                if (pathField != null && query != null && Objects.equals(currentEntity, entity) && pathField.isFieldForListView()) {
                    AbstractEntityHandler.this.addJoinToQuery(query, pathField);
                }
                pos++;
                parseFields(path, pos, pathField, fields);
            }
            if (field != null && !field.isGroupHolder() && !field.isUDFFieldHolder()) {
                fields.add(field);
            }
        }

        /**
         * Goes back from Criteria to an Expression by way of the rule JSON, without display
         * values, since only the structure is needed.
         */
        @Override
        public Expression getExpression(Criteria c) throws Exception {
            return RuleParser.fromJSONObject(AbstractEntityHandler.this.getCriteriaAsRuleObject(c, false));
        }
    }

    /**
     * A policy that skips authorization, skips basic validation or is an import returns true at
     * once, unless it explicitly asks for ROLE_CHECK. The checks that follow are, in order:
     * trashed-record rules, defined roles, and then, if requested, recursive authorization on the
     * parent entity.
     */
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        if (!apiRequest.requestPolicy.getValidations().contains(APIRequestValidator.ValidationType.ROLE_CHECK) && (apiRequest.requestPolicy.skipAuthorization || apiRequest.requestPolicy.skipBasicValidation || apiRequest.requestPolicy.isImport)) {
            return true;
        }
        // Denied in two cases. First, a direct UPDATE of a trashed instance whose operation name
        // is not "restore_from_trash". Second, any child operation other than GET under a trashed
        // instance.
        if ((isTrashedInstance(info.oldBean) && !info.childOperation&& info.originalEntityOperation == EntityOperation.UPDATE && !"restore_from_trash".equals(info.operationName)) || (isTrashedInstance(info.oldBean) && info.childOperation && apiRequest.operation != EntityOperation.GET)) {
            return false;
        }
        boolean authorized = false;
        // A null role list means no role restriction. Otherwise one matching role is enough, and
        // the loop stops at the first match.
        if (definedRoles != null) {
            for (int i = 0; i < definedRoles.length(); i++) {
                String role = definedRoles.getString(i);
                if (apiRequest.isUserInRole(role)) {
                    authorized = true;
                    break;
                }
            }
        } else {
            authorized = true;
        }
        if (authorized) {
            // The parent comes from explicit parentInfo, otherwise from the request's own
            // navigation for a direct call; child calls without parentInfo stop here. The parent
            // must allow the override operation if one is given. Otherwise a child ADD or DELETE
            // counts as UPDATE on the parent, so adding a child needs edit rights on its parent,
            // while GET and UPDATE carry over unchanged.
            if (info.checkParent) {
                NavigationInfo navigationInfo;
                if (info.parentInfo != null) {
                    navigationInfo = info.parentInfo;
                } else if (!info.childOperation) {
                    navigationInfo = apiRequest.navigationInfo;
                } else {
                    navigationInfo = null;
                }
                if (navigationInfo != null && navigationInfo.getParentEntity() != null) {
                    Entity parentEntity = navigationInfo.getParentEntity();
                    EntityOperation oper = info.originalEntityOperation;
                    if (info.parentOpertionToCheck != null) {
                        oper = info.parentOpertionToCheck;
                    } else if (oper == EntityOperation.ADD || oper == EntityOperation.DELETE) {
                        oper = EntityOperation.UPDATE;
                    }
                    // The parent check is a child operation with the grandparent as its
                    // parentInfo, so the recursion climbs one level per call until no navigation
                    // remains. The parent bean comes from eob's parent object, then from the
                    // navigation's bean, then from a temporary object built from the parent id.
                    AuthInfo authInfo = new AuthInfo(navigationInfo.getParentEntity(), oper, info.isFromLinks());
                    authInfo.childOperation = true;
                    authInfo.parentInfo = navigationInfo.getGrandParentInfo();
                    authInfo.referringField = info.referringField;
                    try {
                        EntityBeanObject parentBean = eob != null ? (EntityBeanObject) eob.getParentObject(parentEntity.getName()) : null;
                        if (parentBean == null && navigationInfo.getParentId() != null) {
                            parentBean = navigationInfo.getParentBean() != null ? navigationInfo.getParentBean() : EntityBeanUtil.getTempObject(parentEntity, navigationInfo.getParentId());
                        }
                        APIHandler ah = parentEntity.getHandlerInstance();
                        authInfo.oldBean = parentBean;
                        if (ah instanceof AbstractEntityHandler) {
                            authorized = ((AbstractEntityHandler) ah).isAuthorized(authInfo, null, parentBean, apiRequest);
                        }
                    } catch (Exception ex) {
                        if (ex instanceof SDPAPIException) {
                            throw ex;
                        }
                        LOGGER.log(Level.SEVERE, "Error while checking is authorized", ex);
                        return false;
                    }
                }
            }
        }
        return authorized;
    }
    
    /**
     * With a list-view personality the query comes from that personality; otherwise it is built
     * over all tables the entity uses in its list view.
     */
    @Deprecated
    protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception{
        
        String personalityName = entity.getListviewPersonalityName();
        if (personalityName != null) {
            return SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(entity, personalityName);
        }

        List listViewTables = entity.getAllTablesForListView();
        return SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(listViewTables);    
    }
    
    /**
     * No fields means a query over every list-view table. Otherwise the query is rooted at the
     * identifier field's table, and addJoinToQuery adds one join per requested field. Any failure
     * is logged and reported as error 4004.
     */
    public SelectQuery getSelectQueryWithRequiredFields(Collection <Field> fields) throws Exception{

        try {
            if(fields == null || fields.isEmpty()) {
                return DynamicTableJoinUtil.getSelectQueryWithRequiredTables(entity, entity.getAllTablesForListView());
            }
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(entity.getIdentifierField().getTableName()));
            for (Field field : fields) {
                addJoinToQuery(selectQuery, field);
            }
            return selectQuery;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "exception while get dynamic select query", e);
            throw new SDPAPIException(4004);
        }
    }
    
    /**
     * Hook for the allowed-values base query; the default uses the list-view query and ignores the
     * referring context.
     */
    protected SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, APIRequest apiRequest) throws Exception {
        return getSelectQueryWithoutSelectColumns();
    }
    
    /**
     * Compares the inactive marker column with the negation of the value APIFrameworkUtil reports
     * for that field, so it selects the rows on the other side of that flag.
     */
    public Criteria getInActiveFieldCriteria(Field deleted)throws Exception{
           return new Criteria(Column.getColumn(deleted.getTableName(), deleted.getColumnName()), !(APIFrameworkUtil.getDeletedFieldColumnValue(deleted)), 0);
    }
    
    /**
     * Starts by excluding inactive rows, unless the call is an import, the referring field allows
     * inactive values, the request asks for them, or the entity has no inactive field. Given
     * candidate beans, each one is matched by id or by unique fields, the matches are ORed, and
     * the result is ANDed with the inactive filter.
     */
    protected Criteria getCriteriaForAllowedValues (Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityData, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        Criteria allowedValuesCrit = null;
        boolean allowInactiveValue = false;
        if(referringField != null && referringField.allowInactiveValue()) {
            allowInactiveValue = true;
        }

        Field deleted = APIFrameworkUtil.getInactiveField(entity);
        if(apiRequest != null && !apiRequest.requestPolicy.isImport && !allowInactiveValue && !apiRequest.inputData.isIncludeInactiveValueEnabled() && deleted != null) { //Scenario while add or edit
           allowedValuesCrit = getInActiveFieldCriteria(deleted);
        }
        if (thisEntityData != null && thisEntityData.length() > 0) {
            Criteria crit = null;
            int len = thisEntityData.length();
            List<Field> uniqueFields = EntityFields.getUniqueFields(entity);
            boolean combinedUnique = false;
            // When the entity has no single unique field, its combined unique fields are used
            // instead, and every one of them must match (ANDed) rather than just the first
            // present.
            if ((uniqueFields == null || uniqueFields.size() == 0) && entity.getCombinedUniqueFields() != null) {
                uniqueFields = entity.getCombinedUniqueFields();
                combinedUnique = true;
            }
            List<Long> ids = new ArrayList<>();
            Field identifierField = EntityFields.getIdentifierField(entity);
            for (int i = 0; i < len; i++) {
                EntityBeanObject thisBean = (EntityBeanObject) thisEntityData.getJSONObject(i);
                Long thisEntityId = thisBean.getId();
                if (thisEntityId != null) {
                    ids.add(thisEntityId);
                } else if (uniqueFields != null) {
                    EntityBeanObject input = null;
                    if (apiRequest != null && apiRequest.inputData != null) {
                        input = apiRequest.inputData.getCurrentBeanObject();
                    }
                    Criteria beanCrit = null;
                    for (Field field : uniqueFields) {
                        // A field missing from a bean is skipped, which for single unique fields
                        // moves on to the next candidate field. Under a combined key, a missing
                        // reference field is matched from the raw request input instead.
                        if (!thisBean.has(field)) {
                            if (combinedUnique && field.getRefEntity() != null && input != null) {
                                JSONObject fieldJSON = input.optJSONObject(field.getName()); // getting JSONObject from input for avoiding any field value manipulation
                                AbstractEntityHandler refEntityHandler = (AbstractEntityHandler) field.getRefEntity().getHandlerInstance();
                                Criteria tmpCrit = refEntityHandler.getRefEntityCriteriaForAllowedValues(fieldJSON, field, referringField);
                                beanCrit = APIFrameworkUtil.mergeCriteria(beanCrit, tmpCrit);
                            }
                            continue;
                        }
                        Criteria tmpCrit = null;
                        Object obj = thisBean.opt(field);
                        if (!JSONObject.NULL.equals(obj) && field.getRefEntity() != null) { //field.getRefEntity() != null --> getting criteria with the assumption that the field is a lookUp, ownerLookUp or userIdentityField
                            AbstractEntityHandler refEntityHandler = (AbstractEntityHandler) field.getRefEntity().getHandlerInstance();
                            tmpCrit = refEntityHandler.getRefEntityCriteriaForAllowedValues((JSONObject) obj, field, referringField);
                        } else if (JSONObject.NULL.equals(obj)) {//For tables query not allowed null.For this we are fired this query
                            tmpCrit = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), null, 0);
                        } else {
                            tmpCrit = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), obj, 0, false);
                        }
                        beanCrit = APIFrameworkUtil.mergeCriteria(beanCrit, tmpCrit);
                        // With single unique fields, only the first field present in the bean is
                        // used; the break stops after it.
                        if (!combinedUnique) {
                            break;
                        }
                    }
                    crit = APIFrameworkUtil.mergeCriteria(crit, beanCrit, false); // merging OR of SBW criteria for AND of each field
                }
            }
            // Beans that carry an id are matched together by one identifier condition over all
            // collected ids, ORed with the unique-field matches.
            if (!ids.isEmpty()) {
                Criteria tmpCrit = new Criteria(Column.getColumn(identifierField.getTableName(), identifierField.getColumnName()), ids.toArray(), 8);  //Criteria for getting instance where id's present in ids
                crit = APIFrameworkUtil.mergeCriteria(crit, tmpCrit, false);
            }
            allowedValuesCrit = APIFrameworkUtil.mergeCriteria(allowedValuesCrit, crit);  // merging AND of SBW criteria for AND of each field and NonSBW
        }
        else if (allowedValuesCrit != null && deleted != null && currentValueInDB != null && currentValueInDB.size() != 0 ){
                Field identifierField = EntityFields.getIdentifierField(entity);
                Criteria currentValueCrit = new Criteria(Column.getColumn(identifierField.getTableName(), identifierField.getColumnName()), currentValueInDB.toArray(), 8);  //Criteria for getting instance where id's present in ids
                allowedValuesCrit = APIFrameworkUtil.mergeCriteria(allowedValuesCrit, currentValueCrit, false);
        }
        return allowedValuesCrit;
    }
    
    /**
     * The referenced object must carry a non-null "id"; otherwise error 4012 names the field. The
     * match compares the referring field's own column with that id.
     */
    protected Criteria getRefEntityCriteriaForAllowedValues(JSONObject input, Field refEntityField, Field dependantField) throws Exception{
        if (input == null || input == JSONObject.NULL || input.opt("id") == null || input.opt("id") == JSONObject.NULL) {
            throw new SDPAPIException(4012, refEntityField.getName());
        }
        return new Criteria(Column.getColumn(refEntityField.getTableName(), refEntityField.getColumnName()), input.opt("id"), 0);
    }

    /**
     * Wraps a single JSON object into a one-element array. org.json treats both JSONObject.NULL
     * and a Java null as equal to NULL, so either one gives no candidate data. A null stored value
     * becomes an empty list.
     */
    public Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB, APIRequest apiRequest) throws Exception {
        JSONArray thisEntityData = !JSONObject.NULL.equals(thisEntityJSON) ? (new JSONArray()).put(thisEntityJSON) : null;
        if (currentValueInDB == null) {
            return getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityData, new ArrayList<Long>(), apiRequest);
        } else {
            return getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityData, new ArrayList<Long>(Arrays.asList(currentValueInDB)), apiRequest);
        }
    }
    
    //override to send allowed values of other fields
    public void appendAllowedValues(Entity referringEntity, Field referringField, AllowedValues allowedValues, ListInfo listInfo ){
    }
    
    /**
     * At top level, the first path token names the response list when the entity declares paths
     * and a request is in context; otherwise the entity's plural name is used. Under a parent, the
     * reference field's name is used. getAllowedValues reads the list response under this name.
     */
    protected String getPluralName(NavigationInfo navigationInfo ) {
        if (navigationInfo == null) {
            if (entity.getPaths() != null && APIContext.getAPIRequest() != null) {
                String pathStr = APIContext.getAPIRequest().firstTokenInPath;
                if (pathStr != null) {
                    return pathStr;
                }
            }
            return entity.getPluralName();
        } else {
            return navigationInfo.getRefField().getName();
        }
    }
    
    /**
     * Lists this entity through getList and turns each returned object into a map of its keys. The
     * hook appendAllowedValues then adds extra entries. A missing ListInfo becomes ListInfo(1,
     * 100). Any failure is logged and reported as error 4004.
     */
    public AllowedValues getAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, Object currentValueInDB, ListInfo listInfo) throws SDPAPIException {
        
        String[] fields = getFieldsForAllowedValues();

        AllowedValues allowedValuesList = null;
        APIRequest request = APIContext.getAPIRequest();
        try {
            if (listInfo == null) {
                listInfo = new ListInfo(1, 100);
            }

            // If the required fields are specified along with the limit & offset value then ignore the default required fields.
            if (listInfo.getRequiredFields() == null || "allowed_values_for_fields".equals(request.convenienceOperationName)) {
                listInfo.setFieldsRequired(Arrays.asList(fields));
            }

            listInfo.setAllowedValuesInfo(referringEntity, referringField, referringEntityId, currentValueInDB);
            allowedValuesList = new AllowedValues(referringField.getName(), listInfo);

            ListResponse listResponse = getList(listInfo, request);
            JSONObject resp = listResponse.getResultJSON(EntityOperation.GET);
            String respName = getPluralName(request.navigationInfo);

            // When the response has no array under the plural name, the list stays empty apart
            // from whatever appendAllowedValues adds.
            if (resp.has(respName)) {
                JSONArray tempArr = resp.getJSONArray(respName);

                for (int i = 0; i < tempArr.length(); i++) {

                    HashMap<String, Object> tempMap = new HashMap<>();
                    JSONObject tempObj = tempArr.optJSONObject(i);

                    Iterator iterator = tempObj.keySet().iterator();
                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        tempMap.put(key, tempObj.opt(key));
                    }
                    allowedValuesList.add(tempMap);
                }
            }

            appendAllowedValues(referringEntity, referringField, allowedValuesList, listInfo);
            return allowedValuesList;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            throw new SDPAPIException(4004);
        }
    }
    
    /**
     * The cast to Object selects the other overload. Without it, a Long argument would bind to
     * this same overload and recurse.
     */
    @Override
    public AllowedValues getAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, Long currentValueInDB, ListInfo listInfo) throws SDPAPIException {
        return getAllowedValues(referringEntity, referringField, referringEntityId, params, (Object) currentValueInDB, listInfo);
    }

    
    /**
     * Structured search inputs take precedence over a filter rule; with neither present the result
     * is null.
     */
    protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
        Criteria toRet = null;
        List<ListInfo.SearchInput> searchInputs = input.getSearchInput();
        if (searchInputs != null) {
            toRet = getSearchCriteriaFromSearchInputs(searchInputs, input.isSearchCondDefault(), sq);
        } else if (input.getSearchRule() != null) { //Filter
            toRet = getCriteria(input.getSearchRule(), sq);
        }
        return toRet;
    }
    
    /**
     * Walks the expression tree. A conditional on the right of a logical operator is handled
     * directly, any other right operand is recursed into, and the left operand is always recursed
     * into. Each condition adds the field named by its variable's first segment, once only. For
     * example, "site.name" adds site. The condition's left operand must be a Variable.
     */
    protected void extractFieldsFromExpression(Expression expression, List<Field> fields) {

        ConditionalOperator conditionalOperator = null;
        if (expression instanceof LogicalOperator) {

            LogicalOperator logicalOperator = (LogicalOperator) expression;

            if (logicalOperator.getRightOperand() instanceof ConditionalOperator) {
                conditionalOperator = (ConditionalOperator) logicalOperator.getRightOperand();
            } else {
                extractFieldsFromExpression(logicalOperator.getRightOperand(), fields);
            }

            extractFieldsFromExpression(logicalOperator.getLeftOperand(), fields);

        } else if (expression instanceof ConditionalOperator) {
            conditionalOperator = (ConditionalOperator) expression;
        }

        if (conditionalOperator != null) {
            Variable v = (Variable) conditionalOperator.getLeftOperand();
            if(v.getName().contains("."))
            {
                Field field = entity.getFieldByName(v.getName().substring(0, v.getName().indexOf(".")));
                if(!fields.contains(field))
                {
                    fields.add(field);
                }
            } else {
                Field field = entity.getFieldByName(v.getName()); 
                if(!fields.contains(field))
                {
                    fields.add(field);
                }
            }
        }
    }
    
    /**
     * Converts the query's tables to names, because QueryConstructor.getSuitableFK takes table
     * names.
     */
    protected static ForeignKeyDefinition getSuitableFK(List<Table> selTableList, String tableName) throws DataAccessException {
            List<String> tableList = new ArrayList<String>(selTableList.size());
            selTableList.forEach(table -> {
                tableList.add(table.getTableName());
            });
            return QueryConstructor.getSuitableFK(tableList, tableName);
    }    
    
    /**
     * Each search input becomes criteria in one of four ways: through the non-field hook, through
     * the UDF handler, as a plain column match, or as a referenced-entity match. These are ANDed
     * when isSearchCondDefault is set and ORed otherwise. A null result from the hook is skipped.
     */
    protected Criteria getSearchCriteriaFromSearchInputs(List<ListInfo.SearchInput> searchInputs, boolean isSearchCondDefault, SelectQuery sq) throws Exception {
        Criteria toRet = null;
        for (ListInfo.SearchInput searchInput : searchInputs) {
            String fieldName = searchInput.getFieldName();
            Field field = EntityFields.getFieldByName(entity, fieldName);
            Entity refEntity = null; 
            if(field != null){
                refEntity = field.getRefEntity();
            }
            
            if(field == null){ //Hook Block.
                Criteria crit = getCriteriaForNonField(searchInput);
                 if(crit != null) {
                     toRet = toRet == null ? crit : (isSearchCondDefault ? toRet.and(crit) : toRet.or(crit));
                 }
                 continue;
            }
            
            if (field.isUDFFieldHolder()) {
                Criteria crit = getCriteriaForUDFField(field, searchInput, sq);
                toRet = toRet == null ? crit : (isSearchCondDefault ? toRet.and(crit) : toRet.or(crit));
            } else if (searchInput.getRefEntitySearch() == null && (field == null || refEntity == null)) {
                String fieldValue = searchInput.getFieldValue();
                Column scol = getColumn(fieldName, sq);
                fieldValue = validateAndTransformSearchString(fieldValue.toString(), field);
                Criteria sc = getCriteria(field, scol, fieldValue);
                toRet = toRet == null ? sc : (isSearchCondDefault ? toRet.and(sc) : toRet.or(sc));
            } else {//getCriteria based on RefEntity
                Criteria crit = getSearchCriteriaForRefEntity(field, refEntity, searchInput);
                toRet = toRet == null ? crit : (isSearchCondDefault ? toRet.and(crit) : toRet.or(crit));
            }
        }
        return toRet;
    }
    
    /*
        Hook to add search criteria for a search input that matches no field of the entity.
    */
    
    protected Criteria getCriteriaForNonField(ListInfo.SearchInput searchInput) throws Exception {
        return null;
    }
    
    /**
     * Each key of the nested search object is either a dynamic field name or "refField.attribute".
     * A dynamic field has its table appended and is matched with comparator 12 when stored as a
     * string, else 0. A dotted key is rebuilt as a one-attribute search on that reference dynamic
     * field. All parts are ANDed, and keys matching neither form are ignored.
     */
    protected Criteria  getCriteriaForUDFField(Field originalField,ListInfo.SearchInput searchInput,SelectQuery sq ) throws Exception{
        
        Map<String, Field> dynamicFields = UDFValueHandler.getDynamicFields(originalField);
        JSONObject refEntityJson = searchInput.getRefEntitySearch();
        Iterator iter = refEntityJson.keys();
        Criteria crit = null;
        while (iter.hasNext()) {
            String udfFieldName = (String) iter.next();
            String udfFieldValue = null;
            if (!refEntityJson.isNull(udfFieldName)) {
                udfFieldValue = refEntityJson.optString(udfFieldName);
            }
            Field udfField = dynamicFields.get(udfFieldName);
            if (udfField != null) {
                UDFValueHandler.appendTableToQuery(sq, originalField, udfField, false);
                Criteria udfCrit = null;
                if (udfFieldValue != null) {
                    udfFieldValue = validateAndTransformSearchString(udfFieldValue.toString(), udfField);
                }
                if (udfField.isStringInDB()) {
                    udfCrit = new Criteria(Column.getColumn(udfField.getTableName(), udfField.getColumnName(), udfField.getName()), udfFieldValue, 12, false);
                } else {
                    udfCrit = new Criteria(Column.getColumn(udfField.getTableName(), udfField.getColumnName(), udfField.getName()), udfFieldValue, 0, false);
                }
                crit = crit == null ? udfCrit : crit.and(udfCrit);
            } else {
                int dotIndex = udfFieldName.indexOf('.');
                if (dotIndex != -1) {

                    // For example, key "udf_ref.name" with value "x" becomes
                    // SearchInput("udf_ref", {"name":"x"}) and is searched like an ordinary
                    // reference field.
                    String refEntityName = udfFieldName.substring(0, dotIndex);
                    String refEntityAttr = udfFieldName.substring(dotIndex + 1);
                    JSONObject subRefEntityJson = new JSONObject().put(refEntityAttr, udfFieldValue);
                    searchInput = new ListInfo.SearchInput(refEntityName, subRefEntityJson);
                    Field refField = dynamicFields.get(refEntityName);

                    if (refField != null) {
                        UDFValueHandler.appendTableToQuery(sq, originalField, refField, false);
                        Criteria refCrit = getSearchCriteriaForRefEntity(refField, refField.getRefEntity(), searchInput);
                        crit = crit == null ? refCrit : crit.and(refCrit);
                    }
                }
            }
        }
        return crit;
    }

    /**
     * Each key of the nested object adds an ANDed condition. The referenced entity's identifier
     * name compares the referring column directly. Any other known attribute becomes an
     * identifier-in-subquery condition, and unknown attributes are skipped. A null or JSON-null
     * object compares the referring column with null.
     */
    protected Criteria getSearchCriteriaForRefEntity(Field originalField, Entity refEntity, ListInfo.SearchInput searchInput) throws Exception {
        JSONObject refEntityJson = searchInput.getRefEntitySearch();
        if (refEntityJson != null && refEntityJson != JSONObject.NULL) {
            Criteria crit = null;
            Iterator keys = refEntityJson.keys();
            Field refEntityIdField = EntityFields.getIdentifierField(refEntity);
            while (keys.hasNext()) {
                Criteria tmpcrit = null;

                String refEntityFieldName = (String) keys.next();
                String value = null;
                if (!refEntityJson.isNull(refEntityFieldName)) {
                    value = refEntityJson.optString(refEntityFieldName);
                }
                if (refEntityFieldName.equals(refEntityIdField.getName())) {
                    Column column = Column.getColumn(originalField.getTableName(), originalField.getColumnName());
                    tmpcrit = new Criteria(column, value, 0);
                } else {
                    Field field = EntityFields.getFieldByName(refEntity, refEntityFieldName);
                    if (field == null) {
                        continue;
                    }

                    Column col = Column.getColumn(field.getTableName(), field.getColumnName());

                    // The subquery selects referenced ids whose attribute matches. It is later
                    // wrapped in a DerivedColumn and compared with comparator 8, the same code
                    // used for id lists elsewhere here.
                    SelectQuery query = new SelectQueryImpl(Table.getTable(refEntityIdField.getTableName()));
                    query.addSelectColumn(Column.getColumn(refEntityIdField.getTableName(), refEntityIdField.getColumnName()));
                    Criteria attrCrit = null;
                    if (value != null) {
                        value = validateAndTransformSearchString(value, field);
                    }
                    if (field.isStringInDB()) {
                        attrCrit = new Criteria(col, value, 12, false);
                    } else {
                        attrCrit = new Criteria(col, value, 0);
                    }

                    query.setCriteria(attrCrit);
                    // When the attribute lives in another table, every foreign key between the two
                    // tables is joined. The join direction depends on which of the two tables is
                    // the master.
                    if (!refEntityIdField.getTableName().equals(field.getTableName())) {
                        Iterator<ForeignKeyDefinition> foreignKeys = MetaDataUtil.getForeignKeys(refEntityIdField.getTableName(), field.getTableName()).iterator();
                        while (foreignKeys.hasNext()) {
                            ForeignKeyDefinition fkd = foreignKeys.next();
                            String[] fkref = new String[fkd.getFkRefColumns().size()];
                            String[] fk = new String[fkd.getFkColumns().size()];
                            Join join = null;
                            if (refEntityIdField.getTableName().equals(fkd.getMasterTableName())) {
                                join = new Join(fkd.getMasterTableName(), fkd.getSlaveTableName(), fkd.getFkRefColumns().toArray(fkref), fkd.getFkColumns().toArray(fk), 2);
                            } else if (field.getTableName().equals(fkd.getMasterTableName())) {
                                join = new Join(fkd.getSlaveTableName(), fkd.getMasterTableName(), fkd.getFkColumns().toArray(fk), fkd.getFkRefColumns().toArray(fkref), 2);
                            }
                            if (join != null) {
                                query.addJoin(join);
                            }
                        }
                    }

                    DerivedColumn derivedCol = new DerivedColumn(refEntityIdField.getTableName(), query);
                    tmpcrit
                            = new Criteria(Column.getColumn(originalField.getTableName(), originalField.getColumnName()), derivedCol, 8);
                }
                if (crit == null) {
                    crit = tmpcrit;
                } else {
                    crit = crit.and(tmpcrit);
                }
            }
            return crit;
        } else {
            Column column = Column.getColumn(originalField.getTableName(), originalField.getColumnName());
            return new Criteria(column, null, 0);
        }
    }

    /**
     * Folds the expressions left to right, ((e1 op e2) op e3), with AND or OR chosen by
     * isAndComparsion, and converts the result through getCriteria. A null list gives null.
     */
    protected Criteria getSearchCriteriaFromSearchExpressions(List<Expression> searchExpressions, boolean isAndComparsion, SelectQuery sq) throws Exception {
        Expression expression = null;
        if (searchExpressions == null) {
            return null;
        }
        for (Expression expr : searchExpressions) {
            if (expression == null) {
                expression = expr;
            } else {
                expression = RuleParser.combine(expression, expr, isAndComparsion);
            }
        }
        Rule rule = new Rule.Builder().withExpression(expression).build();
        return getCriteria(rule, sq);
    }
    
    /**
     * The alias is the field's absolute name; for reference fields it is followed by "#" and the
     * identifier field name of the field's own entity. A field with no table gets no column.
     */
    protected Column getColumn(Field field){
        Column column = null;
        if(field.getTableName() != null){
           String absoluteName = EntityFields.getAbsoluteName(field);
           if(field.getRefEntity() != null)
           {
              absoluteName = absoluteName + "#" +field.getEntity().getIdentifierField().getName();
           }
           column = Column.getColumn(field.getTableName(), field.getColumnName(), absoluteName);
        }
        return column;
    }
    
    /**
     * Resolves "field" or "holder.member". A group holder's member is looked up in the entity's
     * field map. A UDF holder's member is a dynamic field, and its join is added to the query.
     * Other dotted names use only the first segment. An unresolved name throws error 4001.
     */
    protected Column getColumn(String apiFieldName, SelectQuery query) throws Exception{
        Map<String,Field> fieldMap = EntityFields.getFieldMap(entity);
        String[] fNames = apiFieldName.split("\\.");
        if(fieldMap.containsKey(fNames[0])) {
            Field field = fieldMap.get(fNames[0]);
            if(fNames.length > 1)
            {
                if (field.isGroupHolder()) {
                    field = fieldMap.get(fNames[1]);
                } else if (field.isUDFFieldHolder()) {
                    Field holder = field;
                    field = UDFValueHandler.getDynamicField(holder, fNames[1]);
                    addJoinToQuery(query, field);
                }
            }
            if(field != null) {
                return Column.getColumn(field.getTableName(), field.getColumnName(), field.getName());
            }
        }
        throw new SDPAPIException(4001, apiFieldName);
    }
    
    /**
     * Fields stored as strings are matched with comparator 12 and a false flag, all others with
     * comparator 0.
     */
    protected Criteria getCriteria(Field field, Column col, Object val){
        
        if(field.isStringInDB()){
            return new Criteria (col, val, 12, false);
        }
        else {
            return new Criteria(col, val, 0);
        }
    }
    
    /**
     * Allowed-value lists default to id and name, plus the inactive marker field when the entity
     * has one.
     */
    protected String[] getFieldsForAllowedValues() {
        Field deletedField = APIFrameworkUtil.getInactiveField(entity);
        if(deletedField != null) {
            return new String[]{"id", "name", deletedField.getName()};
        }
        return new String[]{"id", "name"};
    }

    /**
     * Builds the referenced entity's own identifier query and sort column, then copies its joins
     * into the main query. Every alias is prefixed with the reference field name and "_", so two
     * references to the same entity do not collide. For example, table T reached through field
     * site becomes alias site_T. Joins already present are not added again.
     */
    public SortColumn getSortColumnForRefField(Field refField, String sortFieldName, SelectQuery query,boolean isAscending) throws Exception {
        Entity refEntity = refField.getRefEntity();
        SelectQuery refEntityQuery
                = ((AbstractEntityHandler) refEntity.getHandlerInstance()).getSelectQueryWithRequiredFields(Collections.singletonList(refEntity.getIdentifierField()));
        SortColumn sortColumn = ((AbstractEntityHandler) refEntity.getHandlerInstance()).getSortColumn(sortFieldName, isAscending, refEntityQuery);

        List<Join> toBeAddedJoins = refEntityQuery.getJoins() ;

        String firstTable = refEntityQuery.getTableList().get(0).getTableName();
        // Join between the base query and the refquery
        String refAlias = refField.getName() + "_" + firstTable;
        String columnName = refEntity.getIdentifierField().getColumnName();

        Table refBaseTable = Table.getTable(firstTable, refAlias);

        Join j = new Join(Table.getTable(refField.getTableName()), refBaseTable, new String[]{refField.getColumnName()}, new String[]{columnName}, 1);
        if(!query.getJoins().contains(j)){
        query.addJoin(j);
        }
        //Adding the joins in refQuery to the main query.
        for (Join join : toBeAddedJoins) {
            String baseTable = refField.getName() + "_" + join.getBaseTableAlias();
            String referenceTable = refField.getName() + "_" + join.getReferencedTableAlias();
            j = new Join(Table.getTable(join.getBaseTableName(), baseTable),
                    Table.getTable(join.getReferencedTableName(), referenceTable),
                    join.getBaseTableColumns(), join.getReferencedTableColumns(), 1);
            if(!query.getJoins().contains(j)){
                query.addJoin(j);
            }
        }
        //Parsing the final Sort Column to the main query
        Column originalColumn = sortColumn.getColumn();
        String tableName = refField.getName() + "_"+ originalColumn.getTableAlias();
        return new SortColumn(Column.getColumn(tableName, originalColumn.getColumnName()), isAscending);
    }  
    
    /**
     * Returns null for an unknown or column-less field. A dotted name is resolved through a UDF
     * holder, whose dynamic field's table is joined, or through a group holder. A reference holder
     * with a remaining path sorts through getSortColumnForRefField; anything else sorts on the
     * holder's own column. For example, "site.name" on reference site sorts by name through the
     * referenced entity.
     */
    protected SortColumn getSortColumn(String fieldName, boolean isAscending, SelectQuery query) throws Exception {
        SortColumn sortCol = null;
        Field sortField = EntityFields.getFieldByAbsoluteName(entity, fieldName);
        if (sortField == null || sortField.getColumnName() == null) {
            return sortCol;
        }
        int dotIndex = fieldName.indexOf('.');
        Field holder = EntityFields.getFieldByName(entity, fieldName.split("\\.")[0]);

        if (dotIndex != -1) {
            fieldName = fieldName.substring(dotIndex + 1);
            if (holder.isUDFFieldHolder()) {
                Field udfHolder = holder;
                holder = UDFValueHandler.getDynamicField(udfHolder, fieldName.split("\\.")[0]);
                UDFValueHandler.appendTableToQuery(query, udfHolder, holder, false);
                addJoinToQuery(query, holder);
                if (fieldName.contains(".")) {
                    fieldName = fieldName.substring(fieldName.indexOf('.') + 1);
                } else {
                    dotIndex = -1;
                }
            } else if (holder.isGroupHolder()) {
                holder = EntityFields.getFieldFromGroup(entity, holder, fieldName.split("\\.")[0]);
                dotIndex = fieldName.indexOf('.');
                if (fieldName.contains(".")) {
                    fieldName = fieldName.substring(fieldName.indexOf('.') + 1);
                }
            }
        } else {
            holder = EntityFields.getFieldByName(entity, fieldName);
        }

        if (holder == null) {
            return null;
        }
        // Plain fields of entities with a dynamic table relation need their table joined through
        // DynamicTableJoinUtil before the sort column can be used.
        if (!holder.isDynamicField() && !entity.isDynamicEntity() && EntityMetaDataHolder.getEntityTableRelation(entity) != null) {
            DynamicTableJoinUtil.addJoinToSelectQuery(query, entity, Collections.singletonList(holder));
        }
        if (holder.getRefEntity() == null || dotIndex == -1) {
            Column col = Column.getColumn(holder.getTableName(), holder.getColumnName(), holder.getName());
            sortCol = new SortColumn(col, isAscending);
        } else {
            sortCol = getSortColumnForRefField(holder, fieldName, query, isAscending);
        }
        if (sortCol != null) {
            sortCol.setAscending(isAscending);
        }
        return sortCol;
    }
    
    /**
     * Uses a single sort field first, otherwise a sort array whose entries default to ascending
     * order. Failing both, allowed-value listings sort by the entity's default sort field or by
     * "name". A dynamic referring field supplies the order only when the entity has no default
     * sort field.
     */
    protected void handleSortField (ListInfo input, SelectQuery query) throws Exception {

        String sortField = input.getSortField();
        JSONArray  sortFields = input.getSortFields();
        List<SortColumn> sortColList = new LinkedList<SortColumn>();
        if (sortField != null ) {
            sortColList.add(getSortColumn(sortField, input.isAscending(), query));
            input.setAscending(input.isAscending());
        } else if ( sortFields != null && sortFields.length() > 0){
            for(int i=0; i < sortFields.length(); i ++){
                JSONObject sortFieldJSON =  sortFields.getJSONObject(i);
                String fieldName = sortFieldJSON.getString("field");
                String order = sortFieldJSON.optString("order");
                if(order == null || order.equals("")){
                    order = "asc";
                }
                sortColList.add(getSortColumn(fieldName, "asc".equalsIgnoreCase(order), query));
            }
        } else if (input.getAllowedValuesInfo() != null) {
            Field field = entity.getDefaultSortField() != null ? entity.getDefaultSortField() : EntityFields.getFieldByName(entity, "name");
            if (field != null && !field.isDummyColumn() && field.getColumnName() != null) {
                Field refField = input.getAllowedValuesInfo().getReferringField();
                boolean isAscending = input.isAscending();
                if (refField.isDynamicField() && entity.getDefaultSortField() == null) {
                    isAscending = ((DynamicField) refField).isAscending();
                }

                // A chosen non-internal default is written back onto ListInfo, so the response
                // reports the sort that was actually applied.
                if (!field.isInternal()) {
                    input.setSortField(field.getName());
                    input.setAscending(isAscending);
                }
                sortColList.add(getSortColumn(field.getName(), isAscending, query));
            }
        }
        query.addSortColumns(sortColList);
    }
    
    /**
     * With oneExtraRow the query fetches one row beyond the requested count; for example, 10 rows
     * become a limit of 11 from the same start index.
     */
    protected Range getRange(ListInfo input, boolean oneExtraRow) {
        int from = input.getStartIndex();
        int limit = input.getRowCount();
        if (oneExtraRow) {
            limit = limit + 1;
        }
        return new Range(from, limit);
    }

    public void scopeEntityData(APIRequest apiRequest, EntityBeanObject eob) {
    }
    
    /**
     * Counts by the entity's identifier column.
     */
    protected long getTotalCount (SelectQuery sq) throws SDPAPIException {
        Field idField = EntityFields.getIdentifierField(entity); 
        Column pkcol = Column.getColumn(idField.getTableName(), idField.getColumnName());
        return getTotalCount(sq, pkcol);
    }
    
    /**
     * Changes the passed query in place: it removes select and sort columns and the range, then
     * selects the count of pkcol. Callers must not reuse that query for the page itself. A
     * database failure is logged and reported as error 4004.
     */
    protected long getTotalCount (SelectQuery sq, Column pkcol) throws SDPAPIException {

        // remove the columns if present
        List<Column> cols = sq.getSelectColumns();
        for (Column column : cols) {
            sq.removeSelectColumn(column);
        }

        //remove the Sort Column - Have to check the use case for sort field
        List<SortColumn> sortCols = sq.getSortColumns();
        for (SortColumn sortCol : sortCols) {
            sq.removeSortColumn(sortCol);
        }

        sq.addSelectColumn(pkcol.count());

        //remove the range if present
        sq.setRange(null);
        try {
            return DButilities.getInstance().executeAndGetCountFromDB(sq, 1);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw new SDPAPIException(4004);
        }
    }
    
    /**
     * Hook that lets a subclass adjust navigation for a given entity id before _links
     * authorization; the default returns it unchanged.
     */
    public NavigationInfo modifyNavigationInfo(Long entityId, NavigationInfo info) throws Exception {	
        return info;	
    }
    
    protected JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView) throws Exception {
        return getLinks(eid, apiRequest, eob, forListView, null);
    }
    
    /**
     * With write-protect rules for the operation's HTTP method, every rule is evaluated against
     * the bean, and the method returns false only when all of them pass; evaluation stops at the
     * first failing rule. Without rules, a legacy criteria entry for this operation returns false
     * when "=" or "==" matches the bean value or "!=" does not. Otherwise the result is true, and
     * getLinks emits a link only then.
     */
    protected boolean checkWriteProtection(EntityBeanObject eob, EntityOperation operation) throws Exception {
        List<Rule> writeProtectRules = entity.getWriteProtectRules(operation.getHttpMethod());
        if (writeProtectRules != null && !writeProtectRules.isEmpty()) {
            EntityDOHolder holder = new EntityDOHolder(entity, null, eob);
            boolean valid = true;
            for (Rule rule : writeProtectRules) {
                valid = valid && rule.eval(holder);
            }
            return !valid;

        }
        JSONArray criteria = entity.getWriteProjectCriteriaAsJSONArray();
        if (eob != null && criteria != null) {
            for (int i = 0; i < criteria.length(); i++) {

                if (criteria.get(i) instanceof JSONObject) {
                    JSONObject critobj = criteria.getJSONObject(i);

                    if (critobj.has("field")) {
                        Object value = critobj.get("value");
                        String fieldName = critobj.getString("field");
                        String operator = critobj.getString("operator");
                        String operationName = critobj.optString("operation");
                        if (operation == EntityOperation.getOperationForMethod(operationName)) {
                            Field field = EntityFields.getFieldByName(entity, fieldName);

                            // Typed fields have the configured value converted through FieldTypes
                            // before comparison, and a null result is compared as JSONObject.NULL.
                            // Fields absent from the bean are not compared.
                            if (field.getType() != null) {
                                value = FieldTypes.valueOf(field, value);
                            }
                            if (value == null) {
                                value = JSONObject.NULL;
                            }
                            if (eob != null) {
                                if (eob.opt(fieldName) != null) {
                                    if (operator.equals("=") || operator.equals("==")) {
                                        if (value.equals(eob.opt(fieldName))) {
                                            return false;
                                        }
                                    } else if (operator.equals("!=")) {
                                        if (!value.equals(eob.opt(fieldName))) {
                                            return false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }
    
    /**
     * For "add" on the attachment entity, the last path segment is replaced with "_uploads"; for
     * example, "/x/5/attachments" becomes "/x/5/_uploads". Every other case defers to Operation.
     */
    private String getPathForOpertion(String prefixPath, String operation){
        if(operation.equals("add") && entity.getName().equals("attachment")){
            return prefixPath.substring(0,prefixPath.lastIndexOf("/"))+"/_uploads";
        }
        return Operation.getPathForOpertion(prefixPath, operation);
    }
    
    /**
     * Only "edit" reports the entity's non-editable field names; every other operation gets an
     * empty array.
     */
    protected JSONArray getNonEditableFields(Long eid,EntityBeanObject eob,String oper){
        if(oper.equals("edit")){
            List<Field> nonEditableFields=EntityFields.getNonEditableFields(entity);
            JSONArray fieldNames=new JSONArray();
            for(Field field:nonEditableFields){
                fieldNames.put(field.getName());
            }
            return fieldNames;
        }
        return new JSONArray();
    }
    
    protected JSONArray getNonEditableRecords(){
        return new JSONArray();
    }
    
    protected JSONArray getNonDeletableRecords(){
        return new JSONArray();
    }
    
    /**
     * The base answer comes from the field or navigation context: a sub-API marked internal is
     * never published; otherwise the referenced entity or sub-API must be published. An
     * operation's "constraints" (or, failing that, "security") then overrides it. An object form
     * sets the answer from its publish_api value. An array form takes the first publish_api
     * constraint's value.
     */
    private boolean isPublishApi(Field field,JSONObject oper){
        boolean publishApi=false;
        if(field!=null){
            if(field.isSubAPIMarkedInternal()){
                return false;
            }
            publishApi = (field.getRefEntity().isAPIPublished()) || field.isSubAPIPublished() ;
        }
        else{
            NavigationInfo navigationInfo=APIContext.getNavigationInfo();
            if(navigationInfo!=null && navigationInfo.getRefField()!=null){
                publishApi = (!navigationInfo.getRefField().isSubAPIMarkedInternal()) && (entity.isAPIPublished() || navigationInfo.getRefField().isSubAPIPublished());
            }
            else{
                publishApi=entity.isAPIPublished();
            }
        }
        if(oper.has("constraints")||oper.has("security")){
            Object obj=oper.has("constraints")?oper.get("constraints"):oper.get("security");

            if(obj instanceof JSONObject){
                JSONObject jsonObj=(JSONObject)obj;
                if(jsonObj.has("publish_api")){
                    publishApi=jsonObj.getBoolean("publish_api");
                }
            }
            else{
                JSONArray constraintArray=(JSONArray)obj;
                if(constraintArray!=null){
                    int length=constraintArray.length();
                    for(int i=0;i<length;i++){
                        JSONObject constraint=constraintArray.getJSONObject(i);
                        if("publish_api".equalsIgnoreCase(constraint.getString("constraint_name"))){
                            publishApi=constraint.getBoolean("constraint_value");
                            break;
                        }
                    }
                }
            }
        }
        return publishApi;
    }
    /**
     * Builds link objects for one instance (eid set) or for the list (eid null). An instance gets
     * a self link and hides get, get_list and add, plus move or restore depending on its trash
     * state. The list hides only get_list. Each published operation that passes the filters,
     * authorization and write protection becomes a link.
     */
    protected JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList) throws Exception {
        List<String> excludeList = null;
        NavigationInfo navigationInfo = apiRequest.navigationInfo;
        String path = APIFrameworkUtil.constructPath(navigationInfo, entity, eid, "", "", true);
        if (path != null && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        JSONArray operations = entity.getOperations();
        JSONArray links = new JSONArray();
        
        if (eid != null) {
            excludeList = new ArrayList<>(Arrays.asList("get", "get_list", "add"));
            links.put(apiRequest.er.getLinkAsObject("self", path, EntityOperation.GET.getHttpMethod()));
            if (isTrashable()) {
                if (isTrashedInstance(eob)) {
                    excludeList.add("move_to_trash");
                } else {
                    excludeList.add("restore_from_trash");
                }
            }
        } else {
            excludeList = Arrays.asList("get_list");
        }
        for (int i = 0; i < operations.length(); i++) {
            JSONObject oper = operations.getJSONObject(i);
            if(isPublishApi(null,oper)){
                String name = oper.getString("name").toLowerCase();
                String method = oper.has("method") ? oper.getString("method") : null;
                boolean without_id = oper.has("without_id") && oper.getBoolean("without_id");
                // add and get_list are treated as operations without an id, so they appear only in
                // list-level links.
                if("add".equals(name) || "get_list".equals(name)) {
                  without_id=true;
                }
                JSONArray roles = oper.optJSONArray("roles");
                EntityOperation operation = APIFrameworkUtil.getEntityOperationForAction(name, method);
                AuthInfo authInfo = new AuthInfo(entity, operation, true);
                authInfo.operationName = name;
                authInfo.parentInfo = navigationInfo;
                authInfo.oldBean = eob;
                // The request's operation and current bean are overwritten for each operation
                // checked. They stay at the last values afterwards; handleOperation restores the
                // operation in its finally block.
                apiRequest.operation = operation;
                apiRequest.inputData.setCurrentBeanObject(eob);
                // An operation needs an id exactly when eid is present. For example, with eid 5,
                // "edit" (without_id false) passes, while with eid null only without_id operations
                // pass. The include list, when given, must also name the operation.
                if (!excludeList.contains(name) && (includeList == null || includeList.contains(name))  && (without_id == false || eid == null) && (eid != null || without_id == true) && !excludeLink(oper)) {
                    try {// permission check for operation add, edit and delete 
                        // authorizeOperation may throw. Error 4002 is logged at FINER only and the
                        // link is dropped, while other failures are logged at SEVERE. Either way
                        // the loop continues with the next operation.
                        if (isAuthorized(authInfo, roles, eob, apiRequest) && checkWriteProtection(eob, operation)) {
                            ApiInterfaceUtil.getApiInterfaceImpl().authorizeOperation(apiRequest);
                            JSONObject linkObj = apiRequest.er.getLinkAsObject(name, getPathForOpertion(path, name), operation.getHttpMethod());

                            if("add".equals(name)){
                                linkObj.put("non_editable_fields", getNonEditableFields(eid,eob,name));
                            }
                            if("edit".equals(name)){
                                if(forListView){
                                    linkObj.put("non_editable_records", getNonEditableRecords());
                                }
                                else {
                                    linkObj.put("non_editable_fields", getNonEditableFields(eid,eob,name));
                                }
                            }
                            if("delete".equals(name) && forListView){
                                linkObj.put("non_deletable_records", getNonDeletableRecords());
                            }

                            links.put(linkObj);
                        }
                    } catch (SDPAPIException ex) {
                        if (ex.getErrorCode() == 4002) {
                            LOGGER.log(Level.FINER, "ignoring authorisation exception for links");
                        } else {
                            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
                        }
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, e.getMessage(), e);
                    }
                }
            }
        }
        // Sub-entity links are built only for a single instance. With an include list, a field
        // must be named in it, and attachment reference fields are skipped whenever "uploads" is
        // listed. A UDF holder's dynamic fields are also checked.
        if (eid != null && !forListView) {//links for sub entity
            List<Field> fields = EntityFields.getFields(entity);
            Iterator<Field> fieldsIterator = fields.iterator();
            while (fieldsIterator.hasNext()) {
                Field field = fieldsIterator.next();
                if (includeList != null && (!includeList.contains(field.getName()) || (field.getRefEntity() != null && field.getRefEntity().getName().equals("attachment") && includeList.contains("uploads")))) {
                    continue;
                }
                if(field.isUDFFieldHolder()) {
                    Map<String,Field> udfFieldMap = UDFValueHandler.getDynamicFields(field);
                    for(Field udfField: udfFieldMap.values()) {
                        fillLinksForField(udfField, links, apiRequest, path, eid, eob);
                    }
                }
                fillLinksForField(field, links, apiRequest, path, eid, eob);
            }
        }
        addCustomLinks(eid, apiRequest, eob, forListView, includeList, links, path);
        return links;
    }
    /**
     * Only reference fields with standalone CRUD qualify, and the referenced handler must be an
     * AbstractEntityHandler with a valid license. Of its published operations, only get_list and
     * add are offered, each authorized against a navigation that carries this bean as parent.
     */
    private void fillLinksForField(Field field, JSONArray links, APIRequest apiRequest, String path, Long eid, EntityBeanObject eob) {
        if (field.getRefEntity() != null && field.isStandaloneCRUD()) {
            try {
                APIHandler eh = field.getRefEntity().getHandlerInstance();
                if(!(eh instanceof AbstractEntityHandler)) {
                    return;
                }
                if (((AbstractEntityHandler) eh).isApiAllowedForCurrentLicense(null)) {
                    JSONArray operations = field.getRefEntity().getOperations();
                    for (int i = 0; i < operations.length(); i++) {
                        JSONObject oper = operations.getJSONObject(i);
                        String name = oper.getString("name").toLowerCase();
                        if(isPublishApi(field,oper)){
                            if(name.equals("get_list") || name.equals("add")) {
                                String method = oper.has("method") ? oper.getString("method") : null;
                                JSONArray roles = oper.optJSONArray("roles");
                                EntityOperation operation = APIFrameworkUtil.getEntityOperationForAction(name, method);
                                AuthInfo authInfo = new AuthInfo(field.getRefEntity(), operation, true);
                                authInfo.operationName = name;
                                authInfo.referringField = field;
                                authInfo.isGetList = name.equals("get_list");
                                authInfo.parentInfo = new NavigationInfo(entity, eid, field, apiRequest.navigationInfo);
                                authInfo.parentInfo.setParentBean(eob);
                                apiRequest.operation = operation; // Need to set operation here 
                                if (((AbstractEntityHandler) eh).isAuthorized(authInfo, roles, null, apiRequest)) { 
                                    // Attachment add is linked as "uploads" under path/_uploads. A
                                    // dynamic field's path includes its holder, for example
                                    // "/x/5/h/f"; other fields use path/fieldName.
                                    boolean isAttachmentField = (FieldType.ATTACHMENT.equals(field.getFieldType()) || "attachment".equals(field.getRefEntityName())) && "add".equals(name); //Here attachment field is considered and it's operation add is added for links
                                    String operationName = isAttachmentField ? "uploads" : field.getName();
                                    String urlToken = operationName;
                                    String seperator = "/";
                                    if(!isAttachmentField && field.isDynamicField()){ // for the dynamic field getting the path with holder field  name 
                                        Field holder = ((DynamicField)field).getUdfHolder();
                                        urlToken = holder.getName()+seperator+urlToken;
                                    }
                                    seperator = seperator+(isAttachmentField ? "_" : "");
                                    String spath = path + seperator + urlToken;
                                    links.put(apiRequest.er.getLinkAsObject(operationName, getPathForOpertion(spath, name), operation.getHttpMethod()));
                                }
                            }
                        }
                    }
                } else {
                    LOGGER.log(Level.FINER, "License not valid for an entity skipping the operation in links");
                }
            } catch (SDPAPIException ex) {
                if (ex.getErrorCode() == 4002) {
                    LOGGER.log(Level.FINER, "ignoring authorisation exception for links");
                } else {
                    LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
        }
    }
    protected boolean excludeLink(JSONObject oper) {
        return false;
    }
    protected void addCustomLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList, JSONArray links, String path) {
    }
    /**
     * Supports only "_links"; any other convenience name throws error 4007. Each id gets a
     * temporary bean, adjusted navigation and a custom-operation authorization check before
     * getLinks runs. A single id returns {id, links}, while a null id returns the list-level link
     * objects as the data array.
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        if (apiRequest.convenienceOperationName.equals("_links")) {
            Long[] ids = null;
            if (apiRequest.isBulkOperation()) {
                ids = apiRequest.inputData.getEntityIDs();
            } else {
                ids = new Long[] {
                    apiRequest.inputData.getEntityId()
                };
            }
            EntityMessages messages = null;
            boolean isBulk = ids.length > 1;
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("_links", isBulk);
            if(isBulk){
                er.setData(new JSONObject[0]);
            }
            JSONObject params = apiRequest.inputData.getInputJSON();
            NavigationInfo originalNavInfo = apiRequest.navigationInfo;
            List<String> includeList = null;
            // When "operations_required" is given, its entries become the include list; every
            // operation and field-link name must appear in it.
            if (params != null && !params.isNull("operations_required")) {
                JSONArray opsRequired = params.optJSONArray("operations_required");
                includeList = new ArrayList<>();
                int len = opsRequired.length();
                for (int i = 0; i < len; i++) {
                    includeList.add(String.valueOf(opsRequired.get(i)));
                }
            }
            for (Long entityID : ids) {
                JSONObject data = new JSONObject();
                EntityOperation originalOperation = apiRequest.operation;
                try {
                    EntityBeanObject ebo = null;
                    messages = new EntityMessages();
                    if (entityID != null) {
                        ebo = EntityBeanUtil.getTempObject(apiRequest.entity, entityID);
                        ebo.setFillHtmlFields(false);
                        messages.setEntityID(entityID);
                        data.put("id", String.valueOf(entityID));
                    }
                    apiRequest.navigationInfo = modifyNavigationInfo(entityID, originalNavInfo);
                    AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
                    if (!isAuthorized(authInfo, null, ebo, apiRequest)) {
                        throw new SDPAPIException(4002);
                    }
                    JSONArray links = null;
                    if (entityID != null) {
                        links = getLinks(entityID, apiRequest, ebo, false, includeList);
                    } else {
                        links = getLinks(null, apiRequest, null, true, includeList);
                    }
                    if(links != null && entityID != null) {//for a single entity operation
                        data.put("links", links);
                        er.setData(data);
                    }else if( links != null ) {// for bulk or listview operation
                        int len = links.length();
                        JSONObject[] objArr = new JSONObject[len];
                        for ( int i = 0; i<len; i++ ){
                            objArr[i] = links.getJSONObject(i);
                        }                        
                        er.setData(objArr);
                    }
                } catch (Exception apiex) {
                    messages.addFailure(apiex);
                    JSONArray emptyLinksArray = new JSONArray();
                    data.put("links",emptyLinksArray);
                    er.setData(data);
                    LOGGER.log(Level.SEVERE, apiex.getMessage(), apiex);
                } finally {
                    er.addMessages(messages);
                    apiRequest.operation = originalOperation;
                }
            }
            return new APIResult(er);
        } else {
            throw new SDPAPIException(4007);
        }
    }
    public abstract boolean isValidEntity(Long[] ids) throws Exception;        
    /**
     * Fields typed long, sequence_number or int need a numeric value of at most 19 characters, or
     * error 4001 names the field. Non-numeric text has "*" and "?" escaped with a backslash, so
     * "ab*c" becomes "ab\*c". Numeric text is returned unchanged.
     */
    protected String validateAndTransformSearchString (String value, Field field) throws SDPAPIException {
        boolean isNumeric = NumberUtils.isNumber(value);
        if ((field.getType() != null && (field.getType().equals("long") || field.getType().equals("sequence_number") || field.getType().equals("int"))) && (value.length() > 19 || !isNumeric)) {
            throw new SDPAPIException(4001, field.getName());
        }
        if (!isNumeric) {
            if (value.contains("*")) {
                value = value.replaceAll("\\*", "\\\\*");
            }
            if (value.contains("?")) {
                value = value.replaceAll("\\?", "\\\\?");
            }
            
        }
        return value;
    }
    /**
     * Default when a subclass tracks no sequence; it always returns 0.
     */
    public long getMaxSequenceValueInDB(Field field) {
        return 0;
    }
    /**
     * Ignores a null field or a field of another entity. UDF holders and dynamic fields are joined
     * by UDFValueHandler. Entities that allow dynamic table joins use DynamicTableJoinUtil.
     * Otherwise a missing, non-dummy table is joined through a suitable foreign key, and nothing
     * is joined when no key is found.
     */
    public void addJoinToQuery(SelectQuery selectQuery, Field field) throws Exception {
        if (field == null || !Objects.equals(entity, field.getEntity())) {
            return;
        }
        if (field.isUDFFieldHolder() || field.isDynamicField()) {
            UDFValueHandler.addJoinToQuery(selectQuery, field);
            return;
        }

        if (APIFrameworkUtil.isDynamicTableJoinAllowed(entity)) {
            DynamicTableJoinUtil.addJoinToSelectQuery(selectQuery,entity,Collections.singletonList(field));
        } else {
            List<Table> selTableList = selectQuery.getTableList();
            if (selTableList != null && !field.isDummyColumn() && !selTableList.contains(Table.getTable(field.getTableName()))) {
                ForeignKeyDefinition fkDefn = getSuitableFK(selTableList, field.getTableName());
                if (fkDefn != null ) {
                    QueryConstructor.addJoin(selectQuery, field.getTableName(), fkDefn, true);
                }
            }
        }
    }
    /**
     * Hook for checking a parent-child link; the default accepts every relationship without
     * checks.
     */
    public void validateRelationship(Entity parentEntity, Long parentEntityId, Field refField, Long[] childEntityIds, NavigationInfo navigationInfo) throws Exception {
    }
    /**
     * Hook for writing extra column values into a row being stored for a field; the default leaves
     * the row unchanged.
     */
    public void setAdditionalValuesInRow(Row row, Field field) {
    }

    /**
     * Hook called when a reference value changes from oldValue to newValue; the default leaves the
     * data object untouched.
     */
    public void modifyReferEntityData(Field field, Object oldValue, Object newValue, DataObject dataObject) throws  Exception {
    } 
}
