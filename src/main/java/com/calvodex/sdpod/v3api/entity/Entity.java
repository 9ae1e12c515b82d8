package com.calvodex.sdpod.v3api.entity;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The metadata of one entity, read once from the classpath resource /entities.json: one object per
 * entity, keyed by its name. The keys of an entity, of its fields and of their tuple properties
 * are the snake_case names of the getters that read them ("plural_name", "history_table", ...);
 * an absent key gives null, false or an empty list.
 */
public class Entity {

    private static final class All {
        static final Map<String, Entity> MAP = load();
    }

    private static final EntityTransformer IDENTITY = new EntityTransformer() { };

    private final String name;
    final JSONObject meta;
    final Map<String, Field> fields = new LinkedHashMap<>();
    private Field identifier;
    private EntityHandler handler;

    private Entity(String name, JSONObject meta) {
        this.name = name;
        this.meta = meta;
        JSONArray arr = meta.getJSONArray("fields");
        for (int i = 0; i < arr.length(); i++) {
            Field field = new Field(this, arr.getJSONObject(i));
            fields.put(field.getName(), field);
            if (field.isIdentifier()) {
                identifier = field;
            }
        }
    }

    private static Map<String, Entity> load() {
        try (InputStream in = Entity.class.getResourceAsStream("/entities.json")) {
            JSONObject all = new JSONObject(new JSONTokener(in));
            Map<String, Entity> map = new HashMap<>();
            for (String name : all.keySet()) {
                map.put(name, new Entity(name, all.getJSONObject(name)));
            }
            return map;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The entity of this name, or null. */
    public static Entity getByName(String name) {
        return All.MAP.get(name);
    }

    /** The entity whose plural name, or one of whose paths, is the first token of a request path; else null. */
    public static Entity getByPluralName(String token) {
        for (Entity e : All.MAP.values()) {
            if (e.getPluralName().equals(token) || (e.getPaths() instanceof JSONArray && ((JSONArray) e.getPaths()).toList().contains(token))) {
                return e;
            }
        }
        return null;
    }

    private String text(String key) {
        return meta.optString(key, null);
    }

    private boolean flag(String key) {
        return meta.optBoolean(key);
    }

    /** The fields named in the list under key (dotted names reach dynamic fields), or null without the key. */
    List<Field> named(String key) {
        JSONArray names = meta.optJSONArray(key);
        if (names == null) {
            return null;
        }
        List<Field> list = new ArrayList<>();
        for (int i = 0; i < names.length(); i++) {
            list.add(EntityFields.getFieldByAbsoluteName(this, names.getString(i)));
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    private List<String> tables() {
        return (List<String>) (List<?>) meta.getJSONArray("tables").toList();
    }

    public String getName() {
        return name;
    }

    public String getPluralName() {
        return text("plural_name");
    }

    public Object getPaths() {
        return meta.opt("paths");
    }

    public Entity.EntityType getEntityType() {
        return meta.has("entity_type") ? EntityType.valueOf(meta.getString("entity_type").toUpperCase()) : null;
    }

    /** One handler per entity, of the class named by "handler" (default DefaultEntityHandler), built on first use. */
    public synchronized EntityHandler getHandlerInstance() {
        if (handler == null) {
            try {
                handler = (EntityHandler) Class.forName(meta.optString("handler", DefaultEntityHandler.class.getName()))
                        .getConstructor(Entity.class).newInstance(this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create the handler of entity " + name, e);
            }
        }
        return handler;
    }

    public EntityBeanObject getNewBeanObject() throws Exception {
        return EntityBeanObject.getNewBeanObject(this);
    }

    /** Values are shown as stored: no entity here transforms them. */
    public EntityTransformer getTransformer() {
        return IDENTITY;
    }

    /** The error code under "error_codes" for "tuple_properties" or "write_protection", or null. */
    public Integer getErrorCode(String key) {
        JSONObject codes = meta.optJSONObject("error_codes");
        return codes != null && codes.has(key) ? codes.getInt(key) : null;
    }

    public Field getIdentifierField() {
        return identifier;
    }

    public Field getFieldByName(String fieldName) {
        return fields.get(fieldName);
    }

    public Field getDefaultSortField() {
        return fields.get(text("default_sort_field"));
    }

    public List<Field> getCombinedUniqueFields() {
        return named("combined_unique_fields");
    }

    /** Null when global search is not enabled for the entity. */
    public List<Field> getGlobalSearchFields() {
        return named("global_search_fields");
    }

    public List<TupleProperty> getTuplePropertyList() {
        return TupleProperty.list(meta.optJSONArray("tuple_properties"));
    }

    /** The entity's tables ("tables"), main table first. */
    public List<String> getAllTablesForListView() {
        return tables();
    }

    public List<String> getAllTablesForGetOperation() {
        return tables();
    }

    public String getListviewPersonalityName() {
        return text("listview_personality_name");
    }

    public String getPersonalityName() {
        return text("personality_name");
    }

    public String getDisplayKey() {
        return text("display_key");
    }

    public String getDisplayValue() {
        return text("display_value");
    }

    public String getLicenseToCheck() {
        return text("license_to_check");
    }

    public String getAttachmentModuleName() {
        return text("attachment_module_name");
    }

    public String getSysLogModule() {
        return text("sys_log_module");
    }

    /** Operation objects: "name", "method" and optional "roles", "without_id", "constraints". */
    public JSONArray getOperations() {
        JSONArray operations = meta.optJSONArray("operations");
        return operations != null ? operations : new JSONArray();
    }

    /** Write protection is described by the criteria array; there are no write-protect rules. */
    public List<Rule> getWriteProtectRules(String httpMethod) {
        return new ArrayList<>();
    }

    /** [{"field", "operator" ("=", "==" or "!="), "value", "operation" (HTTP method)}], or null. */
    public JSONArray getWriteProjectCriteriaAsJSONArray() {
        return meta.optJSONArray("write_protect_criteria");
    }

    /** The write-protect criteria ORed into one Criteria (whatever their operation), or null. */
    public Criteria getWriteProtectCriteria() throws Exception {
        JSONArray arr = getWriteProjectCriteriaAsJSONArray();
        Criteria crit = null;
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject c = arr.getJSONObject(i);
            Field field = fields.get(c.getString("field"));
            Criteria one = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()),
                    FieldTypes.valueOf(field, c.opt("value")), "!=".equals(c.optString("operator")) ? 1 : 0);
            crit = crit == null ? one : crit.or(one);
        }
        return crit;
    }

    public String getHistoryTable() {
        return text("history_table");
    }

    public String getHistoryDiffTable() {
        return text("history_diff_table");
    }

    public String getHistoryFKCol() {
        return text("history_fk_col");
    }

    public String getHistoryField() {
        return text("history_field");
    }

    public String getHistoryDiffField() {
        return text("history_diff_field");
    }

    /** An entity keeps history when it names a history table. */
    public boolean isHistoryNeeded() {
        return getHistoryTable() != null;
    }

    public boolean isSubEntityHistoryNeeded() {
        return flag("sub_entity_history_needed");
    }

    public boolean isFieldNameInHistoryDiff() {
        return flag("field_name_in_history_diff");
    }

    public boolean isAPIPublished() {
        return flag("api_published");
    }

    public boolean isCacheable() {
        return flag("cacheable");
    }

    public boolean isDynamicEntity() {
        return flag("dynamic_entity");
    }

    public boolean isRelationEntity() {
        return flag("relation_entity");
    }

    public boolean etagEnabled() {
        return flag("etag_enabled");
    }

    @Override
    public String toString() {
        return name;
    }

    public static enum EntityType {
        SETTINGS;
    }
}
