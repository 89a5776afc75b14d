/*
 * Resolves member conditions into one ordered set of member numbers for a dimension view. For each
 * condition, analyzeMemberConditionToMember asks varMembers first and falls back to the property
 * cache or to range expansion only when it returns null. Each condition's numbers are
 * leaf-filtered separately, then merged in first-seen order.
 */
package kd.epm.eb.common.utils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.pojo.CustomAttributeRelationTypeEnum;

/**
 * Turns member conditions (member + range, property value, or variable) into member numbers.
 */
public class AnalyzeRangeUtils {

    private AnalyzeRangeUtils() {
    }

    /**
     * The member numbers the conditions select in the view of the dimension. A condition on a
     * variable takes the variable's members (from varValues, by dimension then variable number, or
     * by variable number then dimension); a property condition takes the members carrying the
     * value; any other condition expands its member by its range. With onlyLeaf, only leaf members
     * are kept.
     */
    public static Set<String> analyzeMemberConditionToMember(String dimNumber, Long viewId,
            List<MemberCondition> conditions, IModelCacheHelper modelCache, MemberPropCache propCache,
            Map<String, Map<String, Set<String>>> varValues, DynamicObjectCollection varList, boolean onlyLeaf,
            CustomAttributeRelationTypeEnum relationType) {
        // Insertion-ordered, so a number selected by several conditions appears once, at the place
        // of its first condition.
        Set<String> result = new LinkedHashSet<>(16);
        if (conditions == null) {
            return result;
        }
        for (MemberCondition condition : conditions) {
            Set<String> numbers = new LinkedHashSet<>(16);
            // The variable lookup comes before the property check, so a property condition whose
            // number is found in varValues takes the variable's members.
            Set<String> varMembers = varMembers(dimNumber, condition.getNumber(), varValues, varList);
            if (varMembers != null) {
                numbers.addAll(varMembers);
            } else if (condition.isProp()) {
                // Without a property cache the looked-up value is null and is passed on as such.
                CustomPropertyValue value = propCache == null ? null
                        : propCache.getPropertyValue(dimNumber, condition.getLongnumber());
                for (Member m : MemberPropCache.getMembersByPropValues(modelCache, propCache, viewId, value)) {
                    numbers.add(m.getNumber());
                }
            } else {
                // A missing or empty range uses 10; range text that is not an integer makes
                // parseInt throw NumberFormatException out of this method.
                int range = condition.getRange() == null || condition.getRange().isEmpty() ? 10
                        : Integer.parseInt(condition.getRange());
                for (Member m : modelCache.getMember(dimNumber, viewId, condition.getNumber(), range)) {
                    numbers.add(m.getNumber());
                }
            }
            if (onlyLeaf) {
                // Numbers the view does not resolve to a member are kept; only members that are
                // found and are not leaves are dropped.
                numbers.removeIf(n -> {
                    Member m = modelCache.getMember(dimNumber, viewId, n);
                    return m != null && !m.isLeaf();
                });
            }
            result.addAll(numbers);
        }
        return result;
    }

    private static Set<String> varMembers(String dimNumber, String number, Map<String, Map<String, Set<String>>> varValues,
            DynamicObjectCollection varList) {
        // A null result here means the condition is not read as a variable.
        if (number == null || varValues == null || varValues.isEmpty()) {
            return null;
        }
        boolean isVar = false;
        if (varList != null) {
            for (DynamicObject var : varList) {
                if (number.equals(var.getString("number"))) {
                    isVar = true;
                    break;
                }
            }
        }
        // The dimension-first layout wins: with varValues {Entity: {V1: {A, B}}}, dimension Entity
        // and number V1 give {A, B} without consulting the other layout.
        Map<String, Set<String>> byDim = varValues.get(dimNumber);
        if (byDim != null && byDim.containsKey(number)) {
            return byDim.get(number);
        }
        Map<String, Set<String>> byVar = varValues.get(number);
        if (byVar != null && (isVar || byVar.containsKey(dimNumber))) {
            return byVar.get(dimNumber);
        }
        return null;
    }
}
