package kd.epm.eb.common.rule.ruleFunction;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds rule functions from their stored form.
 * <p>
 * A function row (eb_rulefunctionsentity) holds the key, the function name (functiontype) and
 * the item values as a JSON object (functioninfostr). A nested function is stored inside an item
 * value as JSON: {"functionKey": "...", "functionName": "...", "allValues": {...}}.
 */
public class RuleFunctionFactory {

    public static final String MEMBER_FUNCTION = "Member";

    private RuleFunctionFactory() {
    }

    public static RuleFunction getFunction(String functionKey, String functionInfoStr, String functionName) {
        Map<String, Object> values = new LinkedHashMap<>(16);
        // Blank info gives a function with no items. Anything else must be a JSON object.
        if (StringUtils.isNotBlank(functionInfoStr)) {
            values.putAll(JSON.parseObject(functionInfoStr));
        }
        return create(functionKey, functionName, values);
    }

    public static RuleFunction fromJsonString(String json) {
        JSONObject obj = JSON.parseObject(json);
        Map<String, Object> values = new LinkedHashMap<>(16);
        // A missing allValues gives no items. A missing functionKey or functionName comes back
        // null.
        JSONObject allValues = obj.getJSONObject("allValues");
        if (allValues != null) {
            values.putAll(allValues);
        }
        return create(obj.getString("functionKey"), obj.getString("functionName"), values);
    }

    private static RuleFunction create(String functionKey, String functionName, Map<String, Object> values) {
        // Exact, case-sensitive match. Every other name, null included, gets the base class.
        if (MEMBER_FUNCTION.equals(functionName)) {
            return new MemberRuleFunction(functionKey, functionName, values);
        }
        return new RuleFunction(functionKey, functionName, values);
    }
}
