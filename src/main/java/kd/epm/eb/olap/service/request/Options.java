/*
 * Bundles the per-call switches for an OLAP service request: algorithm aggregation, use of
 * analysis-model data with its context, skipping the trust check, analysis view, rule filtering,
 * aggregation, calculate-only, report export, mobile approval, and a per-dimension view id map.
 * The constructor and field initializers give every flag a non-null starting value, and the
 * setters simply overwrite them. Only viewMap and analysisContext start as null.
 */
package kd.epm.eb.olap.service.request;

import java.io.Serializable;
import java.util.Map;

import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.utils.JSONUtils;

public class Options implements Serializable {

    /**
     * Fixed so that serialized instances keep deserializing as long as the fields stay compatible.
     */
    private static final long serialVersionUID = -7158281699536715516L;

    /**
     * 是否使用算法汇总
     */
    private Boolean useAlgoAgg;

    /**
     * 是否使用分析模型的数据
     */
    private Boolean useAnalysis;

    /**
     * 分析模型上下文
     */
    private AnalysisContext analysisContext;

    /**
     * 是否跳过信任判断
     */
    private Boolean skipTrust;

    /**
     * 是否分析视图
     */
    private Boolean isAnalysisView;

    /**
     * 是否过滤规则
     */
    private Boolean isNeedFilterRule;

    /**
     * 是否汇总计算
     */
    private Boolean isAgg;

    /**
     * 只计算
     */
    private Boolean onlyCalc;


    /**
     * Initialized at the field rather than in the constructor; both start as false.
     */
    private Boolean isReportExport = false;

    private Boolean isMobApprove = false;

    // 查询维度对应视图id
    private Map<String, Long> viewMap;

    /**
     * Rule filtering and aggregation start as true, so they stay on unless a caller turns them
     * off. Every other flag starts as false.
     */
    public Options() {
        this.useAlgoAgg = false;
        this.useAnalysis = false;
        this.isAnalysisView = false;
        this.isNeedFilterRule = true;
        this.isAgg = true;
        this.onlyCalc = false;
        this.skipTrust = false;
    }

    /**
     * Getters return the wrapper type. After a setter is given null, the getter returns null, and
     * unboxing that in a condition throws NullPointerException.
     */
    public Boolean getUseAlgoAgg() {
        return useAlgoAgg;
    }

    public void setUseAlgoAgg(Boolean useAlgoAgg) {
        this.useAlgoAgg = useAlgoAgg;
    }

    public Boolean getUseAnalysis() {
        return useAnalysis;
    }

    public void setUseAnalysis(Boolean useAnalysis) {
        this.useAnalysis = useAnalysis;
    }

    public AnalysisContext getAnalysisContext() {
        return analysisContext;
    }

    public void setAnalysisContext(AnalysisContext analysisContext) {
        this.analysisContext = analysisContext;
    }

    public Boolean getSkipTrust() {
        return skipTrust;
    }

    public void setSkipTrust(Boolean skipTrust) {
        this.skipTrust = skipTrust;
    }

    public Boolean getAnalysisView() {
        return isAnalysisView;
    }

    public void setAnalysisView(Boolean analysisView) {
        isAnalysisView = analysisView;
    }

    public Boolean getNeedFilterRule() {
        return isNeedFilterRule;
    }

    public void setNeedFilterRule(Boolean needFilterRule) {
        isNeedFilterRule = needFilterRule;
    }

    public Boolean getAgg() {
        return isAgg;
    }

    public void setAgg(Boolean agg) {
        isAgg = agg;
    }

    /**
     * Prints only some flags: skipTrust, analysisContext, isReportExport and isMobApprove are left
     * out of the text.
     */
    @Override
    public String toString() {
        return "Options{" +
                "useAlgoAgg=" + useAlgoAgg +
                ", useAnalysis=" + useAnalysis +
                ", isAnalysisView=" + isAnalysisView +
                ", isNeedFilterRule=" + isNeedFilterRule +
                ", isAgg=" + isAgg +
                ", onlyCalc=" + onlyCalc +
                ", viewMap=" + JSONUtils.toString(viewMap) +
                '}';
    }

    /**
     * Takes a primitive, so onlyCalc can never be set to null here. Together with the constructor
     * default of false, the unboxing in getOnlyCalc always has a value.
     */
    public void setOnlyCalc(boolean onlyCalc) {
        this.onlyCalc = onlyCalc;
    }

    public boolean getOnlyCalc() {
        return this.onlyCalc;
    }

    public Boolean getReportExport() {
        return isReportExport;
    }

    public void setReportExport(Boolean reportExport) {
        isReportExport = reportExport;
    }

    public Boolean getMobApprove() {
        return isMobApprove;
    }

    public void setMobApprove(Boolean mobApprove) {
        isMobApprove = mobApprove;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }
}
