/*
 * Immutable holder for one custom property. MemberPropCache builds these from query rows and
 * indexes them by dimension number and property number.
 */
package kd.epm.eb.common.entity.property;

import java.io.Serializable;

/**
 * A custom member property of a dimension (eb_customproperty row).
 */
public class CustomProperty implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    /**
     * This is the dimension id, used by MemberPropCache to key valuesByDimId. It is set from the
     * resolved dimension rather than straight from the row.
     */
    private final Long dimensionId;
    private final String number;
    private final String name;

    public CustomProperty(Long id, Long dimensionId, String number, String name) {
        this.id = id;
        this.dimensionId = dimensionId;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
