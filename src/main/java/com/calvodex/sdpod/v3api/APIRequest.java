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

public class APIRequest {
    public EntityOperation operation;
    public String convenienceOperationName;
    public String convenienceOperationParam;
    public EntityOrRelationshipResponse er;
    public Long entityId;
    public Entity entity;
    public InputData inputData;
    public NavigationInfo navigationInfo;
    public String firstTokenInPath;
    public String reqPath;
    public RequestPolicy requestPolicy;
    public AuthInfo authInfo;
    public APIResult result;
    public List<APIRequest.SubApiRequest> subRequest;
    public Object allEvents;
    public boolean beginNewTxn;
    public boolean isInternalReq;
    public static APIRequest getInstance(InputData p0, NavigationInfo p1, boolean p2, EntityOperation p3) throws Exception { throw new UnsupportedOperationException(); }
    public APIRequest addSubRequest(Field p0, InputData p1, boolean p2) throws Exception { throw new UnsupportedOperationException(); }
    public void appendEvent(EntityEvent p0) throws SDPAPIException { throw new UnsupportedOperationException(); }
    public void appendBulkEvent(EntityEvent p0) { throw new UnsupportedOperationException(); }
    public void appendQEvent(QEvent p0) throws Exception { throw new UnsupportedOperationException(); }
    public void beginTxn() throws Exception { throw new UnsupportedOperationException(); }
    public void commitTxn() throws Exception { throw new UnsupportedOperationException(); }
    public void endTxn() { throw new UnsupportedOperationException(); }
    public ListIterator<Object> getPreDBOperationsIterator() throws SDPAPIException { throw new UnsupportedOperationException(); }
    public Object getTransientValue(String p0) { throw new UnsupportedOperationException(); }
    public void setTransientValue(String p0, Object p1) throws Exception { throw new UnsupportedOperationException(); }
    public boolean isBulkOperation() { throw new UnsupportedOperationException(); }
    public boolean isSubRequest() throws Exception { throw new UnsupportedOperationException(); }
    public boolean isUserInRole(String p0) throws Exception { throw new UnsupportedOperationException(); }
    public void setResult(APIResult p0) throws Exception { throw new UnsupportedOperationException(); }
    public static class SubApiRequest extends APIRequest {
        public Field parentField;
    }
}
