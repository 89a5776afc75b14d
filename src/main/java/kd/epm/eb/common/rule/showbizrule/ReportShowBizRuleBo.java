/*
 * Holds one rule shown for a report cell and is filled through setters. It keeps the rule's id,
 * number, name and formula text, the functions its formula uses, and the left member scope,
 * dataset and views. The left and right items are kept as ReportShowBizRuleMemberBo. Setters keep
 * the given references without copying, so the lists and maps stay shared with the caller.
 */
package kd.epm.eb.common.rule.showbizrule;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;

/**
 * The rule that computes a report cell, as shown to the user: the rule itself, the left cell
 * with its value and each right-side item with its members and values.
 */
public class ReportShowBizRuleBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String number;

    private String name;

    private String formulaString;

    private String mainDimensionNum;

    private List<RuleFunction> function;

    /**
     * Maps a dimension number to the left side's member numbers, the shape
     * RuleFunction.genRefMemberFirst takes as its left scope.
     */
    private Map<String, Set<String>> leftMemberCollect;

    private Long leftDataSetId;

    /**
     * Maps a dimension number to a view id, the shape RuleFunction.getViewId reads.
     */
    private Map<String, Long> viewMap;

    private AnalysisContext analysisContext;

    private ReportShowBizRuleMemberBo leftMember;

    /**
     * Right-side items, each with its own members, aggregation and values.
     */
    private List<ReportShowBizRuleMemberBo> rightMembers;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFormulaString(String formulaString) {
        this.formulaString = formulaString;
    }

    public String getMainDimensionNum() {
        return mainDimensionNum;
    }

    public void setMainDimensionNum(String mainDimensionNum) {
        this.mainDimensionNum = mainDimensionNum;
    }

    public void setFunction(List<RuleFunction> function) {
        this.function = function;
    }

    public void setLeftMemberCollect(Map<String, Set<String>> leftMemberCollect) {
        this.leftMemberCollect = leftMemberCollect;
    }

    public void setLeftDataSetId(Long leftDataSetId) {
        this.leftDataSetId = leftDataSetId;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    public void setAnalysisContext(AnalysisContext analysisContext) {
        this.analysisContext = analysisContext;
    }

    public ReportShowBizRuleMemberBo getLeftMember() {
        return leftMember;
    }

    public void setLeftMember(ReportShowBizRuleMemberBo leftMember) {
        this.leftMember = leftMember;
    }

    public List<ReportShowBizRuleMemberBo> getRightMembers() {
        return rightMembers;
    }

    public void setRightMembers(List<ReportShowBizRuleMemberBo> rightMembers) {
        this.rightMembers = rightMembers;
    }
}
