/*
 * Reads two per-template switches from eb_templateentity by template id: whether rules run and
 * whether check formulas run when a template is opened. A null or non-positive id, or a missing
 * record, falls back to a default, true for rules and false for check formulas.
 */
package kd.epm.eb.olap.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 模版相关变量
 */
public class TemplateParamUtils {
    /**
     * 打开模版时执行规则
     */
    public static final String runrulewhenopen = "runrulewhenopen";
    /**
     * 打开模版时运行审核公式
     */
    public static final String runexaminewhenopen = "runexaminewhenopen";

    /**
     * 是否打开报表时执行规则
     */
    public static boolean getRunRuleBoolean(Long templateIdLong) {
        // Only a positive id is queried; otherwise rules default to running.
        if (templateIdLong != null && templateIdLong > 0) {
            QFilter qFilter = new QFilter("id", "=", templateIdLong);
            // Only that one field is selected, and the same constant is used as the property name
            // read below.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_templateentity", runrulewhenopen, new QFilter[]{qFilter});
            if (dynamicObject == null) {
                return true;
            }
            return dynamicObject.getBoolean(runrulewhenopen);
        }
        return true;
    }

    /**
     * 是否打开报表时运行审核公式
     */
    public static boolean getRunExamineBoolean(Long templateIdLong) {
        // Same lookup as the rule switch, but every fallback here is false, so check formulas run
        // only when the record says so.
        if (templateIdLong != null && templateIdLong > 0) {
            QFilter qFilter = new QFilter("id", "=", templateIdLong);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_templateentity", runexaminewhenopen, new QFilter[]{qFilter});
            if (dynamicObject == null) {
                return false;
            }
            return dynamicObject.getBoolean(runexaminewhenopen);
        }
        return false;
    }
}
