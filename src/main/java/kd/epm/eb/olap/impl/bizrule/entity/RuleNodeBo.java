package kd.epm.eb.olap.impl.bizrule.entity;

import kd.epm.eb.olap.service.request.AlgoCalcRequest;

/**
 * One step of a traced rule chain: the rule, the request that runs it over its scope, and the id
 * "ruleId_budgetPeriod" that tells the steps apart.
 */
public class RuleNodeBo {

    /**
     * Of the form "ruleId_budgetPeriod", so the same rule in two periods makes two separate steps.
     */
    private final String ruleId;

    private final RuleDto ruleDto;

    private final AlgoCalcRequest calcRequest;

    public RuleNodeBo(String ruleId, RuleDto ruleDto, AlgoCalcRequest calcRequest) {
        this.ruleId = ruleId;
        this.ruleDto = ruleDto;
        this.calcRequest = calcRequest;
    }

    public String getRuleId() {
        return ruleId;
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    public AlgoCalcRequest getCalcRequest() {
        return calcRequest;
    }

    /**
     * The id alone, so logs show which step this is.
     */
    @Override
    public String toString() {
        return ruleId;
    }
}
