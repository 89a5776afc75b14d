package kd.epm.eb.common.enums.ruleFunctionEnums;

/**
 * The rule functions kept with their settings in the rule's function table; the constant's name
 * is the function name.
 */
public enum RuleFunctionEnum {

    CurrMBR(RuleFunctionTypeEnum.Member),
    Parent(RuleFunctionTypeEnum.Member),
    Ancestor(RuleFunctionTypeEnum.Member),
    GetName(RuleFunctionTypeEnum.Text),
    GetNumber(RuleFunctionTypeEnum.Text),
    IsChild(RuleFunctionTypeEnum.Bool),
    Count(RuleFunctionTypeEnum.Numeric),
    RecognitionP(RuleFunctionTypeEnum.Numeric),
    RecognitionPC(RuleFunctionTypeEnum.Numeric),
    RecognitionSP(RuleFunctionTypeEnum.Numeric);

    private final RuleFunctionTypeEnum functionType;

    RuleFunctionEnum(RuleFunctionTypeEnum functionType) {
        this.functionType = functionType;
    }

    /**
     * The function name is the constant's name, so renaming a constant renames the function.
     */
    public String getName() {
        return name();
    }

    public RuleFunctionTypeEnum getFunctionType() {
        return functionType;
    }

    /**
     * The function with this name, or null when there is none.
     */
    public static RuleFunctionEnum getFunctionEnumByNameNoError(String name) {
        for (RuleFunctionEnum value : values()) {
            // The match is case-sensitive, so "currmbr" finds nothing. Unlike valueOf, an unknown
            // or null name gives null instead of throwing.
            if (value.name().equals(name)) {
                return value;
            }
        }
        return null;
    }
}
