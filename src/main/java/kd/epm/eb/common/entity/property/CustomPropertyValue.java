package kd.epm.eb.common.entity.property;

import java.io.Serializable;

/**
 * One value of a custom property (eb_custompropertyvalue row). The global order numbers every value
 * of the dimension's properties from 1, property by property; the engine stores it as the member's
 * property column.
 */
public class CustomPropertyValue implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * No equals or hashCode: list lookups match the same instance only.
     */
    private final Long id;
    private final Long propertyId;
    private final String propertyNumber;
    private final String number;
    private final String name;
    /**
     * From 1 within a dimension: property A with 2 values and B with 3 give 1-2 and 3-5.
     */
    private final int globalOrder;

    public CustomPropertyValue(Long id, Long propertyId, String propertyNumber, String number, String name,
            int globalOrder) {
        this.id = id;
        this.propertyId = propertyId;
        this.propertyNumber = propertyNumber;
        this.number = number;
        this.name = name;
        this.globalOrder = globalOrder;
    }

    public Long getId() {
        return id;
    }

    public String getPropertyNumber() {
        return propertyNumber;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public int getGlobalOrder() {
        return globalOrder;
    }
}
