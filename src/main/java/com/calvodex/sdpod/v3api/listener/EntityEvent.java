/*
 * Carries one record operation's request, beans, field diff and optional event type to listeners.
 * The messages and differingValues fields stay writable, so they can be attached or replaced after
 * the event is built.
 */
package com.calvodex.sdpod.v3api.listener;

import java.util.Map;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.message.EntityMessages;

/** What a listener is told about one record operation (beans and diff may be null). */
public class EntityEvent {
    public final APIRequest request;
    public final EntityBeanObject oldBean;
    public final EntityBeanObject newBean;
    public Map<String, FieldDiff> differingValues;
    public final EventType eventType;
    /**
     * Set after construction, as EntityListenerUtil.getEntityEvent does.
     */
    public EntityMessages messages;

    public EntityEvent(APIRequest request, EntityBeanObject oldBean, EntityBeanObject newBean, Map<String, FieldDiff> differingValues) {
        // The four-argument form leaves eventType null.
        this(request, oldBean, newBean, differingValues, null);
    }

    public EntityEvent(APIRequest request, EntityBeanObject oldBean, EntityBeanObject newBean, Map<String, FieldDiff> differingValues, EventType eventType) {
        this.request = request;
        this.oldBean = oldBean;
        this.newBean = newBean;
        this.differingValues = differingValues;
        this.eventType = eventType;
    }
}
