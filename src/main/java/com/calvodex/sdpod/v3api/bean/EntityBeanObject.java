package com.calvodex.sdpod.v3api.bean;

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

public class EntityBeanObject extends JSONObject {
    public static EntityBeanObject getNewBeanObject(Entity p0) throws Exception { throw new UnsupportedOperationException(); }
    public Long getId() { throw new UnsupportedOperationException(); }
    public void setId(Long p0) throws Exception { throw new UnsupportedOperationException(); }
    public String getEntityOrRelationName() throws Exception { throw new UnsupportedOperationException(); }
    public Object getParentObject(String p0) throws Exception { throw new UnsupportedOperationException(); }
    public void markreadonly(boolean p0) throws Exception { throw new UnsupportedOperationException(); }
    public void merge(EntityBeanObject p0) throws Exception { throw new UnsupportedOperationException(); }
    public void setFillHtmlFields(boolean p0) throws Exception { throw new UnsupportedOperationException(); }
    public void setPartialObject(boolean p0) throws Exception { throw new UnsupportedOperationException(); }
    public void trackUserGivenJSONKeys(boolean p0) throws Exception { throw new UnsupportedOperationException(); }
    public Object clone() { throw new UnsupportedOperationException(); }
    public EntityBeanObject put(Field p0, Object p1) throws Exception { throw new UnsupportedOperationException(); }
    public Object opt(Field p0) throws SDPAPIException { throw new UnsupportedOperationException(); }
    public boolean has(Field p0) throws Exception { throw new UnsupportedOperationException(); }
    public String optString(Field p0) throws Exception { throw new UnsupportedOperationException(); }
}
