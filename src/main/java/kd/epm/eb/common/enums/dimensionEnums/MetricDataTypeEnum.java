/*
 * Maps the stored "datatype" text of a metric member to a type and groups the types into number,
 * text and date kinds. Each check looks the index up with getByIndex, so an unknown or null index
 * belongs to none of the three kinds.
 */
package kd.epm.eb.common.enums.dimensionEnums;

/**
 * The data type of a metric member (its "datatype").
 */
public enum MetricDataTypeEnum {

    CURRENCY("1"),
    NONMONETARY("2"),
    RATE("3"),
    DATE("4"),
    TEXT("5"),
    ENUM("6");

    private final String index;

    MetricDataTypeEnum(String index) {
        this.index = index;
    }

    /**
     * The type with this index, or null.
     */
    public static MetricDataTypeEnum getByIndex(String index) {
        for (MetricDataTypeEnum value : values()) {
            if (value.index.equals(index)) {
                return value;
            }
        }
        return null;
    }

    public static boolean isNumber(String index) {
        MetricDataTypeEnum type = getByIndex(index);
        // Currency, non-monetary and rate all hold numbers: index "3" resolves to RATE and counts
        // as a number.
        return type == CURRENCY || type == NONMONETARY || type == RATE;
    }

    public static boolean isString(String index) {
        MetricDataTypeEnum type = getByIndex(index);
        return type == TEXT || type == ENUM;
    }

    public static boolean isDate(String index) {
        return DATE == getByIndex(index);
    }
}
