/*
 * Immutable carrier for one rule calculation on the OLAP server. All five fields are final, set
 * once by the constructor and exposed only by getters, so none can be reassigned after the request
 * is built.
 */
package kd.epm.eb.olap.service.request;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * One rule calculated on the OLAP server over a member scope, with or without a data log.
 */
public class ShrekCalcRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long modelId;

    private final Long datasetId;

    private final Map<String, Set<String>> memberInfo;

    private final RuleDto rule;

    private final boolean addLog;

    /**
     * No argument is checked; the rule, the scope and the ids are stored as given, nulls included.
     */
    public ShrekCalcRequest(Long modelId, Long datasetId, Map<String, Set<String>> memberInfo, RuleDto rule,
                            boolean addLog) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.memberInfo = memberInfo;
        this.rule = rule;
        this.addLog = addLog;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public Map<String, Set<String>> getMemberInfo() {
        return memberInfo;
    }

    public RuleDto getRule() {
        return rule;
    }

    public boolean isAddLog() {
        return addLog;
    }
}
