/*
 * STAND-IN for the product's program services, which are not part of this service: the licence
 * check always refuses, the plan answers unpaid (the minimum tuple limit), the cache is an
 * in-memory map, HTML content files live under the setting data.dir instead of the file store,
 * and decrypt stands in for the key service (no field is stored encrypted, so it returns the
 * stored text).
 */
package com.calvodex.sdpod.v3api.interfaces;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.TupleProperty;

public class ApiInterfaceImpl implements ApiInterface {

    private final Map<String, EntityBeanObject> cache = new ConcurrentHashMap<>();

    /**
     * Refuses (4002) when the entity's operation for this request (the convenience operation, else
     * add, edit, delete, get or get_list) names roles and the user has none of them.
     */
    public void authorizeOperation(APIRequest request) throws Exception {
        JSONObject operation = findOperation(request.entity, request.convenienceOperationName);
        if (operation == null) {
            operation = findOperation(request.entity, switch (request.operation) {
                case ADD -> "add";
                case UPDATE -> "edit";
                case DELETE -> "delete";
                default -> request.entityId == null ? "get_list" : "get";
            });
        }
        JSONArray roles = operation == null ? null : operation.optJSONArray("roles");
        if (roles == null) {
            return;
        }
        for (int i = 0; i < roles.length(); i++) {
            if (request.isUserInRole(roles.getString(i))) {
                return;
            }
        }
        throw new SDPAPIException(4002);
    }

    private static JSONObject findOperation(Entity entity, String name) throws Exception {
        JSONArray operations = entity.getOperations();
        for (int i = 0; name != null && i < operations.length(); i++) {
            if (name.equalsIgnoreCase(operations.getJSONObject(i).getString("name"))) {
                return operations.getJSONObject(i);
            }
        }
        return null;
    }

    /** Licence stand-in: no module is licensed. */
    public boolean isModuleEnabled(String module) {
        return false;
    }

    public Object getFromCache(Entity entity, Long id) {
        EntityBeanObject bean = cache.get(entity.getName() + "/" + id);
        return bean == null ? null : bean.clone();
    }

    public void handleCache(Entity entity, EntityBeanObject bean, Long id, EntityOperation operation) {
        if (operation == EntityOperation.DELETE) {
            cache.remove(entity.getName() + "/" + id);
        } else {
            cache.put(entity.getName() + "/" + id, (EntityBeanObject) bean.clone());
        }
    }

    /** Writes the field's HTML to <data.dir>/<dfs module>/<id>/<field>.html. */
    public void storeHTMLContentInFile(Entity entity, Long id, Field field, EntityBeanObject bean) throws Exception {
        Path file = htmlFile(entity, id, field);
        Files.createDirectories(file.getParent());
        Files.writeString(file, bean.optString(field.getName()), StandardCharsets.UTF_8);
    }

    public void deleteHTMLFile(Entity entity, Long id, Field field) throws Exception {
        Files.deleteIfExists(htmlFile(entity, id, field));
    }

    private static Path htmlFile(Entity entity, Long id, Field field) throws Exception {
        return Paths.get(System.getProperty("data.dir"), Objects.requireNonNullElse(field.getDfsModuleName(), entity.getName()), String.valueOf(id), field.getName() + ".html");
    }

    public String extractTextFromHTML(String html) {
        return Jsoup.parse(html).text();
    }

    /** Key-service stand-in: nothing is stored encrypted. */
    public Object decrypt(String text) {
        return text;
    }

    public Object decrypt(String text, Field field) {
        return text;
    }

    /** $(current_user) becomes the signed-in user's reference; any other default is used as it is. */
    public Object getPlaceHolderReplaceValue(String value, Field field, EntityOperation operation) throws Exception {
        return "$(current_user)".equals(value) ? new JSONObject().put("id", String.valueOf(APIContext.getLoggedInUserId())) : value;
    }

    /** Plan stand-in: the installation is unpaid, so the minimum limit applies. */
    public long getTupleLimit(TupleProperty tupleProperty) throws Exception {
        return tupleProperty.getMinimumLimit();
    }
}
