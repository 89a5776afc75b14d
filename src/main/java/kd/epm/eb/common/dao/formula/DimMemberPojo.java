/*
 * Serializable bean naming one member by its dimension number, member number and name.
 * FormulaMemberPojo lists one per referenced dimension.
 */
package kd.epm.eb.common.dao.formula;

import java.io.Serializable;

/**
 * One member of a rule function's member group (JSON bean).
 */
public class DimMemberPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * This pairs with number to identify the member, since member numbers are looked up per
     * dimension elsewhere in these caches.
     */
    private String dimNumber;

    private String number;

    private String name;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
