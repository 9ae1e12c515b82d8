package com.calvodex.sdpod.v3api.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Lookups over an entity's fields. The lists "partial_fields", "unique_fields",
 * "default_fields_for_list_view", "non_editable_fields", "delete_on_cascade_fields" and
 * "delete_on_cascade_udf_fields" are entity keys holding field names ("holder.name" for a dynamic
 * field); the other lists are picked by field flags.
 */
public class EntityFields {

    private static List<Field> filter(Entity entity, Predicate<Field> test) {
        return entity.fields.values().stream().filter(test).collect(Collectors.toList());
    }

    private static List<Field> named(Entity entity, String key) {
        List<Field> list = entity.named(key);
        return list != null ? list : new ArrayList<>();
    }

    /** "holder.name" for a dynamic field, else the name. */
    public static String getAbsoluteName(Field field) {
        return field instanceof DynamicField ? ((DynamicField) field).getUdfHolder().getName() + "." + field.getName() : field.getName();
    }

    /**
     * Resolves "field", "udfholder.udf" and "group.member"; any further segment (an attribute of
     * a referenced entity) is ignored, so "category.name" gives the field category.
     */
    public static Field getFieldByAbsoluteName(Entity entity, String name) {
        String[] path = name.split("\\.");
        Field field = entity.getFieldByName(path[0]);
        if (field != null && path.length > 1 && field.isUDFFieldHolder()) {
            return field.getDynamicFields().get(path[1]);
        }
        return field != null && path.length > 1 && field.isGroupHolder() ? getFieldFromGroup(entity, field, path[1]) : field;
    }

    /** The field, or dynamic field, stored in this column of the entity's own tables (collections are not). */
    public static Field getFieldByColumnName(Entity entity, String columnName) {
        for (Field field : entity.fields.values()) {
            if (!field.isCollection() && columnName.equals(field.getColumnName())) {
                return field;
            }
            for (Field dynamic : field.getDynamicFields().values()) {
                if (columnName.equals(dynamic.getColumnName())) {
                    return dynamic;
                }
            }
        }
        return null;
    }

    public static Field getFieldByName(Entity entity, String name) {
        return entity.getFieldByName(name);
    }

    public static Field getFieldFromGroup(Entity entity, Field groupHolder, String name) {
        Field field = entity.getFieldByName(name);
        return field != null && groupHolder.getName().equals(field.getGroup()) ? field : null;
    }

    public static Field getIdentifierField(Entity entity) {
        return entity.getIdentifierField();
    }

    /** The single-valued field of child that refers to parent, e.g. note.request. */
    public static Field getRelationshipField(Entity child, Entity parent) {
        List<Field> fields = filter(child, f -> !f.isCollection() && parent.getName().equals(f.getRefEntityName()));
        return fields.isEmpty() ? null : fields.get(0);
    }

    public static Map<String, Field> getFieldMap(Entity entity) {
        return Collections.unmodifiableMap(entity.fields);
    }

    public static List<Field> getFields(Entity entity) {
        return new ArrayList<>(entity.fields.values());
    }

    public static List<Field> getDefaultFieldsForListView(Entity entity) {
        return named(entity, "default_fields_for_list_view");
    }

    public static List<Field> getDeleteOnCascadeFields(Entity entity) {
        return named(entity, "delete_on_cascade_fields");
    }

    public static List<Field> getDeleteOnCascadeUDFFields(Entity entity) {
        return named(entity, "delete_on_cascade_udf_fields");
    }

    /** Reference fields that fill allowed values, and the UDF holders (for their pick lists). */
    public static List<Field> getFieldsToFillAllowedValues(Entity entity) {
        return filter(entity, f -> f.canFillAllowedValues() || f.isUDFFieldHolder());
    }

    public static List<Field> getHtmlFields(Entity entity) {
        return filter(entity, Field::isHtml);
    }

    public static List<Field> getNonEditableFields(Entity entity) {
        return named(entity, "non_editable_fields");
    }

    public static List<Field> getPartialFields(Entity entity) {
        return named(entity, "partial_fields");
    }

    public static List<Field> getRefEntityFields(Entity entity) {
        return filter(entity, f -> f.getRefEntityName() != null);
    }

    public static List<Field> getUDFHolderFields(Entity entity) {
        return filter(entity, Field::isUDFFieldHolder);
    }

    public static List<Field> getUniqueFields(Entity entity) {
        return named(entity, "unique_fields");
    }
}
