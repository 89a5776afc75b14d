/*
 * An immutable pair of a dimension number and one page of its member numbers; the list is kept as
 * given, not copied.
 */
package kd.epm.eb.olap.entity;

import java.util.List;

/**
 * One page of members of one dimension.
 */
public class DimPage {

    private final String dimNumber;

    private final List<String> members;

    public DimPage(String dimNumber, List<String> members) {
        this.dimNumber = dimNumber;
        this.members = members;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public List<String> getMembers() {
        return members;
    }
}
