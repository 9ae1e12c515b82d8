/*
 * Checked error raised when rule JSON has a bad condition or field.
 */
package com.calvodex.sdpod.v3api.rule;

public class RuleParserException extends Exception {
    public RuleParserException(String message) {
        super(message);
    }
}
