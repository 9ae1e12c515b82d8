package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.rule.RuleParserException;

/** Checks the fields a rule names while RuleParser reads it. */
public interface RuleValidator {
    void validateField(String fieldPath) throws RuleParserException;
}
