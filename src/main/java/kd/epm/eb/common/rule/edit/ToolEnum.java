package kd.epm.eb.common.rule.edit;

import java.util.EnumSet;
import java.util.Set;

/**
 * The formula functions that other functions may be nested in, used while checking a formula.
 */
public enum ToolEnum {

    /**
     * Each code is the same text as its constant name.
     */
    SumRange("SumRange"),
    AVGRange("AVGRange"),
    AVGRangeS("AVGRangeS"),
    MaxRange("MaxRange"),
    MinRange("MinRange"),
    IRR("IRR"),
    NPV("NPV"),
    List("List"),
    Member("Member"),
    PeriodShift("PeriodShift"),
    Date("Date"),
    GetName("GetName"),
    GetNumber("GetNumber");

    /** Functions that take a set of members (List gathers such sets for them). */
    private static final Set<ToolEnum> RANGE_FUNCTIONS = EnumSet.of(SumRange, AVGRange, AVGRangeS, MaxRange,
            MinRange, IRR, NPV, List);

    /** Functions that read a member's name or number. */
    private static final Set<ToolEnum> NAME_NUMBER_FUNCTIONS = EnumSet.of(GetName, GetNumber);

    private final String code;

    ToolEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Whether the function takes member sets, so set functions may be nested in it.
     */
    public static boolean rangeFunctionBoolean(ToolEnum tool) {
        // Null is never a range function.
        return tool != null && RANGE_FUNCTIONS.contains(tool);
    }

    /**
     * Null is false.
     */
    public static boolean getNumberAndGetNameFunctionBoolean(ToolEnum tool) {
        return tool != null && NAME_NUMBER_FUNCTIONS.contains(tool);
    }

    /**
     * Whether a member function (GetName, GetNumber) may be nested in the function: only in
     * another member function.
     */
    public static boolean memberFunctionBoolean(ToolEnum tool) {
        // Same set as getNumberAndGetNameFunctionBoolean. GetName may sit inside GetNumber, but
        // not inside SumRange.
        return getNumberAndGetNameFunctionBoolean(tool);
    }
}
