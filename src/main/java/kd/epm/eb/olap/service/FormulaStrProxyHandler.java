package kd.epm.eb.olap.service;

import java.lang.reflect.InvocationTargetException;

import kd.bos.exception.KDBizException;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Stands a rule in for a trial calculation of part of its formula: bind() gives a rule that is
 * the given one in everything (members, items, functions, views) except its formula string,
 * which reads as the one given. The original rule is not changed.
 */
public class FormulaStrProxyHandler {

    private final RuleDto target;

    private final String formulaString;

    public FormulaStrProxyHandler(RuleDto target, String formulaString) {
        this.target = target;
        this.formulaString = formulaString;
    }

    /**
     * The result is a RuleDto declared as Object; callers cast it.
     */
    public Object bind() {
        RuleDto proxy = new RuleDto();
        try {
            // PropertyUtils copies property values by reference, so collections and nested objects
            // are shared with the target rule.
            PropertyUtils.copyProperties(proxy, target);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            // The checked reflection errors are turned into a business exception that carries only
            // the message.
            throw new KDBizException(e.getMessage());
        }
        // This is set after the copy so that it overrides the copied formula.
        proxy.setFormulaString(formulaString);
        return proxy;
    }
}
