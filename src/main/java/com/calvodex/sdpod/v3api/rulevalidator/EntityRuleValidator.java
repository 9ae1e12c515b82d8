package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.rule.RuleParserException;

/**
 * Refuses a rule field path that does not resolve on the entity, segment by segment as the
 * handler's rule convertor resolves it: a leading "old"/"new" and then the entity's name are
 * skipped; a segment after a reference field is looked up on the referenced entity, after a UDF
 * holder among its dynamic fields, otherwise on the entity.
 */
public class EntityRuleValidator implements RuleValidator {
    private final Entity entity;

    /** The bean and the rule context ("filter_criteria", "g_search_criteria") do not change the check. */
    public EntityRuleValidator(Entity entity, EntityBeanObject bean, String context) {
        this.entity = entity;
    }

    public EntityRuleValidator(Entity entity, EntityBeanObject bean) {
        this(entity, bean, null);
    }

    @Override
    public void validateField(String fieldPath) throws RuleParserException {
        String[] path = fieldPath.split("\\.");
        int pos = path.length > 1 && (path[0].equals("old") || path[0].equals("new")) ? 1 : 0;
        pos += path.length > pos + 1 && path[pos].equals(entity.getName()) ? 1 : 0;
        Field field = null;
        for (; pos < path.length; pos++) {
            if (field != null && field.isUDFFieldHolder()) {
                field = UDFValueHandler.getDynamicField(field, path[pos]);
            } else {
                field = EntityFields.getFieldByName(field == null || field.getRefEntity() == null ? entity : field.getRefEntity(), path[pos]);
            }
            if (field == null) {
                throw new RuleParserException("Invalid field " + fieldPath + " in criteria");
            }
        }
    }
}
