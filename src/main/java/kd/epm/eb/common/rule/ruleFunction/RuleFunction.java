/*
 * Resolves which members of a dimension a rule-formula function refers to, from the item values
 * held in allValues. genRefMemberFirst works over the rule's whole left scope and
 * analyzeRealMember over one left cell. Both take the view from getViewId and the named members
 * from getOwnMembers, or the cell's members when it names none, then move them with applyFunction.
 * Nested functions are parsed from JSON item values by getChildFunction through
 * RuleFunctionFactory and resolved recursively with the same scope and view map. The constructor
 * copies the map it is given, but getAllValues hands out the held map itself, so changes made
 * through it reach every later lookup.
 */
package kd.epm.eb.common.rule.ruleFunction;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * A function of a rule formula as stored with the rule (eb_rulefunctionsentity): the key the
 * formula names it by ("@Parent[key](…)"), the function name, and the item values the rule editor
 * stored (dimension, members, nested functions).
 * <p>
 * A member item either names members ("dimmember": numbers separated by ",", "dimmemberrange":
 * Base64 of a serialized list of member conditions) or, when "childIsFun" is set, holds the JSON of
 * a nested function whose members it takes. Without a member item the function works on the
 * member of the cell being calculated (e.g. CurrMBR).
 */
public class RuleFunction implements IRuleFunction, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Only the presence of this key is checked, never its value; without it, a JSON string under
     * dimmember or dimmemberrange is not treated as a nested function.
     */
    public static final String CHILD_IS_FUN = "childIsFun";

    /**
     * Item holding the view id stored with the function; when it is empty, the rule's view for the
     * dimension is used instead.
     */
    public static final String VIEW_ID = "allvals_view_id";

    private String functionKey;

    private String functionName;

    private String functionShowStr;

    private Long bizRuleId;

    private Map<String, Object> allValues = new LinkedHashMap<>(16);

    public RuleFunction() {
    }

    /**
     * Copies the given values into a new ordered map, so later changes to the caller's map do not
     * reach this function; null leaves the empty map.
     */
    public RuleFunction(String functionKey, String functionName, Map<String, Object> allValues) {
        this.functionKey = functionKey;
        this.functionName = functionName;
        if (allValues != null) {
            this.allValues = new LinkedHashMap<>(allValues);
        }
    }

    @Override
    public String getFunctionKey() {
        return functionKey;
    }

    @Override
    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionShowStr(String functionShowStr) {
        this.functionShowStr = functionShowStr;
    }

    public Long getBizRuleId() {
        return bizRuleId;
    }

    public void setBizRuleId(Long bizRuleId) {
        this.bizRuleId = bizRuleId;
    }

    @Override
    public Object getValue(String key) {
        return allValues.get(key);
    }

    @Override
    public Map<String, Object> getAllValues() {
        return allValues;
    }

    /**
     * Same as getAllValues.
     */
    public Map<String, Object> getAllVals() {
        return getAllValues();
    }

    /**
     * The dimension the function works on.
     */
    public String getDimNumber() {
        // A non-String value under the dimension item makes this cast throw ClassCastException; a
        // missing item gives null.
        return (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
    }

    /**
     * The nested function stored under an item, or null when the item holds no function.
     */
    public RuleFunction getChildFunction(String itemKey) {
        Object value = allValues.get(itemKey);
        // Only a String that starts with "{" after trimming counts as a nested function; any other
        // value, including a member list such as "A,B", gives null.
        if (!(value instanceof String) || !isFunctionJson((String) value)) {
            return null;
        }
        boolean memberItem = FunctionItemEnum.DIMEMBER.getKey().equals(itemKey)
                || FunctionItemEnum.DIMEMBERRANGE.getKey().equals(itemKey);
        // Member items also hold plain member lists, so their JSON is taken as a function only
        // when childIsFun is present; the relation and string function items need just the JSON.
        if (memberItem && !allValues.containsKey(CHILD_IS_FUN)) {
            return null;
        }
        // Each call parses the JSON again and returns a new function object.
        return RuleFunctionFactory.fromJsonString((String) value);
    }

    /**
     * The members the function refers to over the rule's left scope; see FunctionRefMember.
     */
    public FunctionRefMember genRefMemberFirst(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache,
                                               Map<String, Long> viewMap) {
        FunctionRefMember refMember = new FunctionRefMember();
        String dimNumber = getDimNumber();
        // Without a dimension, the result carries no dimension and no members.
        if (StringUtils.isBlank(dimNumber)) {
            return refMember;
        }
        refMember.setDimNumber(dimNumber);
        Long viewId = getViewId(viewMap);
        Set<String> baseMembers = getOwnMembers(leftMemberScope, modelCache, viewMap, viewId);
        // No member item means the function follows the left cell, so it is marked to be skipped.
        // Its base is then the left scope's members of this dimension, else every member of the
        // dimension. For example, Parent with a left scope of {Entity: [E1, E2]} gives the parents
        // of E1 and E2.
        if (baseMembers == null) {
            // 无指定成员：随左侧单元格成员变化
            refMember.setSkip(true);
            refMember.setHasRefMember(false);
            baseMembers = leftMemberScope == null ? null : leftMemberScope.get(dimNumber);
            if (baseMembers == null || baseMembers.isEmpty()) {
                baseMembers = allMemberNumbers(modelCache, dimNumber);
            }
        } else {
            refMember.setHasRefMember(true);
        }
        refMember.setMembers(applyFunction(modelCache, dimNumber, viewId, baseMembers));
        // Set functions are flagged to loop over the several members they give.
        refMember.setLoop(isSetFunction());

        // A relation function nested under the relation item is resolved with the same scope and
        // views and attached as its own reference.
        RuleFunction relationFun = getChildFunction(FunctionItemEnum.RELATIONFUN.getKey());
        if (relationFun != null) {
            refMember.setOtherFuncRefMem(relationFun.genRefMemberFirst(leftMemberScope, modelCache, viewMap));
        }
        return refMember;
    }

    /**
     * The members of a dimension the function reads for one left cell: its own members, or the
     * cell's member (currMemberMap, else leftMemberMap) when it names none, moved as the function
     * says. Accounts outside the dataset are left out.
     */
    public Set<String> analyzeRealMember(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber,
                                         Map<String, Set<String>> currMemberMap, Map<String, String> leftMemberMap,
                                         Long dataSetId, boolean yvRelationHasMem) {
        Long viewId = getViewId(viewMap);
        Set<String> baseMembers = null;
        // Only the function's own dimension can take its named members; currMemberMap then serves
        // as the scope of any nested member function.
        if (dimNumber.equals(getDimNumber())) {
            baseMembers = getOwnMembers(currMemberMap, modelCache, viewMap, viewId);
        }
        if (baseMembers == null) {
            // Otherwise the cell's members are used: currMemberMap first, then the single member
            // in leftMemberMap.
            baseMembers = currMemberMap.get(dimNumber);
            if (baseMembers == null && leftMemberMap.get(dimNumber) != null) {
                baseMembers = Collections.singleton(leftMemberMap.get(dimNumber));
            }
        }
        if (baseMembers == null) {
            // With no member found, an empty mutable set is returned.
            return new LinkedHashSet<>(0);
        }
        // The function moves members of its own dimension only; other dimensions are copied, so
        // the removal below never changes the caller's set.
        Set<String> members = dimNumber.equals(getDimNumber())
                ? applyFunction(modelCache, dimNumber, viewId, baseMembers)
                : new LinkedHashSet<>(baseMembers);
        // For Account with a dataset, members missing from the model cache or belonging to another
        // dataset are dropped. They are looked up in the function's view for its own dimension,
        // and in the rule's view otherwise.
        if (dataSetId != null && SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            Long accountViewId = dimNumber.equals(getDimNumber()) ? viewId
                    : (viewMap == null ? null : viewMap.get(dimNumber));
            members.removeIf(number -> {
                Member member = modelCache.getMember(dimNumber, accountViewId, number);
                return member == null || !dataSetId.equals(member.getDatasetId());
            });
        }
        return members;
    }

    /**
     * Functions that give a set of members rather than one member.
     */
    protected boolean isSetFunction() {
        // Names are matched exactly and case-sensitively.
        return "Children".equals(functionName) || "Relative".equals(functionName)
                || "Sibling".equals(functionName) || "List".equals(functionName)
                || "Attribute".equals(functionName);
    }

    /**
     * The view of the function's dimension: the one stored with the function, else the rule's.
     */
    protected Long getViewId(Map<String, Long> viewMap) {
        // The stored view item wins; the rule's view map is read for this dimension only when
        // IDUtils reports the stored id as empty.
        Long viewId = IDUtils.toLong(allValues.get(VIEW_ID));
        if (IDUtils.isEmptyLong(viewId) && viewMap != null) {
            viewId = viewMap.get(getDimNumber());
        }
        return viewId;
    }

    /**
     * The members the function's member item names, or null when it names none.
     */
    protected Set<String> getOwnMembers(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache,
                                        Map<String, Long> viewMap, Long viewId) {
        String dimNumber = getDimNumber();
        String memberKey = FunctionItemEnum.DIMEMBER.getKey();
        String rangeKey = FunctionItemEnum.DIMEMBERRANGE.getKey();
        // The member item decides which key is checked for a nested function: dimmember whenever
        // that key is present, even blank, else dimmemberrange.
        RuleFunction child = getChildFunction(allValues.containsKey(memberKey) ? memberKey : rangeKey);
        if (child != null) {
            // A nested function's resolved members become this function's own members.
            return child.genRefMemberFirst(leftMemberScope, modelCache, viewMap).getMembers();
        }
        String memberStr = (String) allValues.get(memberKey);
        if (StringUtils.isNotBlank(memberStr)) {
            Set<String> members = new LinkedHashSet<>(16);
            // StringUtils.split drops empty tokens and the set merges duplicates, so "A, B,,A"
            // gives {A, B} in that order.
            for (String number : StringUtils.split(memberStr, ',')) {
                members.add(number.trim());
            }
            return members;
        }
        String rangeStr = (String) allValues.get(rangeKey);
        if (StringUtils.isNotBlank(rangeStr)) {
            @SuppressWarnings("unchecked")
            List<MemberCondition> conditions = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(rangeStr);
            Set<String> members = new LinkedHashSet<>(16);
            Set<String> removed = new LinkedHashSet<>(16);
            for (MemberCondition condition : conditions) {
                // Removal conditions collect into a separate set that is subtracted after every
                // condition is expanded, so their order does not matter. When P's condition
                // expands to {P, C1, C2} and C1 is removed, the result is {P, C2} either way.
                Set<String> target = Boolean.TRUE.equals(condition.getRemoveBoolean()) ? removed : members;
                for (Member member : modelCache.getMember(dimNumber, viewId, condition.getNumber(),
                        Integer.parseInt(condition.getRange()))) {
                    target.add(member.getNumber());
                }
            }
            members.removeAll(removed);
            return members;
        }
        // Returning null rather than an empty set tells callers that the function names no members
        // and must follow the cell.
        return null;
    }

    /**
     * Moves each base member as the function names it: Parent, Ancestor (all ancestors, or those
     * at "level"), Children, Relative (leaf descendants), Sibling; any other function keeps the
     * members.
     */
    protected Set<String> applyFunction(IModelCacheHelper modelCache, String dimNumber, Long viewId,
                                        Set<String> baseMembers) {
        Set<String> result = new LinkedHashSet<>(16);
        // A null name becomes "" because a switch on a null String throws NullPointerException; it
        // then falls to default and keeps the members.
        String name = functionName == null ? "" : functionName;
        for (String number : baseMembers) {
            Member member = modelCache.getMember(dimNumber, viewId, number);
            // Base numbers unknown in the view are dropped under every function, default included.
            if (member == null) {
                continue;
            }
            switch (name) {
                case "Parent":
                    addIfNotBlank(result, member.getParentNumber());
                    break;
                case "Ancestor":
                    addAncestors(result, modelCache, dimNumber, viewId, member);
                    break;
                case "Children":
                    for (Member child : member.getChildren()) {
                        result.add(child.getNumber());
                    }
                    break;
                case "Relative":
                    for (Member descendant : member.getAllMembers()) {
                        // Only leaf descendants are kept and the member's own number is excluded,
                        // so Relative of a leaf adds nothing.
                        if (descendant.isLeaf() && !descendant.getNumber().equals(number)) {
                            result.add(descendant.getNumber());
                        }
                    }
                    break;
                case "Sibling":
                    // The siblings include the member itself; a member without a parent number, or
                    // whose parent is not in the view, adds nothing.
                    Member parent = StringUtils.isBlank(member.getParentNumber()) ? null
                            : modelCache.getMember(dimNumber, viewId, member.getParentNumber());
                    if (parent != null) {
                        for (Member child : parent.getChildren()) {
                            result.add(child.getNumber());
                        }
                    }
                    break;
                default:
                    result.add(number);
            }
        }
        return result;
    }

    private void addAncestors(Set<String> result, IModelCacheHelper modelCache, String dimNumber, Long viewId,
                              Member member) {
        Object levelValue = allValues.get("level");
        // A missing or blank level means every ancestor; otherwise Integer.valueOf parses it, and
        // a non-numeric value throws NumberFormatException.
        Integer level = levelValue == null || StringUtils.isBlank(levelValue.toString()) ? null
                : Integer.valueOf(levelValue.toString());
        Member current = member;
        // Walks up one parent at a time until a member has no parent number or its parent is not
        // in the view. For example, with the chain C -> B -> A and level 1, only the ancestor
        // whose level equals 1 is added; with no level, both B and A are added.
        while (current != null && StringUtils.isNotBlank(current.getParentNumber())) {
            current = modelCache.getMember(dimNumber, viewId, current.getParentNumber());
            if (current != null && (level == null || Objects.equals(level, current.getLevel()))) {
                result.add(current.getNumber());
            }
        }
    }

    private static void addIfNotBlank(Set<String> set, String value) {
        if (StringUtils.isNotBlank(value)) {
            set.add(value);
        }
    }

    protected static Set<String> allMemberNumbers(IModelCacheHelper modelCache, String dimNumber) {
        Set<String> members = new LinkedHashSet<>(16);
        // Takes the dimension's whole tree; no view is applied here.
        for (Member member : modelCache.getDimension(dimNumber).getAllMembers()) {
            members.add(member.getNumber());
        }
        return members;
    }

    private static boolean isFunctionJson(String value) {
        // Only the first non-blank character is checked; the JSON is not validated until
        // RuleFunctionFactory parses it.
        return value.trim().startsWith("{");
    }

    @Override
    public String toString() {
        return functionName + "[" + functionKey + "]" + allValues;
    }
}
