/*
 * Holds a version string and a map from long keys to string-keyed sets of strings. The map starts
 * as an empty HashMap, the setter replaces it wholesale, and the getter returns the live map
 * rather than a copy.
 */
package kd.epm.eb.olap.impl.bizrule;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RuleExecutionCacheContext {
    private String versionId;
    private Map<Long, Map<String, Set<String>>> ruleExecutionLeftMap = new HashMap<>(10);

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public Map<Long, Map<String, Set<String>>> getRuleExecutionLeftMap() {
        return ruleExecutionLeftMap;
    }

    public void setRuleExecutionLeftMap(Map<Long, Map<String, Set<String>>> ruleExecutionLeftMap) {
        this.ruleExecutionLeftMap = ruleExecutionLeftMap;
    }
}
