package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The cached rules of one business model, with the version they were loaded under and the map
 * of rules linked through period-offset successors (rule id -> linked rule ids).
 */
public class RuleCacheContext {

    /**
     * Null until set.
     */
    private String versionId;

    /**
     * Both defaults are empty immutable collections: a fresh context reads as having no rules, and
     * adding to them throws.
     */
    private List<RuleDto> ruleDtoList = Collections.emptyList();

    private Map<String, Set<String>> offSuccessorMap = Collections.emptyMap();

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public List<RuleDto> getRuleDtoList() {
        return ruleDtoList;
    }

    public void setRuleDtoList(List<RuleDto> ruleDtoList) {
        this.ruleDtoList = ruleDtoList;
    }

    /**
     * The map is kept as given, not copied.
     */
    public void setOffSuccessorMap(Map<String, Set<String>> offSuccessorMap) {
        this.offSuccessorMap = offSuccessorMap;
    }
}
