package kd.epm.eb.common.olapdao;

import java.io.Serializable;

/**
 * A dimension held at one member: cells that leave the dimension out take this member.
 */
public class FixMember implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both values are stored as given; null is not rejected.
     */
    private final String dimNumber;
    private final String memberNumber;

    public FixMember(String dimNumber, String memberNumber) {
        this.dimNumber = dimNumber;
        this.memberNumber = memberNumber;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    @Override
    public String toString() {
        // For example, dimension D1 held at member M1 prints "D1@M1".
        return dimNumber + "@" + memberNumber;
    }
}
