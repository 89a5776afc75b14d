package kd.epm.eb.common.f7;

import java.io.Serializable;
import java.util.List;

/**
 * The scope condition of one dimension in a rule's use scope (JSON bean): the dimension number and
 * its member ranges.
 */
public class FormulaCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimensionNumber;

    private List<MemberCondition> memberList;

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    /**
     * Null until set. A bean read from JSON that has no memberList keeps it null.
     */
    public List<MemberCondition> getMemberList() {
        return memberList;
    }

    public void setMemberList(List<MemberCondition> memberList) {
        this.memberList = memberList;
    }
}
