/*
 * Collects status messages for one record and turns them into a status object. Any FAILED message
 * makes the whole record failed; otherwise it succeeds, including when no message was added.
 */
package com.calvodex.sdpod.v3api.message;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.SDPAPIException;

/** The messages of one record of a response. */
public class EntityMessages {

    private Long entityId;
    private final List<Message> messages = new ArrayList<>();

    public EntityMessages() {
    }

    public EntityMessages(Long entityId) {
        this.entityId = entityId;
    }

    /** An SDPAPIException gives its code, field and message; any other exception is 4004 with its message. */
    public void addFailure(Exception e) {
        if (e instanceof SDPAPIException) {
            SDPAPIException apiException = (SDPAPIException) e;
            // Keeps the exception's own code and field, so the caller sees, for example, 4012 with
            // the field name.
            addMessageObject(MessageType.FAILED, apiException.getErrorCode(), apiException.getFieldName(), apiException.getMessage());
        } else {
            // Other exceptions carry no field. Their message may be null, and then putOpt in
            // Message leaves it out.
            addMessageObject(MessageType.FAILED, 4004, null, e.getMessage());
        }
    }

    public void addMessageObject(MessageType type, int code, Object field, Object message) {
        messages.add(new Message(type, code, field, message));
    }

    public MessageType getFinalStatus() {
        // Example: one SUCCESS message and one FAILED message give FAILED.
        return messages.stream().anyMatch(m -> m.getType() == MessageType.FAILED) ? MessageType.FAILED : MessageType.SUCCESS;
    }

    public List<Message> getMessages() {
        // Returns the live list, so changes a caller makes show up in later status output.
        return messages;
    }

    public void setEntityID(Long entityId) {
        this.entityId = entityId;
    }

    /** {"status_code": 2000|4000, "status": "success"|"failed"[, "messages": [...]]} */
    public JSONObject getStatusJSON() {
        boolean success = getFinalStatus() == MessageType.SUCCESS;
        // 2000 or 4000 sums up the record; each message keeps its own code.
        JSONObject status = new JSONObject().put("status_code", success ? 2000 : 4000).put("status", success ? "success" : "failed");
        // With no messages the key is left out rather than written as an empty array.
        if (!messages.isEmpty()) {
            JSONArray arr = new JSONArray();
            messages.forEach(m -> arr.put(m.toJSON()));
            status.put("messages", arr);
        }
        return status;
    }
}
