package kd.epm.eb.common.f7;

import java.io.Serializable;

/**
 * One member range of a rule's scope condition (JSON bean): a member number (or, when prop is set,
 * a property value, named by its long number), the range index (a RangeEnum index as text) and
 * the view it was picked in.
 */
public class MemberCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;

    /**
     * The range is text, for example "50" for RangeEnum.ALL. Parse it to an int before calling
     * RangeEnum.getRangeByVal.
     */
    private String range;

    private String viewId;

    private boolean prop;

    private String longnumber;

    /**
     * A no-argument constructor for JSON binding.
     */
    public MemberCondition() {
    }

    public MemberCondition(String number, String range) {
        this.number = number;
        this.range = range;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public String getViewId() {
        return viewId;
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }

    /**
     * The view id as a number; null when there is none.
     */
    public Long getViewIdLong() {
        // A null or blank view id gives null. Spaces are trimmed, so " 12 " gives 12, and
        // non-numeric text throws NumberFormatException.
        return viewId == null || viewId.trim().isEmpty() ? null : Long.valueOf(viewId.trim());
    }

    public void setViewIdLong(Long viewId) {
        this.viewId = viewId == null ? null : viewId.toString();
    }

    public boolean isProp() {
        return prop;
    }

    public void setProp(boolean prop) {
        this.prop = prop;
    }

    /**
     * The long number of the property value, for a property condition.
     */
    public String getLongnumber() {
        return longnumber;
    }

    public void setLongnumber(String longnumber) {
        this.longnumber = longnumber;
    }
}
