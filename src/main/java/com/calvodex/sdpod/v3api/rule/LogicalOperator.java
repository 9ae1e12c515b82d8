/*
 * Joins two rule subtrees. Rule reads the fields directly in criteria and eval, and
 * RuleParser.combine creates one once both sides are non-null.
 */
package com.calvodex.sdpod.v3api.rule;

/** AND (and = true) or OR of two expressions. */
public class LogicalOperator implements Expression {
    final boolean and;
    final Expression left;
    final Expression right;

    LogicalOperator(boolean and, Expression left, Expression right) {
        this.and = and;
        this.left = left;
        this.right = right;
    }

    public Expression getLeftOperand() {
        return left;
    }

    public Expression getRightOperand() {
        return right;
    }
}
