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

public interface SelectQuery {
    public void addJoin(Join p0);
    public void addSelectColumn(Column p0);
    public void addSelectColumn(Column p0, int p1) throws Exception;
    public void addSortColumn(SortColumn p0) throws Exception;
    public void addSortColumns(List<SortColumn> p0) throws Exception;
    public Criteria getCriteria() throws Exception;
    public List<Join> getJoins() throws Exception;
    public List<Column> getSelectColumns() throws SDPAPIException;
    public List<SortColumn> getSortColumns() throws SDPAPIException;
    public List<Table> getTableList();
    public void removeSelectColumn(Column p0) throws SDPAPIException;
    public void removeSortColumn(SortColumn p0) throws SDPAPIException;
    public void setCriteria(Criteria p0) throws Exception;
    public void setRange(Range p0) throws SDPAPIException;
    public void setGroupByClause(GroupByClause p0) throws Exception;
}
