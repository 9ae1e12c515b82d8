/*
 * Holds the paging, sorting, search and column settings of one list request. They are filled
 * either from the list_info JSON by the two-argument constructor or through the paging constructor
 * and setters. The JSON constructor reads each key once into typed fields and keeps the raw object
 * for getListInfo. search_criteria alone stays unparsed until getSearchRule first turns it into a
 * Rule and caches it. The copy constructor assigns references, so the JSON, lists, array, map and
 * rule are shared: changing their contents through one instance shows in the other.
 */
package com.calvodex.sdpod.v3api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.RuleParserException;

/**
 * Paging, sorting, searching and column choice of a list, read from "list_info": row_count
 * (default 100), start_index (1-based, default 1), sort_field, sort_order (asc/desc), sort_fields,
 * search_fields, search_condition ("or"), search_criteria, filter_by, global_search,
 * fields_required, get_total_count, group_by.
 */
public class ListInfo {

    /**
     * Starts empty so getListInfo never returns null for an instance built without JSON.
     */
    private JSONObject listInfo = new JSONObject();
    /**
     * Same defaults as the optInt fallbacks in the JSON constructor; startIndex counts from 1.
     */
    private int rowCount = 100;
    private int startIndex = 1;
    private String sortField;
    private boolean ascending = true;
    private JSONArray sortFields;
    private List<SearchInput> searchInput;
    /**
     * False only when search_condition equals "or" in any letter case.
     */
    private boolean searchCondDefault = true;
    /**
     * Raw search_criteria value (array, object or other), parsed lazily into searchRule.
     */
    private Object searchCriteria;
    private Rule searchRule;
    private String filterBy;
    private String filterName;
    private String globalSearch;
    private List<String> requiredFields;
    private List<String> groupByFields;
    private boolean totalCount;
    private Map<String, List<String>> refEntityNeededPartialFields;
    private AllowedValues allowedValuesInfo;

    public ListInfo() {
    }

    public ListInfo(int startIndex, int rowCount) {
        this.startIndex = startIndex;
        this.rowCount = rowCount;
    }

    /**
     * Shallow copy: mutable members are shared with other, while setters on either instance only
     * reassign that instance's own field.
     */
    public ListInfo(ListInfo other) {
        listInfo = other.listInfo;
        rowCount = other.rowCount;
        startIndex = other.startIndex;
        sortField = other.sortField;
        ascending = other.ascending;
        sortFields = other.sortFields;
        searchInput = other.searchInput;
        searchCondDefault = other.searchCondDefault;
        searchCriteria = other.searchCriteria;
        searchRule = other.searchRule;
        filterBy = other.filterBy;
        filterName = other.filterName;
        globalSearch = other.globalSearch;
        requiredFields = other.requiredFields;
        groupByFields = other.groupByFields;
        totalCount = other.totalCount;
        refEntityNeededPartialFields = other.refEntityNeededPartialFields;
        allowedValuesInfo = other.allowedValuesInfo;
    }

    /** Reads the list_info JSON (the first argument is not used). */
    public ListInfo(Object unused, JSONObject json) {
        listInfo = json;
        // optInt returns the fallback when the key is missing or cannot be read as a number, e.g.
        // "abc" gives 100.
        rowCount = json.optInt("row_count", 100);
        startIndex = json.optInt("start_index", 1);
        // A null fallback keeps "no sort field" distinct from an empty string.
        sortField = json.optString("sort_field", null);
        // "DESC" or "desc" gives false; a missing key reads as "" and, like any other value such
        // as "down", gives true.
        ascending = !"desc".equalsIgnoreCase(json.optString("sort_order"));
        sortFields = json.optJSONArray("sort_fields");
        JSONObject fields = json.optJSONObject("search_fields");
        if (fields != null) {
            searchInput = new ArrayList<>();
            // Each key becomes one SearchInput. An object value keeps the object for reference
            // search, and any other value is turned into text, e.g. {"status": 5} gives ("status",
            // "5", null).
            for (String key : fields.keySet()) {
                Object value = fields.get(key);
                searchInput.add(value instanceof JSONObject ? new SearchInput(key, (JSONObject) value) : new SearchInput(key, String.valueOf(value), null));
            }
        }
        searchCondDefault = !"or".equalsIgnoreCase(json.optString("search_condition"));
        searchCriteria = json.opt("search_criteria");
        Object filter = json.opt("filter_by");
        // filter_by may be a string or an object; an object is kept as its JSON text, and absence
        // gives null.
        filterBy = filter == null ? null : filter.toString();
        globalSearch = json.optString("global_search", null);
        // A single string such as "subject" is not an array, so it yields null rather than a
        // one-item list.
        requiredFields = strings(json.opt("fields_required"));
        groupByFields = strings(json.opt("group_by"));
        totalCount = json.optBoolean("get_total_count");
    }

    /** The strings of a JSON array, or null when the value is no array. */
    static List<String> strings(Object value) {
        // Null, not an empty list, marks "not given", so callers can tell absence from an empty
        // array.
        if (!(value instanceof JSONArray)) {
            return null;
        }
        List<String> list = new ArrayList<>();
        ((JSONArray) value).forEach(v -> list.add(String.valueOf(v)));
        return list;
    }

    public AllowedValues getAllowedValuesInfo() {
        return allowedValuesInfo;
    }

    /** Marks this list as the allowed values of referringField of the referring record. */
    public void setAllowedValuesInfo(Entity referringEntity, Field referringField, Long referringEntityId, Object currentValueInDB) {
        // Replaces any earlier info; this is the only way to create an AllowedValues, since its
        // constructor is private.
        allowedValuesInfo = new AllowedValues(referringEntity, referringField, referringEntityId, currentValueInDB);
    }

    public String getFilterBy() {
        return filterBy;
    }

    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public String getGlobalSearchString() {
        return globalSearch;
    }

    public List<String> getGroupByFields() {
        return groupByFields;
    }

    /** The list_info JSON as given (empty when none was given). */
    public JSONObject getListInfo() {
        return listInfo;
    }

    public Map<String, List<String>> getRefEntityNeededPartialFields() {
        return refEntityNeededPartialFields;
    }

    public void setRefEntityNeededPartialFields(Map<String, List<String>> fields) {
        refEntityNeededPartialFields = fields;
    }

    public List<String> getRequiredFields() {
        return requiredFields;
    }

    public void setFieldsRequired(List<String> fields) {
        requiredFields = fields;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public int getStartIndex() {
        return startIndex;
    }

    /** null when no search_fields were given. */
    public List<SearchInput> getSearchInput() {
        return searchInput;
    }

    public boolean isSearchCondDefault() {
        return searchCondDefault;
    }

    /** The search_criteria rule, parsed on first use. */
    public Rule getSearchRule() throws RuleParserException {
        // Parses only while nothing is cached. If parsing throws, searchRule stays null and the
        // next call tries again. A rule set through setSearchRule is never replaced by the parsed
        // criteria.
        if (searchRule == null && searchCriteria != null) {
            // A JSONArray goes to the array overload; every other value is cast to JSONObject.
            searchRule = searchCriteria instanceof JSONArray ? RuleParser.getRule((JSONArray) searchCriteria, null)
                    : RuleParser.getRule((JSONObject) searchCriteria, null);
        }
        return searchRule;
    }

    public void setSearchRule(Rule rule) {
        searchRule = rule;
    }

    public String getSortField() {
        return sortField;
    }

    public void setSortField(String sortField) {
        this.sortField = sortField;
    }

    public JSONArray getSortFields() {
        return sortFields;
    }

    public boolean isAscending() {
        return ascending;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    /** Whether the total count was asked for. */
    public boolean getTotalCount() {
        return totalCount;
    }

    /** The referring side of an allowed-values list. */
    public static class AllowedValues {
        private final Entity referringEntity;
        private final Field referringField;
        private final Long referringEntityId;
        private final Object currentValueInDB;

        private AllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, Object currentValueInDB) {
            this.referringEntity = referringEntity;
            this.referringField = referringField;
            this.referringEntityId = referringEntityId;
            this.currentValueInDB = currentValueInDB;
        }

        public Entity getReferringEntity() {
            return referringEntity;
        }

        public Field getReferringField() {
            return referringField;
        }

        public Long getReferringEntityId() {
            return referringEntityId;
        }

        public Object getCurrentValueInDB() {
            return currentValueInDB;
        }
    }

    /** One search_fields entry: a field with a value, or with an object (reference or custom fields). */
    public static class SearchInput {
        private final String fieldName;
        private final String fieldValue;
        private final JSONObject refEntitySearch;

        public SearchInput(String fieldName, JSONObject refEntitySearch) {
            // A reference search carries no plain value, so fieldValue is null.
            this(fieldName, null, refEntitySearch);
        }

        /**
         * Used by ListInfo for plain values, with refEntitySearch null.
         */
        private SearchInput(String fieldName, String fieldValue, JSONObject refEntitySearch) {
            this.fieldName = fieldName;
            this.fieldValue = fieldValue;
            this.refEntitySearch = refEntitySearch;
        }

        public String getFieldName() {
            return fieldName;
        }

        public String getFieldValue() {
            return fieldValue;
        }

        public JSONObject getRefEntitySearch() {
            return refEntitySearch;
        }
    }
}
