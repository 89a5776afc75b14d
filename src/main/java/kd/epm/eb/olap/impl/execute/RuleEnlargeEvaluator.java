package kd.epm.eb.olap.impl.execute;

import java.util.Set;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * What IExpress.checkRuleEnlarge reads: the rule and the dimensions to look at. A node returns the
 * dimensions among these on which the rule reads members its left side does not fix to a single
 * member, so the execution range of the rule has to widen on them.
 */
public class RuleEnlargeEvaluator {

    private final RuleDto ruleDto;
    /**
     * Only these dimensions can be reported for widening; a node answers with a subset of them.
     */
    private final Set<String> dimNumbers;

    public RuleEnlargeEvaluator(RuleDto ruleDto, Set<String> dimNumbers) {
        this.ruleDto = ruleDto;
        this.dimNumbers = dimNumbers;
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    public Set<String> getDimNumbers() {
        return dimNumbers;
    }
}
