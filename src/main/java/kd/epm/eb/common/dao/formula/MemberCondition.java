package kd.epm.eb.common.dao.formula;

import java.io.Serializable;

/**
 * One member range of a rule function (kept Java-serialized in the function's values): a member
 * number, the range index (a RangeEnum index as text), the view it was picked in, and whether the
 * range is removed from the set instead of added.
 */
public class MemberCondition implements Serializable {

    /**
     * Instances are stored Java-serialized, so this id and the field names and types must stay for
     * stored functions to read back.
     */
    private static final long serialVersionUID = 1L;

    private String number;

    /**
     * Text, not a number: parse it before looking up the RangeEnum index.
     */
    private String range;

    /**
     * The view id as text.
     */
    private String viewId;

    /**
     * Boxed, so it is null when never set.
     */
    private Boolean removeBoolean;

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

    public Boolean getRemoveBoolean() {
        return removeBoolean;
    }

    public void setRemoveBoolean(Boolean removeBoolean) {
        this.removeBoolean = removeBoolean;
    }
}
