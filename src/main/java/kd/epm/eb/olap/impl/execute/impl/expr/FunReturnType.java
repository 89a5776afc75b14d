/*
 * Gives the return types that rule functions can report and their display labels. getType maps a
 * metric data type string to one of these types.
 */
package kd.epm.eb.olap.impl.execute.impl.expr;

import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;

public enum FunReturnType {
    Tuple(new MultiLangEnumBridge("元祖","","")),
    Numeric(new MultiLangEnumBridge( "数值","","")),
    Boolean(new MultiLangEnumBridge("布尔","","")),

    String(new MultiLangEnumBridge("文本","","")),

    Date(new MultiLangEnumBridge("日期","","")),
    MemberSet(new MultiLangEnumBridge("成员集合","","")),
    Member(new MultiLangEnumBridge("成员","","")),

    Word(new MultiLangEnumBridge("保留字","","")),

    ;

    private final MultiLangEnumBridge name;

    FunReturnType(MultiLangEnumBridge name) {
        this.name = name;
    }

    public String getName() {
        return this.name.loadKDString();
    }

    /**
     * The string check runs first, then the date check. Any datatype that neither
     * MetricDataTypeEnum check accepts falls back to Numeric, so unknown types are treated as
     * numbers.
     */
    public static FunReturnType getType(String datatype) {
        if (MetricDataTypeEnum.isString(datatype)) {
            return String;
        } else if (MetricDataTypeEnum.isDate(datatype)) {
            return Date;
        } else {
            return Numeric;
        }
    }
}
