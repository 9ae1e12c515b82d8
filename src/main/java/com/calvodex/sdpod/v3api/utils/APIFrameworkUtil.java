package com.calvodex.sdpod.v3api.utils;

import java.util.*;
import java.util.function.*;
import org.json.*;
import org.apache.commons.lang3.tuple.*;
import com.adventnet.db.persistence.metadata.*;
import com.adventnet.db.persistence.metadata.util.*;
import com.adventnet.ds.query.*;
import com.adventnet.persistence.*;
import com.calvodex.sdpod.v3api.*;
import com.calvodex.sdpod.v3api.api.validator.*;
import com.calvodex.sdpod.v3api.bean.*;
import com.calvodex.sdpod.v3api.entity.*;
import com.calvodex.sdpod.v3api.entity.metadata.*;
import com.calvodex.sdpod.v3api.etag.*;
import com.calvodex.sdpod.v3api.handler.*;
import com.calvodex.sdpod.v3api.handlerimpl.*;
import com.calvodex.sdpod.v3api.interfaces.*;
import com.calvodex.sdpod.v3api.listener.*;
import com.calvodex.sdpod.v3api.message.*;
import com.calvodex.sdpod.v3api.operation.*;
import com.calvodex.sdpod.v3api.rule.*;
import com.calvodex.sdpod.v3api.rulevalidator.*;
import com.calvodex.sdpod.v3api.workflow.*;
import com.calvodex.sdpod.v3api.handlerimpl.*;

public class APIFrameworkUtil {
    public static List<String> addNonCachedRefEntitiesTables(Entity p0, List p1) throws SDPAPIException { throw new UnsupportedOperationException(); }
    public static String constructPath(NavigationInfo p0, Entity p1, Long p2, String p3, String p4, boolean p5) throws Exception { throw new UnsupportedOperationException(); }
    public static Object convertDataType(Object p0) throws Exception { throw new UnsupportedOperationException(); }
    public static Object encodeHTML(Object p0) throws Exception { throw new UnsupportedOperationException(); }
    public static AuthInfo getAuthInfoForCustomOperation(Entity p0, EntityOperation p1, NavigationInfo p2, String p3, boolean p4) throws Exception { throw new UnsupportedOperationException(); }
    public static List<Long> getChildIDsForParent(Long p0, Entity p1, Field p2) throws Exception { throw new UnsupportedOperationException(); }
    public static Object getDateTimeObject(Object p0) throws Exception { throw new UnsupportedOperationException(); }
    public static boolean getDeletedFieldColumnValue(Field p0) throws SDPAPIException { throw new UnsupportedOperationException(); }
    public static Field getDynamicField(String p0, Entity p1) throws Exception { throw new UnsupportedOperationException(); }
    public static Map<String,Long> getEntityIDMap(APIRequest p0) { throw new UnsupportedOperationException(); }
    public static Map<String,Long> getEntityIDMap(NavigationInfo p0) throws Exception { throw new UnsupportedOperationException(); }
    public static EntityOperation getEntityOperationForAction(String p0, String p1) throws Exception { throw new UnsupportedOperationException(); }
    public static String getFieldNameForHistory(String p0) throws Exception { throw new UnsupportedOperationException(); }
    public static Field getInactiveField(Entity p0) { throw new UnsupportedOperationException(); }
    public static boolean getInactiveValueForField(String p0) { throw new UnsupportedOperationException(); }
    public static List<String> getPartialFieldTables(Entity p0) throws Exception { throw new UnsupportedOperationException(); }
    public static String getPath(APIRequest p0) throws Exception { throw new UnsupportedOperationException(); }
    public static String getPath(NavigationInfo p0, Entity p1, Long p2, String p3) throws Exception { throw new UnsupportedOperationException(); }
    public static String getPluralName(NavigationInfo p0, Entity p1, String p2) throws Exception { throw new UnsupportedOperationException(); }
    public static String getSingularName(NavigationInfo p0, Entity p1, String p2) throws Exception { throw new UnsupportedOperationException(); }
    public static Entity getRefEntityInHistory(String p0) { throw new UnsupportedOperationException(); }
    public static boolean isDynamicTableJoinAllowed(Entity p0) throws SDPAPIException { throw new UnsupportedOperationException(); }
    public static boolean isEntityDataCached(Entity p0) throws Exception { throw new UnsupportedOperationException(); }
    public static boolean isNewCriteriaImplEnabled(Entity p0) throws Exception { throw new UnsupportedOperationException(); }
    public static boolean isRedirectRequired(APIRequest p0) { throw new UnsupportedOperationException(); }
    public static Criteria mergeCriteria(Criteria p0, Criteria p1) throws Exception { throw new UnsupportedOperationException(); }
    public static Criteria mergeCriteria(Criteria p0, Criteria p1, boolean p2) throws Exception { throw new UnsupportedOperationException(); }
    public static void redirectRequest(APIRequest p0) throws Exception { throw new UnsupportedOperationException(); }
    public static void redirectRequest(APIRequest p0, EntityBeanObject p1, Long p2) throws Exception { throw new UnsupportedOperationException(); }
    public static boolean valueDiffers(Object p0, Object p1, Field p2) throws Exception { throw new UnsupportedOperationException(); }
}
