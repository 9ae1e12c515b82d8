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

public class Entity {
    public static Entity getByName(String p0) throws Exception { throw new UnsupportedOperationException(); }
    public String getName() { throw new UnsupportedOperationException(); }
    public String getPluralName() { throw new UnsupportedOperationException(); }
    public Object getPaths() { throw new UnsupportedOperationException(); }
    public Entity.EntityType getEntityType() throws SDPAPIException { throw new UnsupportedOperationException(); }
    public EntityHandler getHandlerInstance() throws SDPAPIException { throw new UnsupportedOperationException(); }
    public EntityBeanObject getNewBeanObject() throws Exception { throw new UnsupportedOperationException(); }
    public EntityTransformer getTransformer() throws Exception { throw new UnsupportedOperationException(); }
    public Integer getErrorCode(String p0) throws Exception { throw new UnsupportedOperationException(); }
    public Field getIdentifierField() { throw new UnsupportedOperationException(); }
    public Field getFieldByName(String p0) { throw new UnsupportedOperationException(); }
    public Field getDefaultSortField() throws Exception { throw new UnsupportedOperationException(); }
    public List<Field> getCombinedUniqueFields() throws Exception { throw new UnsupportedOperationException(); }
    public List<Field> getGlobalSearchFields() throws Exception { throw new UnsupportedOperationException(); }
    public List<TupleProperty> getTuplePropertyList() throws Exception { throw new UnsupportedOperationException(); }
    public List<String> getAllTablesForListView() throws Exception { throw new UnsupportedOperationException(); }
    public List<String> getAllTablesForGetOperation() throws Exception { throw new UnsupportedOperationException(); }
    public String getListviewPersonalityName() throws Exception { throw new UnsupportedOperationException(); }
    public String getPersonalityName() throws Exception { throw new UnsupportedOperationException(); }
    public String getDisplayKey() throws Exception { throw new UnsupportedOperationException(); }
    public String getDisplayValue() { throw new UnsupportedOperationException(); }
    public String getLicenseToCheck() { throw new UnsupportedOperationException(); }
    public String getAttachmentModuleName() { throw new UnsupportedOperationException(); }
    public String getSysLogModule() { throw new UnsupportedOperationException(); }
    public JSONArray getOperations() throws Exception { throw new UnsupportedOperationException(); }
    public List<Rule> getWriteProtectRules(String p0) throws Exception { throw new UnsupportedOperationException(); }
    public JSONArray getWriteProjectCriteriaAsJSONArray() throws Exception { throw new UnsupportedOperationException(); }
    public Criteria getWriteProtectCriteria() throws Exception { throw new UnsupportedOperationException(); }
    public String getHistoryTable() { throw new UnsupportedOperationException(); }
    public String getHistoryDiffTable() throws Exception { throw new UnsupportedOperationException(); }
    public String getHistoryFKCol() throws Exception { throw new UnsupportedOperationException(); }
    public String getHistoryField() throws Exception { throw new UnsupportedOperationException(); }
    public String getHistoryDiffField() throws Exception { throw new UnsupportedOperationException(); }
    public boolean isHistoryNeeded() throws Exception { throw new UnsupportedOperationException(); }
    public boolean isSubEntityHistoryNeeded() throws Exception { throw new UnsupportedOperationException(); }
    public boolean isFieldNameInHistoryDiff() { throw new UnsupportedOperationException(); }
    public boolean isAPIPublished() { throw new UnsupportedOperationException(); }
    public boolean isCacheable() throws Exception { throw new UnsupportedOperationException(); }
    public boolean isDynamicEntity() throws Exception { throw new UnsupportedOperationException(); }
    public boolean isRelationEntity() throws Exception { throw new UnsupportedOperationException(); }
    public boolean etagEnabled() throws Exception { throw new UnsupportedOperationException(); }
    public static enum EntityType {
        SETTINGS;
    }
}
