package kd.epm.eb.common.params;

/**
 * Model parameters: the model's own value, else the system value, else the parameter's default.
 */
public class ParamQueryServiceHelper {

    public static String getString(Long modelId, ParamEnum param) {
        String value = null;
        // A null or 0 model goes straight to the system row, since 0 is the system model.
        if (modelId != null && modelId != 0L) {
            value = ParamServiceHelper.queryValue(modelId, param.getNumber());
        }
        // Only a missing value falls back; a stored value is returned as it is.
        if (value == null) {
            value = ParamServiceHelper.queryValue(0L, param.getNumber());
        }
        return value != null ? value : param.getDefaultValue();
    }

    /**
     * True for "true" or "1" (any case).
     */
    public static boolean getBoolean(Long modelId, ParamEnum param) {
        // " TRUE " counts as true; "yes" or "2" count as false.
        String value = getString(modelId, param).trim();
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
