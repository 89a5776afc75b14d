package kd.epm.eb.olap.impl.execute.dao;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.f7.FormulaCondition;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the JSON a rule stores its conditions in.
 */
public class RuleManageJsonUtil {

    private RuleManageJsonUtil() {
    }

    /**
     * The usage scope of a rule: a JSON array of conditions, one per dimension. A blank text gives
     * an empty list.
     */
    public static List<FormulaCondition> getConditions2(String json) {
        // Blank covers null, empty and whitespace-only text, and gives a mutable empty list.
        if (StringUtils.isBlank(json)) {
            return new ArrayList<>(0);
        }
        // The text must be a JSON array; each element is bound to a FormulaCondition.
        return JSON.parseArray(json, FormulaCondition.class);
    }
}
