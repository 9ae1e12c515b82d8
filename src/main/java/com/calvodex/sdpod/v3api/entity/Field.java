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

    final Entity entity;
    final JSONObject meta;
    private final FieldType fieldType;
    private final Map<String, Field> dynamicFields = new LinkedHashMap<>();

    Field(Entity entity, JSONObject meta) {
        this.entity = entity;
        this.meta = meta;
        String type = getType();
        fieldType = type == null ? FieldType.UNKNOWN : FieldType.valueOf(type.toUpperCase());
        JSONArray arr = meta.optJSONArray("dynamic_fields");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            Field field = new DynamicField(this, arr.getJSONObject(i));
            dynamicFields.put(field.getName(), field);
        }
    }

    String s(String key) {
        return meta.optString(key, null);
    }

    boolean b(String key) {
        return meta.optBoolean(key);
    }

    /** The dynamic fields of a UDF holder by name ("dynamic_fields"); empty for other fields. */
    public Map<String, Field> getDynamicFields() {
        return Collections.unmodifiableMap(dynamicFields);
    }

    public String getName() {
        return s("name");
    }

    public String getTableName() {
        return s("table_name");
    }

    /** The column holding the value; a collection's column is the one of its table that points at this entity. */
    public String getColumnName() {
        return s("column_name");
    }

    public Table getTable() {
        return Table.getTable(getTableName());
    }

    public Entity getEntity() {
        return entity;
    }

    public Entity getRefEntity() {
        return Entity.getByName(getRefEntityName());
    }

    public String getRefEntityName() {
        return s("ref_entity_name");
    }

    public String getGroup() {
        return s("group");
    }

    /** The type name, the lower-case name of its FieldType ("string", "long", "html", "refered_field", ...). */
    public String getType() {
        return s("type");
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public String getDisplayKey() {
        return s("display_key");
    }

    public String getDisplayValue() {
        return s("display_value");
    }

    /** A new object describing the field; a group or UDF holder gets an empty "fields" object. */
    public JSONObject getMetaInfo(String entityPath, String context) {
        JSONObject info = new JSONObject().put("name", getName()).put("mandatory", isMandatory());
        for (String key : new String[] {"type", "ref_entity_name", "default_value", "allowed_values"}) {
            info.putOpt(key, meta.opt(key));
        }
        return isGroupHolder() || isUDFFieldHolder() ? info.put("fields", new JSONObject()) : info;
    }

    public String getAddRefEntity() {
        return s("add_ref_entity");
    }

    public String getDefaultValue() {
        return s("default_value");
    }

    public String getDfsModuleName() {
        return s("dfs_module_name");
    }

    public String getUdfModuleName() {
        return s("udf_module_name");
    }

    public String getUdfTemplateTablePK() {
        return s("udf_template_table_pk");
    }

    public List<TupleProperty> getTuplePropertyList() {
        return TupleProperty.list(meta.optJSONArray("tuple_properties"));
    }

    public boolean allowInactiveValue() {
        return b("allow_inactive_value");
    }

    public boolean canFillAllowedValues() {
        return b("can_fill_allowed_values");
    }

    public boolean hasDefaultValue() {
        return getDefaultValue() != null;
    }

    public boolean isMandatory() {
        return b("mandatory");
    }

    public boolean isCollection() {
        return b("collection");
    }

    public boolean isCollectionDiffEnabled() {
        return b("collection_diff_enabled");
    }

    public boolean isDefaultFieldInListView() {
        return EntityFields.getDefaultFieldsForListView(getEntity()).contains(this);
    }

    public boolean isDummyColumn() {
        return b("dummy_column");
    }

    public boolean isDynamicField() {
        return false;
    }

    public boolean isEncrypted() {
        return b("encrypted");
    }

    /** Any single-valued field with a column can be a list column. */
    public boolean isFieldForListView() {
        return !isCollection() && getColumnName() != null;
    }

    public boolean isGroupHolder() {
        return b("group_holder");
    }

    public boolean isHtml() {
        return fieldType == FieldType.HTML;
    }

    public boolean isIdentifier() {
        return b("identifier");
    }

    public boolean isInternal() {
        return b("internal");
    }

    public boolean isSelfReferencing() {
        return b("self_referencing");
    }

    public boolean isStandaloneCRUD() {
        return b("standalone_crud");
    }

    /** Text types are searched with "contains", the others with equality. */
    public boolean isStringInDB() {
        return fieldType == FieldType.STRING || fieldType == FieldType.HTML || fieldType == FieldType.EMAIL || fieldType == FieldType.I18N_STRING;
    }

    public boolean isSubAPIMarkedInternal() {
        return b("sub_api_marked_internal");
    }

    public boolean isSubAPIPublished() {
        return b("sub_api_published");
    }

    public boolean isUDFFieldHolder() {
        return b("udf_field_holder");
    }

    public boolean saveAsAttachment() {
        return b("save_as_attachment");
    }

    @Override
    public String toString() {
        return entity.getName() + "." + EntityFields.getAbsoluteName(this);
    }
}
