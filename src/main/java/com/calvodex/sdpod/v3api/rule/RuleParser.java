package com.calvodex.sdpod.v3api.rule;

import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads and writes the rule JSON: a criteria object or an array of them. A leaf is
 * {"field": "a.b", "condition": "is", "value": v} (or "values": [...]); a later array element,
 * or an element of "children", carries "logical_operator": "AND" | "OR" (default AND). Elements
 * are combined from left to right, and an object with "children" groups its own leaf (if any)
 * with them.
 */
public class RuleParser {
    /** Condition names indexed by comparator; 1000 is "all of". */
    private static final List<String> CONDITIONS = Arrays.asList("is", "is not", "like", "not like",
            "greater or equal", "greater than", "lesser or equal", "lesser than", "in", "not in",
            "starts with", "ends with", "contains", "not contains", "between", "not between");

    public static JSONObject getCriteriaObject(String field, Object value, int comparator) {
        JSONObject obj = new JSONObject().put("field", field)
                .put("condition", comparator == 1000 ? "all of" : CONDITIONS.get(comparator));
        if (value instanceof JSONArray || (value != null && value.getClass().isArray())) {
            return obj.put("values", value instanceof JSONArray ? value : new JSONArray(value));
        }
        return obj.put("value", value == null ? JSONObject.NULL : value);
    }

    /** right joins left as its last child, so the result reads (left) operator (right). */
    public static JSONObject combine(JSONObject left, JSONObject right, String operator) {
        if (left == null || right == null) {
            return left == null ? right : left;
        }
        return left.append("children", right.put("logical_operator", operator.toUpperCase()));
    }

    /** isAnd true joins with AND, false with OR; a null side gives the other one. */
    public static Expression combine(Expression left, Expression right, boolean isAnd) {
        if (left == null || right == null) {
            return left == null ? right : left;
        }
        return new LogicalOperator(isAnd, left, right);
    }

    public static Expression fromJSONObject(JSONObject obj) throws RuleParserException {
        return fromJSONObject(obj, null);
    }

    /** The validator, when given, may refuse a field with a RuleParserException. */
    public static Expression fromJSONObject(JSONObject obj, RuleValidator validator) throws RuleParserException {
        Expression exp = null;
        if (obj.has("field")) {
            String field = obj.getString("field");
            int comparator = "all of".equals(obj.optString("condition").trim().toLowerCase()) ? 1000
                    : CONDITIONS.indexOf(obj.optString("condition").trim().toLowerCase());
            if (comparator < 0) {
                throw new RuleParserException("Invalid condition " + obj.opt("condition") + " for field " + field);
            }
            if (validator != null) {
                validator.validateField(field);
            }
            exp = new ConditionalOperator(new Variable(field), comparator,
                    new BaseType(obj.has("values") ? obj.opt("values") : obj.opt("value")));
        } else if (!obj.has("children")) {
            throw new RuleParserException("Criteria without field: " + obj);
        }
        return obj.has("children") ? combine(exp, obj.getJSONArray("children"), validator) : exp;
    }

    public static Rule getRule(JSONObject obj, RuleValidator validator) throws RuleParserException {
        return new Rule.Builder().withExpression(fromJSONObject(obj, validator)).build();
    }

    public static Rule getRule(JSONArray arr, RuleValidator validator) throws RuleParserException {
        return new Rule.Builder().withExpression(combine(null, arr, validator)).build();
    }

    private static Expression combine(Expression exp, JSONArray arr, RuleValidator validator) throws RuleParserException {
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.optJSONObject(i);
            if (obj == null) {
                throw new RuleParserException("Criteria must be objects: " + arr);
            }
            exp = combine(exp, fromJSONObject(obj, validator), !"OR".equalsIgnoreCase(obj.optString("logical_operator").trim()));
        }
        return exp;
    }
}
