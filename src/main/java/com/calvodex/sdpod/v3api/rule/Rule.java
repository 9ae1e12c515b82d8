/*
 * Holds a rule tree and uses it in two ways. getAsCriteria walks the tree into a Criteria through
 * a convertor the caller supplies, and eval tests it in memory against values from a
 * VariableHolder. Both recurse the same way: a LogicalOperator is an inner node and a
 * ConditionalOperator is a leaf. In eval, QueryComparator flips a negated comparator to its
 * positive form, the positive test runs, and the answer is inverted. The constructor is private,
 * so rules are built through Builder.
 */
package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.utils.QueryComparator;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import org.json.JSONObject;

/** A parsed rule. A rule without an expression matches everything and gives no criteria. */
public class Rule {
    private final Expression expression;

    private Rule(Expression expression) {
        this.expression = expression;
    }

    /** Leaves go through the convertor; inner nodes join with and/or, skipping null sides. */
    public Criteria getAsCriteria(CriteriaRuleConvertor convertor) {
        try {
            return expression == null ? null : criteria(expression, convertor);
        } catch (Exception e) {
            // Checked failures from the convertor are wrapped unchecked, so callers of
            // getAsCriteria need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    private static Criteria criteria(Expression e, CriteriaRuleConvertor convertor) throws Exception {
        if (e instanceof ConditionalOperator) {
            ConditionalOperator c = (ConditionalOperator) e;
            return convertor.getCriteria(c.variable, c.comparator, c.value);
        }
        // Any node that is not a leaf is cast to LogicalOperator, so a bare Variable or BaseType
        // here would throw ClassCastException.
        LogicalOperator l = (LogicalOperator) e;
        Criteria left = criteria(l.left, convertor);
        Criteria right = criteria(l.right, convertor);
        // A side with null criteria drops out: with left null and right c, c is returned alone,
        // and two null sides give null.
        return left == null || right == null ? (left == null ? right : left) : l.and ? left.and(right) : left.or(right);
    }

    /**
     * Evaluates the rule in memory against the values of the holder. Strings compare
     * case-insensitively, numbers numerically, and a JSONObject value by its "id". A collection
     * (array) on the left matches when one element does; a negated comparator is true when no
     * element matches its positive form, and "all of" needs every value among the elements.
     */
    public boolean eval(VariableHolder holder) {
        return expression == null || eval(expression, holder);
    }

    private static boolean eval(Expression e, VariableHolder holder) {
        if (e instanceof LogicalOperator) {
            LogicalOperator l = (LogicalOperator) e;
            return l.and ? eval(l.left, holder) && eval(l.right, holder) : eval(l.left, holder) || eval(l.right, holder);
        }
        ConditionalOperator c = (ConditionalOperator) e;
        // A holder that returns null is treated as a null left value, which equals only a null
        // rule value.
        BaseType b = holder.getValue(c.variable);
        // Nested arrays in the rule value are flattened, so [1,[2,3]] gives the candidates 1, 2
        // and 3.
        List<Object> values = flatten(c.value.getValue(), new ArrayList<>());
        boolean not = QueryComparator.isNotOperator(c.comparator);
        int comparator = not ? QueryComparator.getInverseOperator(c.comparator) : c.comparator;
        Object left = b == null ? null : b.getValue();
        // Only a non-empty array takes the per-element path; an empty array falls through and is
        // tested as null.
        if (left instanceof BaseType[] && ((BaseType[]) left).length > 0) {
            List<Object> elements = flatten(left, new ArrayList<>());
            if (comparator == 1000) {
                // With "all of", every value must equal some element: elements [a,b,c] with values
                // [a,c] give true, and with values [a,d] give false.
                return values.stream().allMatch(v -> elements.stream().anyMatch(el -> compare(el, v) == 0));
            }
            // For a negated comparator the result is true only when no element passes the positive
            // test, so "not in [x]" over elements [x,y] is false.
            return not != elements.stream().anyMatch(el -> test(el, comparator, values));
        }
        return not != test(left instanceof BaseType[] ? null : left, comparator, values);
    }

    /** Positive comparators only: 0, 8, 1000 equal; 2, 10, 11, 12 match; 4-7 order; 14 range. */
    private static boolean test(Object left, int comparator, List<Object> values) {
        switch (comparator) {
            case 0:
            case 8:
                return values.stream().anyMatch(v -> compare(left, v) == 0);
            case 1000:
                return values.stream().allMatch(v -> compare(left, v) == 0);
            case 14:
                // Between is inclusive and needs at least two values, so 5 between [1,5] is true;
                // any values after the second are ignored.
                return left != null && values.size() > 1 && compare(left, values.get(0)) >= 0 && compare(left, values.get(1)) <= 0;
            default:
                // Comparators 4 to 7 order through compare; any other reaches like, which matches
                // the left value (or a JSONObject's id) as text against the pattern.
                return left != null && values.stream().anyMatch(v -> v != null && (comparator >= 4 && comparator <= 7
                        ? order(comparator, compare(left, v)) : like(comparator, String.valueOf(id(left)), v.toString())));
        }
    }

    private static boolean order(int comparator, int cmp) {
        // cmp is the left value compared with the rule value: left 3 and value 5 give -1, so only
        // 6 and 7 hold.
        return comparator == 4 ? cmp >= 0 : comparator == 5 ? cmp > 0 : comparator == 6 ? cmp <= 0 : cmp < 0;
    }

    /** '*' and '?' are wildcards unless escaped with a backslash. */
    private static boolean like(int comparator, String text, String pattern) {
        // Ends with (11) and contains (12) allow any text before the pattern, while like and
        // starts with must match from the first character.
        StringBuilder regex = new StringBuilder(comparator == 11 || comparator == 12 ? ".*" : "");
        for (int i = 0; i < pattern.length(); i++) {
            char ch = pattern.charAt(i);
            // A backslash takes the next character literally, so "a\*" matches only "a*"; a lone
            // trailing backslash is quoted as itself.
            if (ch == '\\' && i + 1 < pattern.length()) {
                regex.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
            } else {
                regex.append(ch == '*' ? ".*" : ch == '?' ? "." : Pattern.quote(String.valueOf(ch)));
            }
        }
        regex.append(comparator == 10 || comparator == 12 ? ".*" : "");
        // matches() anchors both ends of the text, and DOTALL lets '*' match across line breaks.
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text).matches();
    }

    /** 0 when equal (null equals only null), else the order; numbers numerically, text ignoring case. */
    private static int compare(Object a, Object b) {
        // JSONObjects compare by their "id", so {"id":4} equals both 4 and "4".
        a = id(a);
        b = id(b);
        if (a == null || b == null) {
            // Null sorts before any other value.
            return a == b ? 0 : a == null ? -1 : 1;
        }
        try {
            // When both sides parse as numbers they compare numerically, so "10" is greater than
            // "9" and "1.0" equals "1".
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        } catch (NumberFormatException e) {
            // If either side is not numeric, the text forms compare ignoring case, so "abc" equals
            // "ABC".
            return a.toString().compareToIgnoreCase(b.toString());
        }
    }

    private static Object id(Object o) {
        // A JSONObject without "id" becomes null here.
        return o instanceof JSONObject ? ((JSONObject) o).opt("id") : o;
    }

    private static List<Object> flatten(Object value, List<Object> into) {
        if (value instanceof BaseType[]) {
            for (BaseType b : (BaseType[]) value) {
                flatten(b.getValue(), into);
            }
        } else {
            into.add(value);
        }
        return into;
    }

    /**
     * A Builder with no expression set gives a rule that matches everything.
     */
    public static class Builder {
        private Expression expression;

        public Builder withExpression(Expression expression) {
            this.expression = expression;
            return this;
        }

        public Rule build() {
            return new Rule(expression);
        }
    }
}
