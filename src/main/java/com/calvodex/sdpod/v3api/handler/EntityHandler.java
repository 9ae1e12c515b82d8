package com.calvodex.sdpod.v3api.handler;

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

public interface EntityHandler extends APIHandler {
    public void add(APIRequest p0) throws Exception;
    public void edit(APIRequest p0) throws Exception;
    public APIResult delete(APIRequest p0) throws Exception;
    public APIResult getEntity(Long p0, APIRequest p1) throws Exception;
    public ListResponse getList(ListInfo p0, APIRequest p1) throws Exception;
    public APIResult handleOperation(APIRequest p0) throws Exception;
    public AllowedValues getAllowedValues(Entity p0, Field p1, Long p2, JSONObject p3, Long p4, ListInfo p5) throws SDPAPIException;
    public Long checkAllowedValueAndGetID(Entity p0, Field p1, Long p2, JSONObject p3, Long p4) throws Exception;
    public JSONArray checkAllowedValuesAndGetIDs(Entity p0, Field p1, Long p2, JSONArray p3, ArrayList<Long> p4) throws Exception;
    public void addMappingRowsForSubEntity(NavigationInfo p0, Entity p1, DataObject p2, Object p3, EntityOperation p4) throws Exception;
}
