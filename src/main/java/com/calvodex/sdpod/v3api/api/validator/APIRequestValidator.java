package com.calvodex.sdpod.v3api.api.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;

/** URL checks run when the request policy lists validations. */
public class APIRequestValidator {

    /** An add names no record id; an edit or delete names one or is bulk (4007 otherwise). */
    public static void validate(APIRequest request) throws SDPAPIException {
        if (request.convenienceOperationName == null && (request.operation == EntityOperation.ADD ? request.entityId != null
                : request.operation != EntityOperation.GET && request.entityId == null && !request.isBulkOperation())) {
            throw new SDPAPIException(4007);
        }
    }

    public static enum ValidationType {
        ROLE_CHECK;
    }
}
