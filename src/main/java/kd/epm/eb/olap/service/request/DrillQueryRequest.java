package kd.epm.eb.olap.service.request;

/**
 * A difference analysis drilled into one dimension: the members of drillDim in the member scope
 * are replaced by their children, and for each resulting cell the value under leadMember of
 * compareDim is compared with the value under compareMember.
 */
public class DrillQueryRequest extends QueryRequest {

    private static final long serialVersionUID = 1L;

    /**
     * Member numbers in memberInfo for this dimension are the ones replaced by their children.
     */
    private String drillDim;

    private String compareDim;

    private String leadMember;

    private String compareMember;

    public String getDrillDim() {
        return drillDim;
    }

    public void setDrillDim(String drillDim) {
        this.drillDim = drillDim;
    }

    public String getCompareDim() {
        return compareDim;
    }

    public void setCompareDim(String compareDim) {
        this.compareDim = compareDim;
    }

    public String getLeadMember() {
        return leadMember;
    }

    public void setLeadMember(String leadMember) {
        this.leadMember = leadMember;
    }

    public String getCompareMember() {
        return compareMember;
    }

    public void setCompareMember(String compareMember) {
        this.compareMember = compareMember;
    }

    @Override
    public String toString() {
        // The parent string ends with '}', so these fields follow after the closing brace.
        return super.toString() + ", drillDim=" + drillDim + ", compareDim=" + compareDim
                + ", leadMember=" + leadMember + ", compareMember=" + compareMember;
    }
}
