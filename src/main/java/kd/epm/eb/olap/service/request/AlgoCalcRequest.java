/*
 * Carries a list of rules alongside the inherited query scope. The constructors pass the model,
 * dataset, views and member scope up to QueryRequest and then store the rules. selectDims is left
 * null in each case, so the dataset's own dimension order applies.
 */
package kd.epm.eb.olap.service.request;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * A rule calculation: the rules to run over the member scope of a dataset.
 */
public class AlgoCalcRequest extends QueryRequest {

    private static final long serialVersionUID = 1L;

    private List<RuleDto> rules;

    public AlgoCalcRequest() {
    }

    public AlgoCalcRequest(Long modelId, Long datasetId, Map<String, Set<String>> memberInfo, List<RuleDto> rules) {
        super(modelId, datasetId, memberInfo);
        this.rules = rules;
    }

    public AlgoCalcRequest(Long modelId, Long datasetId, Map<String, Long> viewMap,
                           Map<String, Set<String>> memberInfo, List<RuleDto> rules) {
        super(modelId, datasetId, viewMap, memberInfo, null);
        this.rules = rules;
    }

    /**
     * Runs the view constructor first, then replaces the default options. A null argument leaves
     * the request with null options rather than the default instance.
     */
    public AlgoCalcRequest(Long modelId, Long datasetId, Map<String, Long> viewMap,
                           Map<String, Set<String>> memberInfo, List<RuleDto> rules, Options options) {
        this(modelId, datasetId, viewMap, memberInfo, rules);
        setOptions(options);
    }

    public List<RuleDto> getRules() {
        return rules;
    }

    public void setRules(List<RuleDto> rules) {
        this.rules = rules;
    }

    /**
     * Appends the rule list to the parent's text, so each rule prints through its own toString.
     */
    @Override
    public String toString() {
        return super.toString() + ", rules=" + rules;
    }
}
