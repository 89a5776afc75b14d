/*
 * Carries one group of a floating query as a serializable bean: the model and dataset it runs
 * against, a per-dimension member scope, the dimensions that float within the group, a
 * fixed-dimension block, a range type, a top-item filter flag and a per-dimension view id map.
 * Callers fill it through setters, and nothing here validates or derives values. Until set,
 * number, modelId, datasetId, memberInfo, floatDims, fixedDim and viewMap are null, while seq and
 * rangeType are 0 and filterTopItems is false.
 */
package kd.epm.eb.olap.service.request;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.utils.base.JsonUtils;

public class FloatQueryRequest implements Serializable {

    // 组的标识
    private String number;
    // 组顺序
    private int seq = 0;

    private Long modelId;  // 模型id
    private Long datasetId;

    // 组的查询范围
    private Map<String, Set<String>> memberInfo;

    // 每个组浮动的维度
    private List<String> floatDims;

    /**
     * Fixed dimensions and their members, kept in the nested FixedDim holder.
     */
    private FixedDim fixedDim;

    // 范围类型
    private int rangeType;

    /**
     * Defaults to false and changes only through setFilterTopItems.
     */
    private boolean filterTopItems;

    // 查询维度对应视图id
    private Map<String, Long> viewMap;


    public int getRangeType() {
        return rangeType;
    }

    public void setRangeType(int rangeType) {
        this.rangeType = rangeType;
    }

    public boolean isFilterTopItems() {
        return filterTopItems;
    }

    public void setFilterTopItems(boolean filterTopItems) {
        this.filterTopItems = filterTopItems;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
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

    public List<String> getFloatDims() {
        return floatDims;
    }

    public void setFloatDims(List<String> floatDims) {
        this.floatDims = floatDims;
    }

    public FixedDim getFixedDim() {
        return fixedDim;
    }

    public void setFixedDim(FixedDim fixedDim) {
        this.fixedDim = fixedDim;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    @Override
    public String toString() {
        // datasetId is printed under the label bizModelId, so search logs by that key. viewMap
        // goes through JsonUtils, while the other maps and lists rely on their own toString.
        return "FloatQueryRequest{" +
                "number='" + number + '\'' +
                ", seq=" + seq +
                ", modelId=" + modelId +
                ", bizModelId=" + datasetId +
                ", floatDims=" + floatDims +
                ",floatMemberInfo" + memberInfo +
                ", fixedDim=" + fixedDim +
                ", rangeType=" + rangeType +
                ", filterTopItems=" + filterTopItems +
                ", viewMap=" + JsonUtils.getJsonString(viewMap) +
                '}';
    }

    /**
     * Holds dimension numbers and member-number lists as two separate lists. The class does not
     * link them, so any pairing by position is left to the code that fills and reads them.
     */
    public static class FixedDim implements Serializable {
        private List<String> dimNumbers;
        private List<List<String>> memberNumbers;

        public List<String> getDimNumbers() {
            return dimNumbers;
        }

        public void setDimNumbers(List<String> dimNumbers) {
            this.dimNumbers = dimNumbers;
        }

        public List<List<String>> getMemberNumbers() {
            return memberNumbers;
        }

        public void setMemberNumbers(List<List<String>> memberNumbers) {
            this.memberNumbers = memberNumbers;
        }

        @Override
        public String toString() {
            return "FixedDim{" +
                    "dimNumbers=" + dimNumbers +
                    ", memberNumbers=" + memberNumbers +
                    '}';
        }
    }
}
