package kd.epm.eb.common.enums;

/**
 * The Java kind of a cell value.
 */
public enum RealDataType {
    /**
     * The constant names match the Java classes of the values they stand for.
     */
    BigDecimal,
    String,
    Date
}
