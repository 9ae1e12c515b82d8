package com.adventnet.ds.query;

import java.util.*;
import java.util.function.*;
import org.json.*;
import org.apache.commons.lang3.tuple.*;
import com.adventnet.db.persistence.metadata.*;
import com.adventnet.db.persistence.metadata.util.*;
import com.adventnet.persistence.*;
import com.calvodex.sdpod.v3api.*;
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

public class Join {
    protected Join() {}
    public Join(String p0, String p1, String[] p2, String[] p3, int p4) { throw new UnsupportedOperationException(); }
    public Join(Table p0, Table p1, String[] p2, String[] p3, int p4) throws Exception { throw new UnsupportedOperationException(); }
    public String getBaseTableAlias() throws Exception { throw new UnsupportedOperationException(); }
    public String getReferencedTableAlias() throws Exception { throw new UnsupportedOperationException(); }
    public String getBaseTableName() throws Exception { throw new UnsupportedOperationException(); }
    public String getReferencedTableName() throws Exception { throw new UnsupportedOperationException(); }
    public String[] getBaseTableColumns() throws Exception { throw new UnsupportedOperationException(); }
    public String[] getReferencedTableColumns() throws Exception { throw new UnsupportedOperationException(); }
}
