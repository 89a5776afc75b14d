/*
 * Serializable carrier for a display cube query: the model id, one member per dimension, a member
 * set per dimension, and a flag for expanding to leaves. It has only getters and setters, with no
 * checks or copies.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * A cube query for display: the model, the member (or members) per dimension, and whether members
 * are expanded to their leaves.
 */
public class OlapPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelIdLong;

    /**
     * Single-member form of the query, dimension number to member number.
     */
    private Map<String, String> dimensionAndMemberNumberMap;

    /**
     * Several members per dimension; nothing here keeps it consistent with the single-member map.
     */
    private Map<String, Set<String>> dimensionAndMemberNumberSetMap;

    /**
     * Boxed, so it may be null as well as true or false; code that unboxes it must handle null.
     */
    private Boolean leafMemberBoolean;

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public void setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
    }

    public Map<String, String> getDimensionAndMemberNumberMap() {
        return dimensionAndMemberNumberMap;
    }

    public void setDimensionAndMemberNumberMap(Map<String, String> dimensionAndMemberNumberMap) {
        this.dimensionAndMemberNumberMap = dimensionAndMemberNumberMap;
    }

    public Map<String, Set<String>> getDimensionAndMemberNumberSetMap() {
        return dimensionAndMemberNumberSetMap;
    }

    public void setDimensionAndMemberNumberSetMap(Map<String, Set<String>> dimensionAndMemberNumberSetMap) {
        this.dimensionAndMemberNumberSetMap = dimensionAndMemberNumberSetMap;
    }

    public Boolean getLeafMemberBoolean() {
        return leafMemberBoolean;
    }

    public void setLeafMemberBoolean(Boolean leafMemberBoolean) {
        this.leafMemberBoolean = leafMemberBoolean;
    }
}
