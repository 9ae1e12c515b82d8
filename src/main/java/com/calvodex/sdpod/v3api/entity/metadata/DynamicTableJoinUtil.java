package com.calvodex.sdpod.v3api.entity.metadata;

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

public class DynamicTableJoinUtil {
    public static void addJoinToSelectQuery(SelectQuery p0, Entity p1, List<Field> p2) throws Exception { throw new UnsupportedOperationException(); }
    public static void addJoinToSelectQueryUsingTables(SelectQuery p0, Entity p1, List<String> p2) throws Exception { throw new UnsupportedOperationException(); }
    public static void getColumnTableAliases(Criteria p0, Consumer<String> p1, int p2) throws Exception { throw new UnsupportedOperationException(); }
    public static void getColumnTableAliases(List<Column> p0, Consumer<String> p1) throws Exception { throw new UnsupportedOperationException(); }
    public static SelectQuery getSelectQueryWithRequiredTables(Entity p0, List<String> p1) throws Exception { throw new UnsupportedOperationException(); }
}
