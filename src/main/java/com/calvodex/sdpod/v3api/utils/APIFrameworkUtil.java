package com.calvodex.sdpod.v3api.utils;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONObject;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;

/**
 * Static helpers of the entity handlers: request paths, navigation ids, criteria merging, the
 * inactive field and history values. Paths are /api/v3/<plural>[/<id>][/<field>[/<id>]]...
 */
public class APIFrameworkUtil {

    private static final String API_ROOT = "/api/v3/";
    private static final DateTimeFormatter DISPLAY_TIME = DateTimeFormatter.ofPattern("MMM d, yyyy hh:mm a", Locale.ENGLISH).withZone(ZoneId.systemDefault());

    /** The given tables plus the partial-field tables of referenced entities whose data is not cached. */
    public static List<String> addNonCachedRefEntitiesTables(Entity entity, List<String> tables) throws SDPAPIException {
        List<String> result = new ArrayList<>(tables);
        try {
            for (Field field : EntityFields.getRefEntityFields(entity)) {
                if (!isEntityDataCached(field.getRefEntity())) {
                    for (String table : getPartialFieldTables(field.getRefEntity())) {
                        if (!result.contains(table)) {
                            result.add(table);
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw e instanceof SDPAPIException ? (SDPAPIException) e : new SDPAPIException(4004);
        }
        return result;
    }

    /** The path of the entity (with the id when withId), followed by "/operation" when one is given. */
    public static String constructPath(NavigationInfo navigationInfo, Entity entity, Long id, String firstToken, String operation, boolean withId) throws Exception {
        return basePath(navigationInfo, entity, firstToken) + (withId && id != null ? "/" + id : "") + (operation == null || operation.isEmpty() ? "" : "/" + operation);
    }

    /** History partial values: ids are written as strings. */
    public static Object convertDataType(Object value) {
        return value instanceof Long ? value.toString() : value;
    }

    public static Object encodeHTML(Object value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    public static AuthInfo getAuthInfoForCustomOperation(Entity entity, EntityOperation operation, NavigationInfo navigationInfo, String operationName, boolean isGetList) throws Exception {
        AuthInfo authInfo = new AuthInfo(entity, operation);
        authInfo.parentInfo = navigationInfo;
        authInfo.referringField = navigationInfo != null ? navigationInfo.getRefField() : null;
        authInfo.operationName = operationName;
        authInfo.isGetList = isGetList;
        return authInfo;
    }

    /** Ids of the records of the field's referenced entity that belong to the parent through the field's column. */
    public static List<Long> getChildIDsForParent(Long parentId, Entity parentEntity, Field field) throws Exception {
        Field idField = EntityFields.getIdentifierField(field.getRefEntity());
        SelectQuery query = new SelectQueryImpl(Table.getTable(idField.getTableName()));
        query.addSelectColumn(Column.getColumn(idField.getTableName(), idField.getColumnName()));
        query.setCriteria(new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), parentId, 0));
        List<Long> ids = new ArrayList<>();
        for (Object[] row : DButilities.getInstance().executeAndGetValueFromDB(query, false)) {
            ids.add(((Number) row[0]).longValue());
        }
        return ids;
    }

    /** A history time in milliseconds as {"value": "<millis>", "display_value": "<date>"}. */
    public static Object getDateTimeObject(Object value) {
        if (value == null) {
            return null;
        }
        long millis = value instanceof Date ? ((Date) value).getTime() : Long.parseLong(value.toString());
        return new JSONObject().put("value", String.valueOf(millis)).put("display_value", DISPLAY_TIME.format(Instant.ofEpochMilli(millis)));
    }

    /** The column value that marks a record inactive: true (ISDELETED). */
    public static boolean getDeletedFieldColumnValue(Field field) {
        return true;
    }

    /** The dynamic field of one of the entity's UDF holders with this name or column name. */
    public static Field getDynamicField(String name, Entity entity) throws Exception {
        for (Field holder : EntityFields.getUDFHolderFields(entity)) {
            for (Field field : UDFValueHandler.getDynamicFields(holder).values()) {
                if (field.getName().equals(name) || name.equalsIgnoreCase(field.getColumnName())) {
                    return field;
                }
            }
        }
        return null;
    }

    public static Map<String, Long> getEntityIDMap(APIRequest request) {
        try {
            return getEntityIDMap(request.navigationInfo);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A mutable map from entity name to id for every parent on the navigation chain (nearest first wins). */
    public static Map<String, Long> getEntityIDMap(NavigationInfo navigationInfo) throws Exception {
        Map<String, Long> map = new HashMap<>();
        for (NavigationInfo nav = navigationInfo; nav != null; nav = nav.getGrandParentInfo()) {
            map.putIfAbsent(nav.getParentEntity().getName(), nav.getParentId());
        }
        return map;
    }

    /** The HTTP method decides when given, else the operation name; other names (trash operations) are updates. */
    public static EntityOperation getEntityOperationForAction(String name, String method) {
        switch (method != null ? method.toUpperCase() : name) {
            case "POST": case "add": return EntityOperation.ADD;
            case "GET": case "get": case "get_list": return EntityOperation.GET;
            case "DELETE": case "delete": return EntityOperation.DELETE;
            default: return EntityOperation.UPDATE;
        }
    }

    /** History keys of the form "<name>_entity" are shown under "<name>". */
    public static String getFieldNameForHistory(String key) {
        return key.replace("_entity", "");
    }

    /** The entity's field stored in the ISDELETED column, or null. */
    public static Field getInactiveField(Entity entity) {
        return EntityFields.getFieldByColumnName(entity, "ISDELETED");
    }

    /** The value of the inactive field that marks a record inactive. */
    public static boolean getInactiveValueForField(String fieldName) {
        return true;
    }

    /** The identifier table, then the other tables of the entity's partial fields (dynamic fields are joined apart). */
    public static List<String> getPartialFieldTables(Entity entity) {
        List<String> tables = new ArrayList<>(List.of(EntityFields.getIdentifierField(entity).getTableName()));
        for (Field field : EntityFields.getPartialFields(entity)) {
            if (!field.isDynamicField() && !tables.contains(field.getTableName())) {
                tables.add(field.getTableName());
            }
        }
        return tables;
    }

    /** The collection path of the request's entity, e.g. /api/v3/categories or /api/v3/requests/4/notes. */
    public static String getPath(APIRequest request) throws Exception {
        return basePath(request.navigationInfo, request.entity, request.firstTokenInPath);
    }

    public static String getPath(NavigationInfo navigationInfo, Entity entity, Long id, String firstToken) throws Exception {
        return basePath(navigationInfo, entity, firstToken) + (id != null ? "/" + id : "");
    }

    public static String getPluralName(NavigationInfo navigationInfo, Entity entity, String firstToken) {
        if (navigationInfo != null) {
            return navigationInfo.getRefField().getName();
        }
        return firstToken != null && entity.getPaths() != null ? firstToken : entity.getPluralName();
    }

    public static String getSingularName(NavigationInfo navigationInfo, Entity entity, String firstToken) {
        return entity.getName();
    }

    /** The entity named by a history key "<name>_entity". */
    public static Entity getRefEntityInHistory(String key) {
        try {
            return Entity.getByName(getFieldNameForHistory(key));
        } catch (Exception e) {
            throw new IllegalArgumentException(key, e);
        }
    }

    /** Queries join only the tables the requested fields, criteria and columns need. */
    public static boolean isDynamicTableJoinAllowed(Entity entity) {
        return true;
    }

    public static boolean isEntityDataCached(Entity entity) throws Exception {
        return entity.isCacheable();
    }

    public static boolean isNewCriteriaImplEnabled(Entity entity) {
        return false;
    }

    /** This service has no redirected navigation. */
    public static boolean isRedirectRequired(APIRequest request) {
        return false;
    }

    public static Criteria mergeCriteria(Criteria first, Criteria second) throws Exception {
        return mergeCriteria(first, second, true);
    }

    /** Joins with AND (or OR when and is false); a null side gives the other. */
    public static Criteria mergeCriteria(Criteria first, Criteria second, boolean and) throws Exception {
        if (first == null || second == null) {
            return first == null ? second : first;
        }
        return and ? first.and(second) : first.or(second);
    }

    /** There is no redirect target here, so a redirect is an unsupported operation. */
    public static void redirectRequest(APIRequest request) throws SDPAPIException {
        throw new SDPAPIException(4007);
    }

    public static void redirectRequest(APIRequest request, EntityBeanObject bean, Long id) throws SDPAPIException {
        throw new SDPAPIException(4007);
    }

    /** Compares the text forms; null, JSON null and "" are the same empty value. */
    public static boolean valueDiffers(Object oldValue, Object newValue, Field field) {
        return !text(oldValue).equals(text(newValue));
    }

    private static String text(Object value) {
        return value == null || JSONObject.NULL.equals(value) ? "" : value.toString();
    }

    private static String basePath(NavigationInfo nav, Entity entity, String firstToken) throws Exception {
        if (nav == null) {
            return API_ROOT + getPluralName(null, entity, firstToken == null || firstToken.isEmpty() ? null : firstToken);
        }
        return basePath(nav.getGrandParentInfo(), nav.getParentEntity(), firstToken) + (nav.getParentId() != null ? "/" + nav.getParentId() : "") + "/" + nav.getRefField().getName();
    }
}
