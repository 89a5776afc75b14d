/*
 * Serializable holder for one display cell: a dimension-to-member map and the value already
 * rendered as text. It has only getters and setters, and the setter stores the caller's map
 * itself, so later changes to that map show through.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;
import java.util.Map;

/**
 * A cell for display: its member per dimension and its value as text.
 */
public class CellPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, String> dimensionAndMemberStringMap;

    private String valueString;

    public Map<String, String> getDimensionAndMemberStringMap() {
        return dimensionAndMemberStringMap;
    }

    public void setDimensionAndMemberStringMap(Map<String, String> dimensionAndMemberStringMap) {
        this.dimensionAndMemberStringMap = dimensionAndMemberStringMap;
    }

    public String getValueString() {
        return valueString;
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }
}
