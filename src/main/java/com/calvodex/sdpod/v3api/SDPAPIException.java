package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

/** An API error: its status code and, when known, the field it is about and a message. */
public class SDPAPIException extends Exception {

    private final int errorCode;
    private final String fieldName;

    public SDPAPIException(int errorCode) {
        this(errorCode, null);
    }

    public SDPAPIException(int errorCode, String fieldName) {
        this(errorCode, fieldName, null);
    }

    /** detail (e.g. the failed sub-request's result) becomes the message. */
    public SDPAPIException(int errorCode, String fieldName, JSONObject detail) {
        super(detail == null ? null : detail.toString());
        this.errorCode = errorCode;
        this.fieldName = fieldName;
    }

    public SDPAPIException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
        this.fieldName = null;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getFieldName() {
        return fieldName;
    }
}
