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

public class EntityOrRelationshipResponse {
    protected EntityOrRelationshipResponse() {}
    public EntityOrRelationshipResponse(String p0) throws Exception { throw new UnsupportedOperationException(); }
    public EntityOrRelationshipResponse(String p0, boolean p1) throws Exception { throw new UnsupportedOperationException(); }
    public void addAdditionalData(String p0, Object p1) { throw new UnsupportedOperationException(); }
    public void addAllowedValues(String p0, AllowedValues p1, String p2) throws Exception { throw new UnsupportedOperationException(); }
    public void addAllowedValues(String p0, JSONObject p1) throws Exception { throw new UnsupportedOperationException(); }
    public void addListInfoForAllowedValues(String p0, ListInfo p1) throws Exception { throw new UnsupportedOperationException(); }
    public void addMessages(EntityMessages p0) { throw new UnsupportedOperationException(); }
    public void addMessages(List<EntityMessages> p0) { throw new UnsupportedOperationException(); }
    public Object getData() throws Exception { throw new UnsupportedOperationException(); }
    public MessageType getFinalStatus() throws Exception { throw new UnsupportedOperationException(); }
    public JSONObject getLinkAsObject(String p0, String p1, String p2) throws Exception { throw new UnsupportedOperationException(); }
    public List<EntityMessages> getMessages() throws Exception { throw new UnsupportedOperationException(); }
    public JSONObject getResultJSON(EntityOperation p0) throws Exception { throw new UnsupportedOperationException(); }
    public void removeInternalFields(Entity p0) throws Exception { throw new UnsupportedOperationException(); }
    public void setData(JSONObject p0) throws Exception { throw new UnsupportedOperationException(); }
    public void setData(JSONObject[] p0) throws Exception { throw new UnsupportedOperationException(); }
    public void setETag(String p0) throws Exception { throw new UnsupportedOperationException(); }
    public void setLinks(JSONArray p0) throws Exception { throw new UnsupportedOperationException(); }
    public void setLocationHeader(String p0) throws Exception { throw new UnsupportedOperationException(); }
    public void setMetaInfo(JSONObject p0) throws Exception { throw new UnsupportedOperationException(); }
    public void setPermissions(Object p0) throws Exception { throw new UnsupportedOperationException(); }
}
