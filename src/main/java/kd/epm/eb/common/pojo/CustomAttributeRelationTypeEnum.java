package kd.epm.eb.common.pojo;

/**
 * How several property values of one member range condition combine: AND takes the members
 * that have all of them, OR those that have any.
 */
public enum CustomAttributeRelationTypeEnum {
    AND,
    OR;

    /**
     * The relation named by the text (any case); anything else is OR.
     */
    public static CustomAttributeRelationTypeEnum getByValue(String value) {
        return value != null && "AND".equalsIgnoreCase(value.trim()) ? AND : OR;
    }
}
