package kd.epm.eb.common.rule.ruleFunction;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers around rule functions, rule views and the budget-control members of ChangeType.
 */
public class RuleFunctionUtils {

    /**
     * ChangeType members that budget control writes (occupation and execution); rules may not
     * calculate them.
     */
    private static final Set<String> CT_CONTROL_MEMBERS = Collections.unmodifiableSet(
            new LinkedHashSet<>(Arrays.asList("Occupation", "Execution")));

    private RuleFunctionUtils() {
    }

    /**
     * Adds the functions nested in a function (its member items when "childIsFun" is set, and its
     * relation and string functions), and theirs, to the map by key.
     */
    public static void putInChildFun(Map<String, RuleFunction> functionMap, RuleFunction function) {
        // The function itself is not added, only what is nested in it.
        String[] itemKeys = {FunctionItemEnum.DIMEMBER.getKey(), FunctionItemEnum.DIMEMBERRANGE.getKey(),
                FunctionItemEnum.RELATIONFUN.getKey(), FunctionItemEnum.STRINGFUN.getKey()};
        for (String itemKey : itemKeys) {
            RuleFunction child = function.getChildFunction(itemKey);
            if (child != null) {
                // A later function with the same key replaces the earlier one.
                functionMap.put(child.getFunctionKey(), child);
                // Each nested function is JSON inside its parent's string, so the depth is bounded
                // and the recursion ends.
                putInChildFun(functionMap, child);
            }
        }
    }

    /**
     * The rule's views by dimension. ruleView is a JSON object of dimension number -> view
     * number; only dimensions that have views in the rule's dataset are kept. A blank ruleView
     * gives an empty map.
     */
    public static Map<String, Long> getRuleViewMapByViewNumber(IModelCacheHelper modelCache, String ruleView,
                                                               Set<String> scopeHasViewDimSet, String ruleNumber,
                                                               Set<String> hasViewDimSet) {
        Map<String, Long> viewMap = new HashMap<>(16);
        if (StringUtils.isBlank(ruleView)) {
            return viewMap;
        }
        // ruleView must be a JSON object.
        Map<String, Object> ruleViewMap = JSON.parseObject(ruleView);
        Long modelId = modelCache.getModelobj().getId();
        for (Map.Entry<String, Object> entry : ruleViewMap.entrySet()) {
            String dimNumber = entry.getKey();
            // Dimensions without views in the dataset, and null views, are passed over without
            // error.
            if (!hasViewDimSet.contains(dimNumber) || entry.getValue() == null) {
                continue;
            }
            String viewNumber = entry.getValue().toString();
            // One query is made per dimension the rule sets a view for.
            DynamicObject view = QueryServiceHelper.queryOne("eb_dimensionview", "id",
                    new QFilter("model", "=", modelId).and("dimension.number", "=", dimNumber)
                            .and("number", "=", viewNumber).toArray());
            // A view number the model lacks for the dimension stops the rule.
            if (view == null) {
                throw new KDBizException(ResManager.loadResFormat("规则%1的%2维度视图%3不存在，请检查。",
                        "RuleFunctionUtils_0", "epm-eb-common", ruleNumber, dimNumber, viewNumber));
            }
            viewMap.put(dimNumber, view.getLong("id"));
        }
        // Second pass: a scope dimension that has views but got none from the rule.
        for (String dimNumber : scopeHasViewDimSet) {
            // a dimension that no business model of the model uses through a view (whole tree) needs none
            if (hasViewDimSet.contains(dimNumber) && !viewMap.containsKey(dimNumber)
                    && QueryServiceHelper.exists("eb_businessmodeldim", new QFilter("businessmodel.model", "=", modelId)
                            .and("dimension.number", "=", dimNumber).and("view", "!=", 0L).toArray())) {
                throw new KDBizException(ResManager.loadResFormat("规则%1的%2维度未设置视图，请检查。",
                        "RuleFunctionUtils_1", "epm-eb-common", ruleNumber, dimNumber));
            }
        }
        return viewMap;
    }

    public static Set<String> getCtControlMemSet() {
        // Unmodifiable: callers can read it, but adding or removing throws
        // UnsupportedOperationException.
        return CT_CONTROL_MEMBERS;
    }

    /**
     * Removes the budget-control members from a ChangeType member set.
     */
    public static void removeCtControlMem(String dimNumber, Set<String> memberSet) {
        // Other dimensions and a null set are left alone. The set must be modifiable.
        if (SysDimensionEnum.ChangeType.getNumber().equals(dimNumber) && memberSet != null) {
            memberSet.removeAll(CT_CONTROL_MEMBERS);
        }
    }

    /**
     * Text of a member range as shown in a formula: the members separated by ",", a removed
     * member prefixed with "-", a range other than the member alone followed by "(range)".
     */
    public static String getFunctionShowString(List<MemberCondition> memberConditionList) {
        StringBuilder sb = new StringBuilder();
        // Example: A1 alone, A2 removed alone and A3 with range R give "A1,-A2,A3(R)". An empty
        // list gives "".
        for (MemberCondition condition : memberConditionList) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            if (Boolean.TRUE.equals(condition.getRemoveBoolean())) {
                sb.append('-');
            }
            sb.append(condition.getNumber());
            // A blank range shows nothing, the same as the member-only range.
            if (StringUtils.isNotBlank(condition.getRange()) && !String.valueOf(RangeEnum.ONLY.getIndex()).equals(condition.getRange())) {
                sb.append('(').append(condition.getRange()).append(')');
            }
        }
        return sb.toString();
    }
}
