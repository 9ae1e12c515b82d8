package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.RuleParserException;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A limit on the number of records: "minimum_limit", "maximum_limit", "from_ref_entity" (count
 * only the records under the same parent) and an optional "rule" choosing the records it applies to.
 */
public class TupleProperty {

    private final JSONObject meta;

    private TupleProperty(JSONObject meta) {
        this.meta = meta;
    }

    /** The properties of a "tuple_properties" array, or null without one. */
    static List<TupleProperty> list(JSONArray arr) {
        if (arr == null) {
            return null;
        }
        List<TupleProperty> list = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            list.add(new TupleProperty(arr.getJSONObject(i)));
        }
        return list;
    }

    public long getMinimumLimit() {
        return meta.optLong("minimum_limit");
    }

    public long getMaximumLimit() {
        return meta.optLong("maximum_limit");
    }

    public Rule getRule() throws RuleParserException {
        Object rule = meta.opt("rule");
        if (rule instanceof JSONArray) {
            return RuleParser.getRule((JSONArray) rule, null);
        }
        return rule instanceof JSONObject ? RuleParser.getRule((JSONObject) rule, null) : null;
    }

    public boolean isFromRefEntity() {
        return meta.optBoolean("from_ref_entity");
    }
}
