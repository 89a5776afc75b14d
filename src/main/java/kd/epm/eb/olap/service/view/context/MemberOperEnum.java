/*
 * Operation modes for member saving: add only, update only, or both, each paired with a numeric
 * sign and a matching string number.
 */
package kd.epm.eb.olap.service.view.context;

public enum MemberOperEnum {
    ADD(0, "ADD"),

    UPDATE(1, "UPDATE"),

    ADD_AND_UPDATE(2, "ADD_AND_UPDATE");

    private final int sign;
    private final String number;

    MemberOperEnum(int s, String n) {
        this.sign = s;
        this.number = n;
    }

    public int getSign() {
        return sign;
    }

    public String getNumber() {
        return number;
    }
}
