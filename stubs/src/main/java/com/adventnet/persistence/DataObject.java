package com.adventnet.persistence;

import java.util.*;
import java.util.function.*;
import org.json.*;
import org.apache.commons.lang3.tuple.*;
import com.adventnet.db.persistence.metadata.*;
import com.adventnet.db.persistence.metadata.util.*;
import com.adventnet.ds.query.*;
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

public interface DataObject {
    public void addRow(Row p0) throws Exception;
    public Object clone();
    public boolean containsTable(String p0) throws Exception;
    public void deleteRow(Row p0) throws Exception;
    public DataObject getDataObject(String p0, Criteria p1) throws Exception;
    public Row getFirstRow(String p0) throws Exception;
    public Object getFirstValue(String p0, String p1) throws DataAccessException;
    public Row getRow(String p0) throws Exception;
    public Row getRow(String p0, Criteria p1) throws Exception;
    public Row getRow(String p0, Row p1) throws Exception;
    public Iterator<Row> getRows(String p0) throws Exception;
    public Iterator<Row> getRows(String p0, Criteria p1) throws Exception;
    public Iterator<Row> getRows(String p0, Row p1) throws Exception;
    public List<String> getTableNames() throws Exception;
    public boolean isEmpty() throws Exception;
    public void merge(DataObject p0) throws Exception;
    public int size(String p0) throws Exception;
    public void updateRow(Row p0) throws Exception;
}
