package kd.epm.eb.common.rule.edit;

import java.io.Serializable;

/**
 * A member of a non-main dimension in a rule formula's member reference.
 */
public class FormulaMembPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimNumber;

    /**
     * The member id kept as text.
     */
    private String memberIdString;

    /**
     * The member number in dimNumber.
     */
    private String numberString;

    public String getDimNumber() {
        return dimNumber;
    }

    public String getMemberIdString() {
        return memberIdString;
    }

    public String getNumberString() {
        return numberString;
    }
}
