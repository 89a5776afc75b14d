/*
 * Carries one rule with its compiled left and right MDX strings and flags that describe the
 * right-hand side for a single calculation. The number, both MDX strings and rightHasNumber are
 * fixed by the constructor, while the rule and the two other flags can be changed later.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

public class RuleCalcContext {

    private RuleDto ruleDto;

    /**
     * 编码
     */
    private String number;

    private String mdxLeft;

    /**
     * 原始mdx
     */
    private String mdxRight;

    private boolean rightHasNumber;

    /**
     * 规则内是否出现虚拟主维度成员，主要是集中和分摊规则
     */
    private boolean hasVirMember;

    /**
     * 公式函数返回值右侧标识
     */
    private boolean rightHasCalcFuncValue;

    /**
     * hasVirMember is not a constructor argument, so it stays false until setHasVirMember is
     * called.
     */
    public RuleCalcContext(RuleDto ruleDto, String number, String mdxLeft, String mdxRight,
                           boolean rightHasNumber, boolean rightHasCalcFuncValue) {
        this.ruleDto = ruleDto;
        this.number = number;
        this.mdxLeft = mdxLeft;
        this.mdxRight = mdxRight;
        this.rightHasNumber = rightHasNumber;
        this.rightHasCalcFuncValue = rightHasCalcFuncValue;
    }

    public void setRuleDto(RuleDto ruleDto) {
        this.ruleDto = ruleDto;
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    public String getNumber() {
        return number;
    }

    public String getMdxLeft() {
        return mdxLeft;
    }

    public String getMdxRight() {
        return mdxRight;
    }

    public boolean isRightHasNumber() {
        return rightHasNumber;
    }

    public boolean isHasVirMember() {
        return hasVirMember;
    }

    public void setHasVirMember(boolean hasVirMember) {
        this.hasVirMember = hasVirMember;
    }

    public boolean isRightHasCalcFuncValue() {
        return rightHasCalcFuncValue;
    }

    public void setRightHasCalcFuncValue(boolean rightHasCalcFuncValue) {
        this.rightHasCalcFuncValue = rightHasCalcFuncValue;
    }
}
