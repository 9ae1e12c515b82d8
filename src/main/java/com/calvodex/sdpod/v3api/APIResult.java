package com.calvodex.sdpod.v3api;

/** The outcome of a handled request. */
public class APIResult {
    public EntityOrRelationshipResponse er;

    public APIResult(EntityOrRelationshipResponse er) {
        this.er = er;
    }
}
