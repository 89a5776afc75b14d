package kd.epm.eb.common.rule.edit;

import java.io.Serializable;
import java.util.List;

/**
 * A member reference of a rule formula: the member number in the main dimension and the members
 * of the other dimensions.
 */
public class FormulaPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The member number in the main dimension.
     */
    private String numberString;

    /**
     * No setter; nothing in this class assigns it, so read it with a null check.
     */
    private List<FormulaMembPojo> notMainMemberList;

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public List<FormulaMembPojo> getNotMainMemberList() {
        return notMainMemberList;
    }
}
