package kd.epm.eb.common.utils;

import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;

/**
 * Common model settings.
 */
public class CommonUtils {

    /**
     * Seconds a rule calculation on the engine may run for the model (parameter BG_RULE_OUT_TIME,
     * 600 when unset or not a number).
     */
    public static int getRuleOutTime(Long modelId) {
        String value = ParamQueryServiceHelper.getString(modelId, ParamEnum.BG_RULE_OUT_TIME);
        try {
            // Surrounding blanks are ignored; only non-numeric text falls back to the default.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return Integer.parseInt(ParamEnum.BG_RULE_OUT_TIME.getDefaultValue());
        }
    }
}
