package com.calvodex.sdpod.v3api.handlerimpl;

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
import com.calvodex.sdpod.v3api.interfaces.*;
import com.calvodex.sdpod.v3api.listener.*;
import com.calvodex.sdpod.v3api.message.*;
import com.calvodex.sdpod.v3api.operation.*;
import com.calvodex.sdpod.v3api.rule.*;
import com.calvodex.sdpod.v3api.rulevalidator.*;
import com.calvodex.sdpod.v3api.utils.*;
import com.calvodex.sdpod.v3api.workflow.*;

public class UDFValueHandler {
    public static void addJoinToQuery(SelectQuery p0, Field p1) throws Exception { throw new UnsupportedOperationException(); }
    public static void appendTableToQuery(SelectQuery p0, Field p1, Field p2, boolean p3) throws Exception { throw new UnsupportedOperationException(); }
    public static void appendTableToQuery(SelectQuery p0, Field p1, boolean p2) throws Exception { throw new UnsupportedOperationException(); }
    public static void deleteUDFData(Entity p0, Long p1) throws Exception { throw new UnsupportedOperationException(); }
    public static void fillDOForUDFCollectionFields(DataObject p0, Long p1, Entity p2) throws Exception { throw new UnsupportedOperationException(); }
    public static Field getDynamicField(Field p0, String p1) { throw new UnsupportedOperationException(); }
    public static Map<String,Field> getDynamicFields(Field p0) throws Exception { throw new UnsupportedOperationException(); }
    public static Join getJoinForDynamicField(DynamicField p0) throws Exception { throw new UnsupportedOperationException(); }
}
