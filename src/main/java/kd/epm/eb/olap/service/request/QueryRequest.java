/*
 * Holds the scope of a cube read in plain mutable fields. Callers fill them through a constructor
 * or the setters and read them back through the getters. Subclasses add calculation or drill
 * inputs and extend toString. The class is Serializable with a fixed serialVersionUID, so a
 * request can be passed along as a serialized object.
 */
package kd.epm.eb.olap.service.request;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * A cube read: the model and dataset, the members to read per dimension, the views the members
 * are taken from, and optionally the dimensions to return (the dataset's order when empty).
 */
public class QueryRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelId;

    private Long datasetId;

    // 查询范围：维度编码 -> 成员编码
    private Map<String, Set<String>> memberInfo;

    // 查询维度对应视图id
    private Map<String, Long> viewMap;

    // callers that set none (rule trace, the engine's mock calculation) run with the default options
    private Options options = new Options();

    /**
     * Only the five-argument constructor or setSelectDims sets this; otherwise it stays null.
     */
    private List<String> selectDims;

    public QueryRequest() {
    }

    /**
     * Leaves viewMap and selectDims null, while options keep their default instance.
     */
    public QueryRequest(Long modelId, Long datasetId, Map<String, Set<String>> memberInfo) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.memberInfo = memberInfo;
    }

    /**
     * The only constructor that takes views and returned dimensions; options still start as the
     * default instance.
     */
    public QueryRequest(Long modelId, Long datasetId, Map<String, Long> viewMap,
                        Map<String, Set<String>> memberInfo, List<String> selectDims) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.viewMap = viewMap;
        this.memberInfo = memberInfo;
        this.selectDims = selectDims;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Map<String, Set<String>> getMemberInfo() {
        return memberInfo;
    }

    public void setMemberInfo(Map<String, Set<String>> memberInfo) {
        this.memberInfo = memberInfo;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    public Options getOptions() {
        return options;
    }

    /**
     * Replaces the default instance outright, so passing null makes getOptions return null.
     */
    public void setOptions(Options options) {
        this.options = options;
    }

    public List<String> getSelectDims() {
        return selectDims;
    }

    public void setSelectDims(List<String> selectDims) {
        this.selectDims = selectDims;
    }

    /**
     * The view map is rendered through JsonUtils, while memberInfo and options use their own
     * toString. Using the simple class name makes subclass output start with the subclass, for
     * example AlgoCalcRequest{...}.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "modelId=" + modelId +
                ", datasetId=" + datasetId +
                ", memberInfo=" + memberInfo +
                ", viewMap=" + JsonUtils.getJsonString(viewMap) +
                ", selectDims=" + selectDims +
                ", options=" + options +
                '}';
    }
}
