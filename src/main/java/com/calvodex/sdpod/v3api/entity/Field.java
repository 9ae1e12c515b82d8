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

public class Field {
    public String getName() { throw new UnsupportedOperationException(); }
    public String getTableName() { throw new UnsupportedOperationException(); }
    public String getColumnName() { throw new UnsupportedOperationException(); }
    public Table getTable() throws Exception { throw new UnsupportedOperationException(); }
    public Entity getEntity() { throw new UnsupportedOperationException(); }
    public Entity getRefEntity() { throw new UnsupportedOperationException(); }
    public String getRefEntityName() throws Exception { throw new UnsupportedOperationException(); }
    public String getGroup() { throw new UnsupportedOperationException(); }
    public String getType() throws SDPAPIException { throw new UnsupportedOperationException(); }
    public FieldType getFieldType() throws Exception { throw new UnsupportedOperationException(); }
    public String getDisplayKey() throws Exception { throw new UnsupportedOperationException(); }
    public String getDisplayValue() { throw new UnsupportedOperationException(); }
    public JSONObject getMetaInfo(String p0, String p1) throws Exception { throw new UnsupportedOperationException(); }
    public String getAddRefEntity() throws Exception { throw new UnsupportedOperationException(); }
    public String getDefaultValue() throws Exception { throw new UnsupportedOperationException(); }
    public String getDfsModuleName() throws Exception { throw new UnsupportedOperationException(); }
    public String getUdfModuleName() throws Exception { throw new UnsupportedOperationException(); }
    public String getUdfTemplateTablePK() throws Exception { throw new UnsupportedOperationException(); }
    public List<TupleProperty> getTuplePropertyList() throws Exception { throw new UnsupportedOperationException(); }
    public boolean allowInactiveValue() throws Exception { throw new UnsupportedOperationException(); }
    public boolean canFillAllowedValues() throws Exception { throw new UnsupportedOperationException(); }
    public boolean hasDefaultValue() throws Exception { throw new UnsupportedOperationException(); }
    public boolean isCollection() throws SDPAPIException { throw new UnsupportedOperationException(); }
    public boolean isCollectionDiffEnabled() throws Exception { throw new UnsupportedOperationException(); }
    public boolean isDefaultFieldInListView() throws Exception { throw new UnsupportedOperationException(); }
    public boolean isDummyColumn() throws Exception { throw new UnsupportedOperationException(); }
    public boolean isDynamicField() { throw new UnsupportedOperationException(); }
    public boolean isEncrypted() throws Exception { throw new UnsupportedOperationException(); }
    public boolean isFieldForListView() throws SDPAPIException { throw new UnsupportedOperationException(); }
    public boolean isGroupHolder() { throw new UnsupportedOperationException(); }
    public boolean isHtml() throws Exception { throw new UnsupportedOperationException(); }
    public boolean isIdentifier() throws Exception { throw new UnsupportedOperationException(); }
    public boolean isInternal() { throw new UnsupportedOperationException(); }
    public boolean isSelfReferencing() throws Exception { throw new UnsupportedOperationException(); }
    public boolean isStandaloneCRUD() { throw new UnsupportedOperationException(); }
    public boolean isStringInDB() { throw new UnsupportedOperationException(); }
    public boolean isSubAPIMarkedInternal() { throw new UnsupportedOperationException(); }
    public boolean isSubAPIPublished() { throw new UnsupportedOperationException(); }
    public boolean isUDFFieldHolder() { throw new UnsupportedOperationException(); }
    public boolean saveAsAttachment() throws Exception { throw new UnsupportedOperationException(); }
}
