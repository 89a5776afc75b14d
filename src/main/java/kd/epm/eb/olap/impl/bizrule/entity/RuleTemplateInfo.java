package kd.epm.eb.olap.impl.bizrule.entity;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * The report template a rule run starts from: its model and id, whether the rule-publish lock
 * is checked, and, for a report refresh, the entity shown and the template's member scope.
 */
public class RuleTemplateInfo implements Serializable {

    /**
     * Changing it makes instances serialized before unreadable.
     */
    private static final long serialVersionUID = 1L;

    private Long modelId;

    private Long templateId;

    /**
     * The lock is checked unless set to false.
     */
    private boolean checkBindRuleToTemplate = true;

    private Long currentEntityId;

    /**
     * Null unless set for a report refresh.
     */
    private Map<String, Set<String>> templateScope;

    public RuleTemplateInfo(Long modelId, Long templateId) {
        this.modelId = modelId;
        this.templateId = templateId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public boolean isCheckBindRuleToTemplate() {
        return checkBindRuleToTemplate;
    }

    public void setCheckBindRuleToTemplate(boolean checkBindRuleToTemplate) {
        this.checkBindRuleToTemplate = checkBindRuleToTemplate;
    }

    public void setCurrentEntityId(Long currentEntityId) {
        this.currentEntityId = currentEntityId;
    }

    public void setTemplateScope(Map<String, Set<String>> templateScope) {
        this.templateScope = templateScope;
    }

    @Override
    public String toString() {
        // Leaves out the entity and the scope, which stay out of log lines.
        return "RuleTemplateInfo{modelId=" + modelId + ", templateId=" + templateId + '}';
    }
}
