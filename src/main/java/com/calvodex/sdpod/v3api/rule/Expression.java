package com.calvodex.sdpod.v3api.rule;

/** A node of a rule tree: Variable, BaseType, ConditionalOperator or LogicalOperator. */
public interface Expression {
}
