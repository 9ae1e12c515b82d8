/*
 * Loads /entities.json from the classpath once, reads each entity's "listeners" array, and creates
 * each named class once by reflection. That instance is shared across all entities and calls.
 * Listeners run in the order the array lists them. In beforeDB and deleteFailed dispatch, a
 * listener's exception stops the loop and reaches the caller. The bulk hooks catch and log any
 * failure so the bulk operation goes on.
 */
package com.calvodex.sdpod.v3api.listener;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;

/** Calls the listener classes an entity's metadata names under "listeners" at each moment. */
public class EntityListenerUtil {

    private static final Logger LOGGER = Logger.getLogger(EntityListenerUtil.class.getName());
    /**
     * Keyed by class name, so a class listed by several entities is one shared instance. Access is
     * guarded by the synchronized listeners method.
     */
    private static final Map<String, EntityListener> INSTANCES = new HashMap<>();
    /**
     * Null until the first lookup reads the resource; it is not reloaded after that.
     */
    private static JSONObject metadata;

    public static EntityEvent getEntityEvent(APIRequest request, EntityBeanObject oldBean, EntityBeanObject newBean, Map<String, FieldDiff> differingValues, EntityMessages messages) {
        // The four-argument constructor leaves eventType null.
        EntityEvent event = new EntityEvent(request, oldBean, newBean, differingValues);
        event.messages = messages;
        return event;
    }

    public static void beforeDBEventListeners(EntityEvent event) throws Exception {
        // The first listener to throw stops the later ones from running.
        for (EntityListener listener : listeners(event.request.entity)) {
            listener.beforeDB(event);
        }
    }

    public static void notifyDeleteFailedEvent(EntityEvent event) throws Exception {
        for (EntityListener listener : listeners(event.request.entity)) {
            listener.deleteFailed(event);
        }
    }

    public static void onBulkInitiationEventListeners(APIRequest request) {
        // The try wraps the whole loop, so one failing listener skips the listeners after it. A
        // failed load of the metadata is caught and logged here too.
        try {
            for (EntityListener listener : listeners(request.entity)) {
                listener.onBulkInitiation(request);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "bulk initiation listeners failed", e);
        }
    }

    public static void onBulkCompletionEventListeners(APIRequest request) {
        try {
            for (EntityListener listener : listeners(request.entity)) {
                listener.onBulkCompletion(request);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "bulk completion listeners failed", e);
        }
    }

    /** Entity has no getter for "listeners", so the key is read from the metadata resource. */
    private static synchronized List<EntityListener> listeners(Entity entity) throws Exception {
        if (metadata == null) {
            // If the resource is missing, the stream is null and parsing throws, so metadata stays
            // null and the next call tries again.
            try (InputStream in = EntityListenerUtil.class.getResourceAsStream("/entities.json")) {
                metadata = new JSONObject(new JSONTokener(in));
            }
        }
        // An entity missing from the file, or one without a "listeners" array, yields an empty
        // list.
        JSONObject entityJson = metadata.optJSONObject(entity.getName());
        JSONArray names = entityJson == null ? null : entityJson.optJSONArray("listeners");
        List<EntityListener> result = new ArrayList<>();
        for (int i = 0; names != null && i < names.length(); i++) {
            String name = names.getString(i);
            // A name repeated in one array adds the same instance twice, so that listener runs
            // twice.
            if (!INSTANCES.containsKey(name)) {
                // The class must implement EntityListener and have a no-argument constructor.
                // Otherwise the reflective call or the cast throws to the caller.
                INSTANCES.put(name, (EntityListener) Class.forName(name).getDeclaredConstructor().newInstance());
            }
            result.add(INSTANCES.get(name));
        }
        return result;
    }
}
