package kd.epm.eb.common.constant;

import java.math.BigDecimal;

/**
 * Constants of budget values.
 */
public class BgConstant {

    /**
     * Bounds a numeric value must stay strictly inside: a DECIMAL(23,10) cell holds 13 integer
     * digits.
     */
    public static final BigDecimal MAX_VALUE = new BigDecimal("9999999999999");

    /**
     * Mirror of MAX_VALUE: thirteen nines, negative.
     */
    public static final BigDecimal MIN_VALUE = new BigDecimal("-9999999999999");
}
