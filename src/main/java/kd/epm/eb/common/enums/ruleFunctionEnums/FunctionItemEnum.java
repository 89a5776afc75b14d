package kd.epm.eb.common.enums.ruleFunctionEnums;

/**
 * The items of a rule function's stored values; each key is the name the value is stored under.
 */
public enum FunctionItemEnum {

    /** The account range (a JSON FormulaMemberPojo). */
    ACCOUNT("account"),
    /** The tax rate. */
    TAXRATE("taxrate"),
    /** The number of tax periods. */
    RETURNPERIODNUM("returnperiodnum"),
    /** The period in which the invoice is issued. */
    CONFIRMPERIOD("confirmperiod"),
    /** The collection rows (JSON list of cycle and scale). */
    RETURNENTITY("returnentity"),
    /** The collection cycle of a row. */
    RETURNCYCLE("returncycle"),
    /** The collection scale of a row. */
    RETURNSCALE("returnscale"),
    /** The collection periods (a JSON FormulaMemberPojo). */
    RETURNPERIOD("returnperiod"),
    /** The dimension number. */
    DIMENSIONLIST("dimensionlist"),
    /** Member numbers, comma separated. */
    DIMEMBER("dimmember"),
    /** Member ranges (Base64 of a serialized list of MemberCondition). */
    DIMEMBERRANGE("dimmemberrange"),
    /** A group of members of several dimensions (a JSON FormulaMemberPojo). */
    DIMGROUP("dimgroup"),
    /** A nested relation function. */
    RELATIONFUN("relationfun"),
    /** A nested string function. */
    STRINGFUN("stringfun");

    private final String key;

    /**
     * The key is the name the value is stored under. Renaming it stops values already saved under
     * the old key from being read.
     */
    FunctionItemEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
