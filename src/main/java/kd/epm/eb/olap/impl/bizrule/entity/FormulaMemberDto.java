package kd.epm.eb.olap.impl.bizrule.entity;

import java.io.Serializable;

/**
 * One member of a rule formula item, stored as JSON in eb_bizrulesetacc.dimenstionjsonfix: the
 * member's id, number, long number and name, its dimension, the view it was picked from, and
 * whether it is a period variable rather than a fixed member.
 */
public class FormulaMemberDto implements Serializable {

    /**
     * Changing it makes instances serialized before unreadable.
     */
    private static final long serialVersionUID = 1L;

    private Long id;

    private String number;

    /**
     * Kept apart from number; the two are set on their own.
     */
    private String longNumber;

    private String name;

    private String dimNumber;

    private String dimShortNumber;

    /**
     * May differ from the view a member is looked up in later.
     */
    private Long viewId;

    /**
     * A primitive, so a new object starts as false, a fixed member.
     */
    private boolean variable;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimShortNumber() {
        return dimShortNumber;
    }

    public void setDimShortNumber(String dimShortNumber) {
        this.dimShortNumber = dimShortNumber;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public boolean getVariable() {
        return variable;
    }

    public void setVariable(boolean variable) {
        this.variable = variable;
    }
}
