/*
 * Lists the kinds an EntityEvent can be tagged with; an untagged event carries null.
 */
package com.calvodex.sdpod.v3api.listener;

public enum EventType {
    MARKED_AS_DELETED;
}
