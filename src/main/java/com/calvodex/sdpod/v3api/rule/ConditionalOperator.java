/*
 * Holds one leaf comparison of a rule tree. Rule reads its three package-private fields directly,
 * both to build criteria and to evaluate the rule in memory.
 */
package com.calvodex.sdpod.v3api.rule;

/** A leaf condition: field, comparator (see RuleParser) and value. */
public class ConditionalOperator implements Expression {
    final Variable variable;
    final int comparator;
    final BaseType value;

    ConditionalOperator(Variable variable, int comparator, BaseType value) {
        this.variable = variable;
        this.comparator = comparator;
        this.value = value;
    }

    public Expression getLeftOperand() {
        return variable;
    }
}
