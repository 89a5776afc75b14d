package kd.epm.eb.common.rule.showbizrule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.enums.AggType;
import kd.epm.eb.common.enums.RealDataType;

/**
 * One side item of a shown rule (the left cell or a right-side item): its member key, the
 * dataset and members it reads, how it aggregates, and the values found for it.
 */
public class ReportShowBizRuleMemberBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String memberKey;

    private String name;

    private String accountName;

    private Long dataSetId;

    private String[] dimensionNums;

    /**
     * One member per dimension, where dimToMemMap allows several.
     */
    private Map<String, String> dimNumberToMemberNumber;

    private Map<String, Set<String>> dimToMemMap;

    /**
     * A value can be traced back to a single cell only while every dimension has one member.
     */
    private boolean canTraceBack = true;

    private boolean left;

    private AggType aggType;

    private RealDataType dataType;

    private String refFunctionKey;

    /**
     * Final and only appended to. Sized for the usual single value.
     */
    private final List<String> values = new ArrayList<>(1);

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public String[] getDimensionNums() {
        return dimensionNums;
    }

    public void setDimensionNums(String[] dimensionNums) {
        this.dimensionNums = dimensionNums;
    }

    public Map<String, String> getDimNumberToMemberNumber() {
        return dimNumberToMemberNumber;
    }

    public void setDimNumberToMemberNumber(Map<String, String> dimNumberToMemberNumber) {
        this.dimNumberToMemberNumber = dimNumberToMemberNumber;
    }

    public Map<String, Set<String>> getDimToMemMap() {
        return dimToMemMap;
    }

    public void setDimToMemMap(Map<String, Set<String>> dimToMemMap) {
        this.dimToMemMap = dimToMemMap;
    }

    /**
     * Starts true. It should be false once any dimension holds more than one member.
     */
    public void setCanTraceBack(boolean canTraceBack) {
        this.canTraceBack = canTraceBack;
    }

    public void setLeft(boolean left) {
        this.left = left;
    }

    public AggType getAggType() {
        return aggType;
    }

    public void setAggType(AggType aggType) {
        this.aggType = aggType;
    }

    public void setDataType(RealDataType dataType) {
        this.dataType = dataType;
    }

    public void setRefFunctionKey(String refFunctionKey) {
        this.refFunctionKey = refFunctionKey;
    }

    public void addValue(String value) {
        // Duplicates and nulls are kept, in the order added.
        values.add(value);
    }

    public List<String> getValues() {
        // The live list, so changes to it show in getValue.
        return values;
    }

    /**
     * The value found: null when none, the value itself when one, the values joined with ","
     * when the item covers several cells.
     */
    public Object getValue() {
        if (values.isEmpty()) {
            return null;
        }
        // A single value is returned as it is, null included.
        if (values.size() == 1) {
            return values.get(0);
        }
        // E.g. ["1", "2.5"] gives "1,2.5". A value that holds "," can't be told apart afterwards.
        return String.join(",", values);
    }
}
