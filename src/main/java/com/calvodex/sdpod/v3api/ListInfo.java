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

public class ListInfo {
    public ListInfo() { throw new UnsupportedOperationException(); }
    public ListInfo(int p0, int p1) throws Exception { throw new UnsupportedOperationException(); }
    public ListInfo(ListInfo p0) throws Exception { throw new UnsupportedOperationException(); }
    public ListInfo(Object p0, JSONObject p1) throws Exception { throw new UnsupportedOperationException(); }
    public ListInfo.AllowedValues getAllowedValuesInfo() throws Exception { throw new UnsupportedOperationException(); }
    public void setAllowedValuesInfo(Entity p0, Field p1, Long p2, Object p3) throws Exception { throw new UnsupportedOperationException(); }
    public String getFilterBy() throws SDPAPIException { throw new UnsupportedOperationException(); }
    public String getFilterName() throws Exception { throw new UnsupportedOperationException(); }
    public void setFilterName(String p0) throws SDPAPIException { throw new UnsupportedOperationException(); }
    public String getGlobalSearchString() throws Exception { throw new UnsupportedOperationException(); }
    public List<String> getGroupByFields() throws Exception { throw new UnsupportedOperationException(); }
    public JSONObject getListInfo() { throw new UnsupportedOperationException(); }
    public Map<String,List<String>> getRefEntityNeededPartialFields() throws Exception { throw new UnsupportedOperationException(); }
    public void setRefEntityNeededPartialFields(Map<String,List<String>> p0) { throw new UnsupportedOperationException(); }
    public List<String> getRequiredFields() { throw new UnsupportedOperationException(); }
    public void setFieldsRequired(List<String> p0) throws Exception { throw new UnsupportedOperationException(); }
    public int getRowCount() { throw new UnsupportedOperationException(); }
    public void setRowCount(int p0) throws Exception { throw new UnsupportedOperationException(); }
    public int getStartIndex() { throw new UnsupportedOperationException(); }
    public List<ListInfo.SearchInput> getSearchInput() throws Exception { throw new UnsupportedOperationException(); }
    public boolean isSearchCondDefault() throws Exception { throw new UnsupportedOperationException(); }
    public Rule getSearchRule() throws Exception { throw new UnsupportedOperationException(); }
    public void setSearchRule(Rule p0) throws Exception { throw new UnsupportedOperationException(); }
    public String getSortField() throws Exception { throw new UnsupportedOperationException(); }
    public void setSortField(String p0) throws Exception { throw new UnsupportedOperationException(); }
    public JSONArray getSortFields() throws Exception { throw new UnsupportedOperationException(); }
    public boolean isAscending() throws Exception { throw new UnsupportedOperationException(); }
    public void setAscending(boolean p0) throws Exception { throw new UnsupportedOperationException(); }
    public boolean getTotalCount() throws Exception { throw new UnsupportedOperationException(); }
    public static class AllowedValues {
        public Entity getReferringEntity() throws Exception { throw new UnsupportedOperationException(); }
        public Field getReferringField() throws Exception { throw new UnsupportedOperationException(); }
        public Long getReferringEntityId() throws Exception { throw new UnsupportedOperationException(); }
        public Object getCurrentValueInDB() throws Exception { throw new UnsupportedOperationException(); }
    }
    public static class SearchInput {
        protected SearchInput() {}
        public SearchInput(String p0, JSONObject p1) throws Exception { throw new UnsupportedOperationException(); }
        public String getFieldName() throws Exception { throw new UnsupportedOperationException(); }
        public String getFieldValue() throws Exception { throw new UnsupportedOperationException(); }
        public JSONObject getRefEntitySearch() throws Exception { throw new UnsupportedOperationException(); }
    }
}
