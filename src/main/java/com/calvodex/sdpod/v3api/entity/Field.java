/*
 * Wraps one field's object from the entity metadata and answers every question about it by reading
 * keys on demand, so an absent key gives null or false. The constructor resolves "type" to a
 * FieldType once and builds a DynamicField for each element of "dynamic_fields"; the DynamicField
 * constructor runs this same constructor. DynamicField reuses the package-level text and flag
 * helpers on its own object. Since equals is not overridden, the list lookups in EntityFields
 * match fields by identity.
 */
package com.calvodex.sdpod.v3api.entity;

import com.adventnet.ds.query.Table;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A field of an entity, read from its object in the entity's "fields" array. There is one
 * instance per field, so identity is equality.
 */
public class Field {

    /**
     * The owning entity; a DynamicField passes its holder's entity here, so a dynamic field
     * reports the same entity as its holder.
     */
    final Entity entity;
    final JSONObject meta;
    private final FieldType fieldType;
    /**
     * Insertion order follows the "dynamic_fields" array; a repeated name replaces the earlier
     * field under that key.
     */
    private final Map<String, Field> dynamicFields = new LinkedHashMap<>();

    Field(Entity entity, JSONObject meta) {
        this.entity = entity;
        this.meta = meta;
        String type = getType();
        // "refered_field" becomes REFERED_FIELD and a missing "type" becomes UNKNOWN, but a name
        // matching no constant makes Enum.valueOf throw, which aborts building the whole entity.
        fieldType = type == null ? FieldType.UNKNOWN : FieldType.valueOf(type.toUpperCase());
        JSONArray arr = meta.optJSONArray("dynamic_fields");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            Field field = new DynamicField(this, arr.getJSONObject(i));
            dynamicFields.put(field.getName(), field);
        }
    }

    /**
     * Passing null as the default makes an absent key, or one holding JSON null, come back as null
     * rather than an empty string.
     */
    String text(String key) {
        return meta.optString(key, null);
    }

    /**
     * An absent key gives false, so every flag below defaults to false.
     */
    boolean flag(String key) {
        return meta.optBoolean(key);
    }

    /** The dynamic fields of a UDF holder by name ("dynamic_fields"); empty for other fields. */
    public Map<String, Field> getDynamicFields() {
        // A read-only view, so callers cannot add to or remove from the holder's map.
        return Collections.unmodifiableMap(dynamicFields);
    }

    public String getName() {
        return text("name");
    }

    public String getTableName() {
        return text("table_name");
    }

    /** The column holding the value; a collection's column is the one of its table that points at this entity. */
    public String getColumnName() {
        return text("column_name");
    }

    public Table getTable() {
        return Table.getTable(getTableName());
    }

    public Entity getEntity() {
        return entity;
    }

    public Entity getRefEntity() {
        // Null when "ref_entity_name" is absent or names no loaded entity.
        return Entity.getByName(getRefEntityName());
    }

    public String getRefEntityName() {
        return text("ref_entity_name");
    }

    public String getGroup() {
        return text("group");
    }

    /** The type name, the lower-case name of its FieldType ("string", "long", "html", "refered_field", ...). */
    public String getType() {
        return text("type");
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public String getDisplayKey() {
        return text("display_key");
    }

    public String getDisplayValue() {
        return text("display_value");
    }

    /** A new object describing the field; a group or UDF holder gets an empty "fields" object. */
    public JSONObject getMetaInfo(String entityPath, String context) {
        // With meta {"name":"status","type":"refered_field","ref_entity_name":"status"}, info
        // becomes
        // {"name":"status","mandatory":false,"type":"refered_field","ref_entity_name":"status"},
        // because putOpt skips keys whose value is null.
        JSONObject info = new JSONObject().put("name", getName()).put("mandatory", isMandatory());
        for (String key : new String[] {"type", "ref_entity_name", "default_value", "allowed_values"}) {
            info.putOpt(key, meta.opt(key));
        }
        // Members of a group or UDF holder are not listed here; the caller receives only an empty
        // "fields" object.
        return isGroupHolder() || isUDFFieldHolder() ? info.put("fields", new JSONObject()) : info;
    }

    public String getAddRefEntity() {
        return text("add_ref_entity");
    }

    public String getDefaultValue() {
        return text("default_value");
    }

    public String getDfsModuleName() {
        return text("dfs_module_name");
    }

    public String getUdfModuleName() {
        return text("udf_module_name");
    }

    public String getUdfTemplateTablePK() {
        return text("udf_template_table_pk");
    }

    public List<TupleProperty> getTuplePropertyList() {
        return TupleProperty.list(meta.optJSONArray("tuple_properties"));
    }

    public boolean allowInactiveValue() {
        return flag("allow_inactive_value");
    }

    public boolean canFillAllowedValues() {
        return flag("can_fill_allowed_values");
    }

    public boolean hasDefaultValue() {
        return getDefaultValue() != null;
    }

    public boolean isMandatory() {
        return flag("mandatory");
    }

    public boolean isCollection() {
        return flag("collection");
    }

    public boolean isCollectionDiffEnabled() {
        return flag("collection_diff_enabled");
    }

    public boolean isDefaultFieldInListView() {
        // Rebuilds the named list on every call, and contains matches by identity, so only the
        // instance held by the entity is found.
        return EntityFields.getDefaultFieldsForListView(getEntity()).contains(this);
    }

    public boolean isDummyColumn() {
        return flag("dummy_column");
    }

    public boolean isDynamicField() {
        return false;
    }

    public boolean isEncrypted() {
        return flag("encrypted");
    }

    /** Any single-valued field with a column can be a list column. */
    public boolean isFieldForListView() {
        // Collections are excluded because their column points back at this entity rather than
        // holding a value.
        return !isCollection() && getColumnName() != null;
    }

    public boolean isGroupHolder() {
        return flag("group_holder");
    }

    public boolean isHtml() {
        return fieldType == FieldType.HTML;
    }

    public boolean isIdentifier() {
        return flag("identifier");
    }

    public boolean isInternal() {
        return flag("internal");
    }

    public boolean isSelfReferencing() {
        return flag("self_referencing");
    }

    public boolean isStandaloneCRUD() {
        return flag("standalone_crud");
    }

    /** Text types are searched with "contains", the others with equality. */
    public boolean isStringInDB() {
        // IP_ADDRESS and MULTI_SELECT are not in this set, so they are matched with equality.
        return fieldType == FieldType.STRING || fieldType == FieldType.HTML || fieldType == FieldType.EMAIL || fieldType == FieldType.I18N_STRING;
    }

    public boolean isSubAPIMarkedInternal() {
        return flag("sub_api_marked_internal");
    }

    public boolean isSubAPIPublished() {
        return flag("sub_api_published");
    }

    public boolean isUDFFieldHolder() {
        return flag("udf_field_holder");
    }

    public boolean saveAsAttachment() {
        return flag("save_as_attachment");
    }

    @Override
    public String toString() {
        // For a dynamic field "udf_sline" under holder "udf_fields" of entity "request", this
        // gives "request.udf_fields.udf_sline".
        return entity.getName() + "." + EntityFields.getAbsoluteName(this);
    }
}
