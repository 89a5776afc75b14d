/*
 * Describes one item on the right side of a rule: its member key, aggregation type, period shift
 * and offset, data set, the formula members it references, and maps of referenced and
 * filter-referenced members. getDataType works out the value type lazily from the metric member
 * among the formula members and keeps it. Three getters hand out read-only views, while
 * formulaMemberList and refMemberMap are returned as the stored objects.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.enums.RealDataType;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;

public class RuleRightItemDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String memberKey;

    /**
     * aggType and periodshift have no setters; only the five-argument constructor sets them, and
     * they stay 0 and false after the no-argument one.
     */
    private int aggType;

    private boolean periodshift;

    private Long dataSetId;

    private Integer periodOffset;

    private List<String> skipDimList;

    private boolean isLoop;

    private List<String> functionRefDimList;

    private List<FormulaMemberDto> formulaMemberList;

    private Map<String, Set<String>> refMemberMap;

    private Map<String, Set<String>> filterRefMemberMap;

    private String refFunctionKey;

    private Map<String, Long> refFunctionDimView;

    private boolean yvRelationHasMem;

    /**
     * Filled only by getDataType on its first call; there is no setter.
     */
    private RealDataType dataType;

    public RuleRightItemDto() {
        super();
    }

    public RuleRightItemDto(String memberKey, int aggType, boolean periodshift, List<FormulaMemberDto> formulaMemberList, Map<String, Set<String>> refMemberMap) {
        super();
        this.memberKey = memberKey;
        this.aggType = aggType;
        this.periodshift = periodshift;
        this.formulaMemberList = formulaMemberList;
        this.refMemberMap = refMemberMap;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public int getAggType() {
        return aggType;
    }

    public RealDataType getDataType() {
        // Computed once, so after the first call, later changes to formulaMemberList do not change
        // the returned type.
        if (dataType == null) {
            // BigDecimal is the result when there are no formula members, none belongs to the
            // metric dimension, the metric record is not found, or its datatype matches none of
            // the three checks below.
            dataType = RealDataType.BigDecimal;
            if (formulaMemberList != null && !formulaMemberList.isEmpty()) {
                // Only the first formula member whose dimension number equals the metric
                // dimension's number is used, and any later metric members are ignored.
                Optional<FormulaMemberDto> optional = formulaMemberList.stream().filter(dto -> SysDimensionEnum.Metric.getNumber().equals(dto.getDimNumber())).findFirst();
                if (optional.isPresent()) {
                    FormulaMemberDto metricMemberDto = optional.get();
                    Long id = metricMemberDto.getId();
                    // Loads the metric tree record by the member's id through the platform's
                    // cached loader, then reads its datatype field.
                    DynamicObject doj = BusinessDataServiceHelper.loadSingleFromCache(id, "epm_metricmembertree");
                    if (doj != null) {
                        String datatype = doj.getString("datatype");
                        if (MetricDataTypeEnum.isNumber(datatype)) {
                            dataType = RealDataType.BigDecimal;
                        } else if (MetricDataTypeEnum.isString(datatype)) {
                            dataType = RealDataType.String;
                        } else if (MetricDataTypeEnum.isDate(datatype)) {
                            dataType = RealDataType.Date;
                        }
                    }
                }
            }
        }
        return dataType;
    }

    public Integer getPeriodOffset() {
        return periodOffset;
    }

    public void setPeriodOffset(Integer periodOffset) {
        this.periodOffset = periodOffset;
    }

    public boolean isPeriodshift() {
        return periodshift;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public List<String> getSkipDimList() {
        if (skipDimList != null) {
            // Callers cannot change the returned view, but it still reflects later changes to the
            // list passed to setSkipDimList; a null list yields null rather than an empty list.
            return Collections.unmodifiableList(skipDimList);
        }
        return null;
    }

    public void setSkipDimList(List<String> skipDimList) {
        this.skipDimList = skipDimList;
    }

    public boolean isLoop() {
        return isLoop;
    }

    public void setLoop(boolean loop) {
        isLoop = loop;
    }

    public List<String> getFunctionRefDimList() {
        if (functionRefDimList != null) {
            return Collections.unmodifiableList(functionRefDimList);
        }
        return null;
    }

    public void setFunctionRefDimList(List<String> functionRefDimList) {
        this.functionRefDimList = functionRefDimList;
    }

    public List<FormulaMemberDto> getFormulaMemberList() {
        return formulaMemberList;
    }

    public void setFormulaMemberList(List<FormulaMemberDto> formulaMemberList) {
        this.formulaMemberList = formulaMemberList;
    }

    public Map<String, Set<String>> getRefMemberMap() {
        // Unlike the wrapped getters, this returns the stored map itself, so changes a caller
        // makes affect this item.
        return refMemberMap;
    }

    public void setRefMemberMap(Map<String, Set<String>> refMemberMap) {
        this.refMemberMap = refMemberMap;
    }

    public Map<String, Set<String>> getFilterRefMemberMap() {
        if (filterRefMemberMap != null) {
            return Collections.unmodifiableMap(filterRefMemberMap);
        }
        return null;
    }

    public void setFilterRefMemberMap(Map<String, Set<String>> filterRefMemberMap) {
        this.filterRefMemberMap = filterRefMemberMap;
    }

    public void setRefFunctionKey(String refFunctionKey) {
        this.refFunctionKey = refFunctionKey;
    }

    public String getRefFunctionKey() {
        return refFunctionKey;
    }

    public Map<String, Long> getRefFunctionDimView() {
        return refFunctionDimView;
    }

    public void setRefFunctionDimView(Map<String, Long> refFunctionDimView) {
        this.refFunctionDimView = refFunctionDimView;
    }

    public boolean isYvRelationHasMem() {
        return yvRelationHasMem;
    }

    public void setYvRelationHasMem(boolean yvRelationHasMem) {
        this.yvRelationHasMem = yvRelationHasMem;
    }
}
