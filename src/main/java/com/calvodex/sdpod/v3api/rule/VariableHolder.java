package com.calvodex.sdpod.v3api.rule;

/** Resolves the variables of a rule to values. */
public interface VariableHolder {
    BaseType getValue(Variable variable);
}
