package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;

/** Serves one API call; the result is left in request.result. */
public interface APIHandler {
    public void handleAPICall(APIRequest request) throws Exception;
}
