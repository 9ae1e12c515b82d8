package com.calvodex.sdpod.v3api;

import java.util.*;
import java.util.function.*;
import org.json.*;
import org.apache.commons.lang3.tuple.*;
import com.adventnet.db.persistence.metadata.*;
import com.adventnet.db.persistence.metadata.util.*;
import com.adventnet.ds.query.*;
import com.adventnet.persistence.*;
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
import com.calvodex.sdpod.v3api.utils.*;
import com.calvodex.sdpod.v3api.workflow.*;
import com.calvodex.sdpod.v3api.handlerimpl.*;

public class InputData {
    protected InputData() {}
    public InputData(JSONObject p0, Entity p1, Long p2) throws Exception { throw new UnsupportedOperationException(); }
    public InputData(JSONObject p0, Entity p1, Long p2, boolean p3) throws Exception { throw new UnsupportedOperationException(); }
    public InputData(Entity p0, ListInfo p1) throws Exception { throw new UnsupportedOperationException(); }
    public ListInfo listInfoObj;
    public ListInfo getListInfo() { throw new UnsupportedOperationException(); }
    public JSONObject getInputJSON() throws Exception { throw new UnsupportedOperationException(); }
    public String getContextParam() throws Exception { throw new UnsupportedOperationException(); }
    public Long getEntityId() { throw new UnsupportedOperationException(); }
    public Long[] getEntityIDs() { throw new UnsupportedOperationException(); }
    public Long getCurrentEntityID() throws Exception { throw new UnsupportedOperationException(); }
    public void setCurrentEntityID(Long p0) throws Exception { throw new UnsupportedOperationException(); }
    public EntityBeanObject getCurrentBeanObject() throws Exception { throw new UnsupportedOperationException(); }
    public void setCurrentBeanObject(EntityBeanObject p0) throws Exception { throw new UnsupportedOperationException(); }
    public EntityBeanObject getBeanObjectInInput() { throw new UnsupportedOperationException(); }
    public EntityBeanObject[] getBeanObjectArrayInInput() { throw new UnsupportedOperationException(); }
    public List<String> getInclude() throws Exception { throw new UnsupportedOperationException(); }
    public boolean isAllowedValuesNeeded() throws Exception { throw new UnsupportedOperationException(); }
    public boolean isAddRecentItemEnabled() throws Exception { throw new UnsupportedOperationException(); }
    public boolean isPermissionsNeeded() throws Exception { throw new UnsupportedOperationException(); }
    public boolean isMetaInfoNeeded() throws Exception { throw new UnsupportedOperationException(); }
    public boolean isHateoasNeeded() throws Exception { throw new UnsupportedOperationException(); }
    public boolean isIncludeInactiveValueEnabled() throws Exception { throw new UnsupportedOperationException(); }
}
