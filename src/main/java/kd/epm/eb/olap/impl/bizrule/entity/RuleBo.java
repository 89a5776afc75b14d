package kd.epm.eb.olap.impl.bizrule.entity;

/**
 * A rule taken as the start of a trace.
 */
public class RuleBo {

    private final RuleDto ruleDto;

    /**
     * getId reads through to this dto, which is kept as given.
     */
    public RuleBo(RuleDto ruleDto) {
        this.ruleDto = ruleDto;
    }

    public Long getId() {
        return ruleDto.getId();
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }
}
