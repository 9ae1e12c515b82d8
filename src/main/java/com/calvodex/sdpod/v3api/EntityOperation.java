package com.calvodex.sdpod.v3api;

/** The four entity operations and their HTTP methods. */
public enum EntityOperation {
    ADD("POST"), UPDATE("PUT"), DELETE("DELETE"), GET("GET");

    private final String httpMethod;

    EntityOperation(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    /** The operation of an HTTP method name (any case); null for anything else, e.g. "". */
    public static EntityOperation getOperationForMethod(String method) {
        for (EntityOperation operation : values()) {
            if (operation.httpMethod.equalsIgnoreCase(method)) {
                return operation;
            }
        }
        return null;
    }

    public String getHttpMethod() {
        return httpMethod;
    }
}
