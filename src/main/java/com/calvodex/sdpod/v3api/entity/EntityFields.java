package com.calvodex.sdpod.v3api.entity;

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
import com.calvodex.sdpod.v3api.utils.*;
import com.calvodex.sdpod.v3api.workflow.*;
import com.calvodex.sdpod.v3api.handlerimpl.*;

public class EntityFields {
    public static String getAbsoluteName(Field p0) { throw new UnsupportedOperationException(); }
    public static Field getFieldByAbsoluteName(Entity p0, String p1) throws Exception { throw new UnsupportedOperationException(); }
    public static Field getFieldByColumnName(Entity p0, String p1) { throw new UnsupportedOperationException(); }
    public static Field getFieldByName(Entity p0, String p1) { throw new UnsupportedOperationException(); }
    public static Field getFieldFromGroup(Entity p0, Field p1, String p2) { throw new UnsupportedOperationException(); }
    public static Field getIdentifierField(Entity p0) { throw new UnsupportedOperationException(); }
    public static Field getRelationshipField(Entity p0, Entity p1) throws Exception { throw new UnsupportedOperationException(); }
    public static Map<String,Field> getFieldMap(Entity p0) throws Exception { throw new UnsupportedOperationException(); }
    public static List<Field> getFields(Entity p0) throws Exception { throw new UnsupportedOperationException(); }
    public static List<Field> getDefaultFieldsForListView(Entity p0) throws Exception { throw new UnsupportedOperationException(); }
    public static List<Field> getDeleteOnCascadeFields(Entity p0) throws Exception { throw new UnsupportedOperationException(); }
    public static List<Field> getDeleteOnCascadeUDFFields(Entity p0) throws Exception { throw new UnsupportedOperationException(); }
    public static List<Field> getFieldsToFillAllowedValues(Entity p0) { throw new UnsupportedOperationException(); }
    public static List<Field> getHtmlFields(Entity p0) throws Exception { throw new UnsupportedOperationException(); }
    public static List<Field> getNonEditableFields(Entity p0) { throw new UnsupportedOperationException(); }
    public static List<Field> getPartialFields(Entity p0) { throw new UnsupportedOperationException(); }
    public static List<Field> getRefEntityFields(Entity p0) throws Exception { throw new UnsupportedOperationException(); }
    public static List<Field> getUDFHolderFields(Entity p0) throws Exception { throw new UnsupportedOperationException(); }
    public static List<Field> getUniqueFields(Entity p0) throws Exception { throw new UnsupportedOperationException(); }
}
