package kd.epm.eb.olap.impl.execute.impl.expr.panel;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * What the formula nodes need to build the display panels of a rule (IExpress.toPanel): the model,
 * the rule and its members and functions, the views, the member property cache, and for the trial
 * calculation of functions the left dataset, the left member scope and the analysis context. The
 * trial results are collected in funcValueMap (by function key) or, for functions without a key, in
 * showInPageFuncValueMap by their text and occurrence.
 */
public class PanelEnvironment {

    private IModelCacheHelper modelCache;
    private RuleDto ruleDto;
    private String ruleKey;
    /**
     * The maps start empty, so getters return null only after a setter was given null.
     */
    private Map<String, ReportShowBizRuleMemberBo> ruleMemberMap = new HashMap<>(16);
    private Map<String, RuleFunction> functionMap = new HashMap<>(16);
    private Map<String, Long> viewMap = new HashMap<>(16);
    private MemberPropCache memberPropCache;
    /**
     * Boxed, so null until setLeftDataSetId is called.
     */
    private Long leftDataSetId;
    private Map<String, Set<String>> leftMemberCollect = new HashMap<>(16);
    private AnalysisContext analysisContext;
    private Map<String, String> funcValueMap = new HashMap<>(16);
    /**
     * Kept beside showInPageFuncValueMap, both keyed by function text, for functions without a
     * key.
     */
    private Map<String, Integer> showInPageFuncCountMap = new HashMap<>(16);
    private Map<String, Map<Integer, String>> showInPageFuncValueMap = new HashMap<>(16);

    /**
     * A new unique key for a text panel.
     */
    public String createKey() {
        return GlobalIdUtil.genStringId();
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public void setModelCache(IModelCacheHelper modelCache) {
        this.modelCache = modelCache;
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    public void setRuleDto(RuleDto ruleDto) {
        this.ruleDto = ruleDto;
    }

    public String getRuleKey() {
        return ruleKey;
    }

    public void setRuleKey(String ruleKey) {
        this.ruleKey = ruleKey;
    }

    public Map<String, ReportShowBizRuleMemberBo> getRuleMemberMap() {
        return ruleMemberMap;
    }

    /**
     * Replaces the map itself; later changes to the passed map show here.
     */
    public void setRuleMemberMap(Map<String, ReportShowBizRuleMemberBo> ruleMemberMap) {
        this.ruleMemberMap = ruleMemberMap;
    }

    public Map<String, RuleFunction> getFunctionMap() {
        return functionMap;
    }

    public void setFunctionMap(Map<String, RuleFunction> functionMap) {
        this.functionMap = functionMap;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    public MemberPropCache getMemberPropCache() {
        return memberPropCache;
    }

    public void setMemberPropCache(MemberPropCache memberPropCache) {
        this.memberPropCache = memberPropCache;
    }

    public Long getLeftDataSetId() {
        return leftDataSetId;
    }

    public void setLeftDataSetId(Long leftDataSetId) {
        this.leftDataSetId = leftDataSetId;
    }

    public Map<String, Set<String>> getLeftMemberCollect() {
        return leftMemberCollect;
    }

    public void setLeftMemberCollect(Map<String, Set<String>> leftMemberCollect) {
        this.leftMemberCollect = leftMemberCollect;
    }

    public AnalysisContext getAnalysisContext() {
        return analysisContext;
    }

    public void setAnalysisContext(AnalysisContext analysisContext) {
        this.analysisContext = analysisContext;
    }

    /**
     * Returned live and without a setter: trial results are put straight into this map.
     */
    public Map<String, String> getFuncValueMap() {
        return funcValueMap;
    }

    public Map<String, Integer> getShowInPageFuncCountMap() {
        return showInPageFuncCountMap;
    }

    public Map<String, Map<Integer, String>> getShowInPageFuncValueMap() {
        return showInPageFuncValueMap;
    }
}
