package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Criteria;

/** Turns rule leaves into Criteria (Rule.getAsCriteria) and Criteria back into expressions. */
public interface CriteriaRuleConvertor {
    Criteria getCriteria(Variable variable, int comparator, Expression value);

    Expression getExpression(Criteria criteria) throws Exception;
}
