package kd.epm.eb.common.rule.ruleFunction;

import java.util.Map;

/**
 * A function used in a rule formula, as the formula checks and renders it: its name and the
 * item values the rule editor stored for it.
 */
public interface IRuleFunction {

    String getFunctionKey();

    String getFunctionName();

    /**
     * The value of one item, e.g. "dimensionlist" (the dimension number), "dimmember" (member
     * numbers separated by ","), "dimmemberrange" (member conditions); null when not set.
     */
    Object getValue(String key);

    /**
     * All items by key. RuleFunction returns its own map, so a change made here shows in getValue.
     */
    Map<String, Object> getAllValues();
}
