package com.calvodex.sdpod.v3api.message;

import org.json.JSONObject;

/** One status message of a record: type, status code and, when known, field and message. */
public class Message {

    private final MessageType type;
    private final int errorCode;
    private final Object field;
    private final Object message;

    Message(MessageType type, int errorCode, Object field, Object message) {
        this.type = type;
        this.errorCode = errorCode;
        this.field = field;
        this.message = message;
    }

    MessageType getType() {
        return type;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** {"status_code": code, "type": "success"|"failed"[, "field"][, "message"]} */
    JSONObject toJSON() {
        return new JSONObject().put("status_code", errorCode).put("type", type.name().toLowerCase())
                .putOpt("field", field).putOpt("message", message);
    }
}
