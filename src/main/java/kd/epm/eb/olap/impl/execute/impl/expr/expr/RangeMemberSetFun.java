/*
 * Builds a member set from a serialized member range stored on a rule function, which is looked up
 * by functionKey. Each method reads the function's "dimmemberrange" value and decodes it from
 * Base64 into MemberCondition entries. toMdx and analyzeRange split these into kept conditions and
 * conditions flagged for removal, expand both through the model cache, and subtract the removed
 * members from the kept ones. toMdx returns a braced MDX set of long numbers, ordering budget
 * period members by the dimension's sorted list, while analyzeRange returns plain member numbers
 * under the dimension number. toPanel shows a display string. doCheck applies only to the account
 * dimension and requires every condition's member to belong to the current data set.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class RangeMemberSetFun extends SetFun {

    /**
     * Key of the RuleFunction holding the member range, set only by the constructor. Each method
     * uses it to find that function, either in the environment's function map or in the rule DTO's
     * function list.
     */
    private String functionKey;
    @Override
    public List<IExpress> getChildren() {
        // A leaf node: it returns null rather than an empty list, so code walking children must
        // handle null.
        return null;
    }

    public RangeMemberSetFun(String tupleKey) {
        this.functionKey = tupleKey;
    }

    @Override
    public String toMdx(Environment env) {
        IModelCacheHelper modelCache = env.getModelCache();
        String dimNumber = getDimNumber();
        // The view id comes from the rule DTO's view map for this dimension, and is 0 when the
        // dimension has no entry.
        Long viewId = env.getRuleDto().getViewMap().getOrDefault(dimNumber , 0L);
        Dimension dimension = modelCache.getDimension(dimNumber);
        Map<String, RuleFunction> functionMap = env.getFunctionMap();
        // The key must be present; a missing entry leaves ruleFunction null and the next line
        // throws a NullPointerException.
        RuleFunction ruleFunction = functionMap.get(functionKey);
        String memberNumber = (String) ruleFunction.getValue("dimmemberrange");
        List<MemberCondition> memberConditionList = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(memberNumber);
        Set<String> longMemberNumberStringSet = LambdaUtils.get(() -> {
            // Conditions whose remove flag is not TRUE (false or null) go to the left list; TRUE
            // ones go to the right list as removals.
            Pair<List<MemberCondition>, List<MemberCondition>> matchedAndNotMatchedListPair =
                    LambdaUtils.getMatchedAndNotMatchedListPair(memberConditionList, item -> !Boolean.TRUE.equals(item.getRemoveBoolean()));
            List<MemberCondition> normalMemberConditionList = matchedAndNotMatchedListPair.getLeft();
            // Each condition's range string is parsed with Integer.parseInt, which throws on
            // non-numeric text. The outer LinkedHashSet keeps conditions in their listed order and
            // drops duplicates, but order within one condition's members follows Collectors.toSet
            // and is not fixed.
            Set<String> normalLongMemberNumberStringSet = normalMemberConditionList.stream()
                    .map(item -> modelCache.getMember(dimNumber, viewId, item.getNumber(), Integer.parseInt(item.getRange())).stream().map(Member::getLongNumber).collect(Collectors.toSet()))
                    .flatMap(Collection::stream).collect(Collectors.toCollection(LinkedHashSet::new));
            List<MemberCondition> removeMemberConditionList = matchedAndNotMatchedListPair.getRight();
            // With no removal conditions, the kept set is returned as it is.
            if (CollectionUtils.isEmpty(removeMemberConditionList)) {
                return normalLongMemberNumberStringSet;
            }
            Set<String> removeLongMemberNumberStringSet = removeMemberConditionList.stream()
                    .map(item -> modelCache.getMember(dimNumber, viewId, item.getNumber(), Integer.parseInt(item.getRange())).stream().map(Member::getLongNumber).collect(Collectors.toSet()))
                    .flatMap(Collection::stream).collect(Collectors.toSet());
            // For example, kept {A, A.1, A.2} minus removed {A.1} leaves {A, A.2}.
            normalLongMemberNumberStringSet.removeAll(removeLongMemberNumberStringSet);
            return normalLongMemberNumberStringSet;
        });
        //如果是预算期间，要排序
        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(getDimNumber())) {
            // For budget periods, output order comes from the dimension's sorted member list
            // rather than from the set.
            List<Member> allMembers = env.getModelCache().getDimension(SysDimensionEnum.BudgetPeriod.getNumber()).getAllMemberSort();
            List<Member> filter = Lists.newLinkedList();
            for (Member member : allMembers) {
                // Only members found in the sorted list survive, so a long number in the set that
                // is missing from that list is dropped.
                if (longMemberNumberStringSet.contains(member.getLongNumber())) {
                    filter.add(member);
                }
            }
            return filter.stream().map(item -> ParseUtils.genLongNumberMdx(dimension.getShortNumber() , item.getLongNumber()))
                    .collect(Collectors.joining("," , "{" , "}"));
        }
        // Each long number is rendered with the dimension's short number and joined into braces.
        // An empty set yields "{}".
        return longMemberNumberStringSet.stream().map(item -> ParseUtils.genLongNumberMdx(dimension.getShortNumber(), item))
                .collect(Collectors.joining("," , "{" , "}"));
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        Map<String, RuleFunction> functionMap = env.getFunctionMap();
        RuleFunction ruleFunction = functionMap.get(this.functionKey);
        String memberNumberString = (String) ruleFunction.getValue("dimmemberrange");
        // A single panel keyed by env.createKey() carries the whole range as display text; unlike
        // other functions, it has no backstage key.
        ExprPanel exprPanel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        List<MemberCondition> memberConditionList = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(memberNumberString);
        exprPanel.addShowStringAndValue(RuleFunctionUtils.getFunctionShowString(memberConditionList), null);
        return Lists.newArrayList(exprPanel);
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        String dimNumber = getDimNumber();
        // Only the account dimension is validated; every other dimension returns without checks.
        if (!SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            return;
        }
        Long leftDataSetId = env.getDataSetId();
        IModelCacheHelper modelCache = env.getModelCache();
        Map<String, IRuleFunction> functionMap = env.getFunctionMap();
        IRuleFunction ruleFunction = functionMap.get(this.functionKey);
        String memberNumber = (String) ruleFunction.getValue("dimmemberrange");
        List<MemberCondition> memberConditionList = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(memberNumber);
        for (MemberCondition memberCondition : memberConditionList) {
            String memNumber = memberCondition.getNumber();
            // Each condition resolves to one member with a null view and no range, and removal
            // conditions are checked too. Any member whose dataset id differs from the current
            // data set raises the loadNoLink error.
            Member member = modelCache.getMember(dimNumber, null, memNumber);
            if (!leftDataSetId.equals(member.getDatasetId())) {
                throw new KDBizException(ParseExceptionCatcher.loadNoLink());
            }
        }
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        String dimNumber = getDimNumber();
        Map<String, Set<String>> resultMap = new HashMap<>();
        List<RuleFunction> functions = evaluator.getRuleDto().getFunctions();
        Optional<RuleFunction> optional = functions.stream().filter(fun -> this.functionKey.equals(fun.getFunctionKey())).findFirst();
        if (!optional.isPresent()) {
            Set<String> members = Sets.newLinkedHashSet();
            resultMap.put(dimNumber, members);
            return resultMap;
        }
        IModelCacheHelper modelCache = evaluator.getModelCache();
        RuleFunction ruleFunction = optional.get();
        String memberNumber = (String) ruleFunction.getValue("dimmemberrange");
        List<MemberCondition> memberConditionList = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(memberNumber);
        Pair<List<MemberCondition>, List<MemberCondition>> matchedAndNotMatchedListPair =
                LambdaUtils.getMatchedAndNotMatchedListPair(memberConditionList, item -> !Boolean.TRUE.equals(item.getRemoveBoolean()));
        List<MemberCondition> normalMemberConditionList = matchedAndNotMatchedListPair.getLeft();
        // Unlike toMdx, each condition uses its own viewId converted by IDUtils.toLong, and
        // members are collected by plain number into an unordered set.
        Set<String> normalMemberNumberStringSet = normalMemberConditionList.stream()
                .map(item -> modelCache.getMember(dimNumber, IDUtils.toLong(item.getViewId()), item.getNumber(), Integer.parseInt(item.getRange()))
                        .stream().map(Member::getNumber).collect(Collectors.toSet()))
                .flatMap(Collection::stream).collect(Collectors.toSet());
        resultMap.put(dimNumber, normalMemberNumberStringSet);
        List<MemberCondition> removeMemberConditionList = matchedAndNotMatchedListPair.getRight();
        if (CollectionUtils.isEmpty(removeMemberConditionList)) {
            return resultMap;
        }
        Set<String> removeMemberNumberStringSet = removeMemberConditionList.stream()
                .map(item -> modelCache.getMember(dimNumber, IDUtils.toLong(item.getViewId()), item.getNumber(), Integer.parseInt(item.getRange()))
                        .stream().map(Member::getNumber).collect(Collectors.toSet()))
                .flatMap(Collection::stream).collect(Collectors.toSet());
        // The removal edits the set already stored in resultMap, so the returned map reflects the
        // subtraction without another put.
        normalMemberNumberStringSet.removeAll(removeMemberNumberStringSet);
        return resultMap;
    }
}
