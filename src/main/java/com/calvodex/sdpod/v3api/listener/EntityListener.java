package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;

/** A class named in an entity's metadata "listeners"; it needs a public no-argument constructor. */
public interface EntityListener {
    default void beforeDB(EntityEvent event) throws Exception {
    }

    default void deleteFailed(EntityEvent event) throws Exception {
    }

    default void onBulkInitiation(APIRequest request) {
    }

    default void onBulkCompletion(APIRequest request) {
    }
}
