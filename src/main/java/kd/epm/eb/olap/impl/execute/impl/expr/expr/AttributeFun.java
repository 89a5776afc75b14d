/*
 * Selects the members of one dimension whose custom property equals a value, limited to a set
 * given by a nested set expression. Two child expressions hold the candidate set and the property
 * value. The property name is stored with a surrounding delimiter character on each side, and
 * getAttribute strips them on read. toMdx picks an MDX form from the value expression's type and
 * draws property values and members from the model's property cache. For range sets it instead
 * resolves the range in Java from serialized member conditions. doCheck validates where the
 * function is placed and its dimension before checking both children, and analyzeRange merges both
 * children's ranges.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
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

public class AttributeFun extends SetFun {

    /**
     * 集合表达式
     */
    private SetFun setFun;

    /**
     * 属性名称
     */
    private String attribute;

    /**
     * 属性值函数
     */
    private SetFun attributeValue;

    @Override
    public List<IExpress> getChildren() {
        // doCheck tolerates either child being absent, but toMdx, toPanel and analyzeRange call
        // both children directly.
        return Lists.newArrayList(setFun, attributeValue);
    }

    public void setSetExpr(SetFun setFun) {
        this.setFun = setFun;
    }

    public SetFun getSetExpr() {
        return setFun;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    public String getAttribute() {
        // Drops the first and last character of the stored name, so a stored value of length n
        // gives its n-2 inner characters. A stored value shorter than two characters makes
        // substring throw.
        return attribute.substring(1, attribute.length() - 1);
    }

    public void setAttributeValue(SetFun attributeValue) {
        // The value expression receives this node's dimension number at the time of the call, so
        // set the dimension first.
        attributeValue.setDimNumber(getDimNumber());
        this.attributeValue = attributeValue;
    }

    public SetFun getAttributeValue() {
        return attributeValue;
    }

    @Override
    public String toMdx(Environment env) {
        // Attribute(维度,集合表达式,属性名称,属性值)
        StringBuilder sb = new StringBuilder();
        // 属性名
        String attribute = getAttribute();
        IModelCacheHelper modelCache = env.getModelCache();
        // The model id selects the property cache for this model.
        Long modelId = modelCache.getModelobj().getId();
        String dimNumber = getDimNumber();
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        Dimension dimension = env.getModelCache().getDimension(dimNumber);
        Long dimensionId = dimension.getId();
        Map<String, Long> viewMap = env.getRuleDto().getViewMap();
        // Unlike getRangeMembers, this view id has no fallback and is null when the dimension has
        // no mapped view.
        Long viewId = viewMap.get(dimNumber);
        // A computed value (GetAttributeFun) cannot be resolved here, so the comparison is left to
        // MDX. The output is Intersect of the candidate set with a MemberPropertiesFilter over
        // every member carrying any value of this dimension's properties. The filter compares the
        // current member's property with the value expression's MDX.
        if (this.attributeValue instanceof GetAttributeFun) {
            sb.append("Intersect(");
            String str = setFun.toMdx(env);
            // A single member is wrapped in braces so that Intersect receives a set.
            if (setFun instanceof SingleMemberExpr) {
                str = "{" + str + "}";
            }
            sb.append(str).append(',');
            //过滤数据
            List<CustomPropertyValue> propertyValuesByDim = memberPropCache.getPropertyValuesByDim(dimensionId);
            List<Member> membersByPropValues = new ArrayList<>(16);
            // When the dimension has no property values, the filtered member set stays empty and
            // renders as {}.
            if (CollectionUtils.isNotEmpty(propertyValuesByDim)) {
                List<Long> propertyValues = propertyValuesByDim.stream().map(CustomPropertyValue::getId).collect(Collectors.toList());
                membersByPropValues = memberPropCache.getMembersByPropValues(dimensionId, viewId, propertyValues);
                // distinct removes members that were reached through more than one property value.
                membersByPropValues = membersByPropValues.stream().distinct().collect(Collectors.toList());
            }
            String shortNumber = dimension.getShortNumber();
            String memberSetMdx = membersByPropValues.stream().map(e -> ParseUtils.genLongNumberMdx(dimension.getShortNumber(), e.getLongNumber()))
                    .collect(Collectors.joining(",", "{", "}"));
            sb.append("MemberPropertiesFilter(").append(memberSetMdx);
            sb.append(',').append('`').append(shortNumber).append('`').append(".CurrentMember.Properties('").append(attribute).append("') = ")
                    .append(this.attributeValue.toMdx(env)).append(')');
            sb.append(')');
        } else if (this.attributeValue instanceof AttributeValueExpr) {
            // A literal value is resolved now to a CustomPropertyValue, looked up by dimension,
            // stripped property name and value text. Its members are used only by the range case
            // below.
            AttributeValueExpr attributeValueExpr = (AttributeValueExpr) this.attributeValue;
            String attributeValue = attributeValueExpr.getAttributeValue();
            CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimNumber, attribute, attributeValue);
            List<Member> membersByPropValues = memberPropCache.getMembersByPropValues(dimensionId, viewId, propertyValue.getId());
            // A range set is intersected in Java. For example, range {A,B,C} and members with the
            // value {B,D} give {B}, which is emitted as an explicit set of long-number members. An
            // empty range, no members with the value, or no overlap each yield {}.
            if(setFun instanceof RangeMemberSetFun) {
                //如果是成员范围不能直接返回，要结合范围
                Set<String> rangeMembers = getRangeMembers(env);
                if(!CollectionUtils.isEmpty(membersByPropValues) && !CollectionUtils.isEmpty(rangeMembers))  {
                    Set<String> proValMemberSet = membersByPropValues.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                    Sets.SetView<String> intersection = Sets.intersection(rangeMembers, proValMemberSet);
                    if(CollectionUtils.isEmpty(intersection)){
                        sb.append("{}");
                    }else {
                        List<Member> interMembers = modelCache.getMembers(dimension, viewId, intersection);
                        String interMemberMdx = interMembers.stream().map(item -> ParseUtils.genLongNumberMdx(dimension.getShortNumber(), item.getLongNumber()))
                                .collect(Collectors.joining(",", "{", "}"));
                        sb.append(interMemberMdx);
                    }
                }else {
                    sb.append("{}");
                }
            }else {
                // Any other set uses Filter and compares the current member's property with the
                // value's global order number rather than its text.
                sb.append("Filter(");
                String str = setFun.toMdx(env);
                if (setFun instanceof SingleMemberExpr) {
                    str = "{" + str + "}";
                }
                sb.append(str);
                sb.append(',').append('`').append(dimension.getShortNumber()).append('`').append(".CurrentMember.Properties('").append(attribute)
                        .append("') = ").append(propertyValue.getGlobalOrder());
                sb.append(')');
            }
        }
        // The stripped property name is recorded against the dimension whichever branch ran, so
        // later steps know which properties the query reads.
        env.addDimAttribute(getDimNumber(), attribute);
        return sb.toString();
    }

    /**
     * Rebuilds the member numbers of a range set from the rule function stored under this node's
     * key. Its dimmemberrange value is a Base64-serialized list of MemberCondition, each naming a
     * member and a numeric range code that the model cache uses to expand it.
     */
    public Set<String> getRangeMembers(Environment env) {
        Set<String> rangeMembers = new HashSet<>(16);
        IModelCacheHelper modelCache = env.getModelCache();
        String dimNumber = getDimNumber();
        // Unlike toMdx, the view id falls back to 0 when the dimension has no mapped view.
        Long viewId = env.getRuleDto().getViewMap().getOrDefault(dimNumber, 0L);
        Dimension dimension = modelCache.getDimension(dimNumber);
        Map<String, RuleFunction> functionMap = env.getFunctionMap();
        RuleFunction ruleFunction = functionMap.get(this.getFunKey());
        String memberNumber = (String)ruleFunction.getValue("dimmemberrange");
        List<MemberCondition> memberConditionList = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(memberNumber);
        Set<String> numberSet = (Set<String>)LambdaUtils.get(() -> {
            // 拆分为保留条件和剔除条件
            Pair<List<MemberCondition>, List<MemberCondition>> matchedAndNotMatchedListPair = LambdaUtils.getMatchedAndNotMatchedListPair(memberConditionList, item->!Boolean.TRUE.equals(item.getRemoveBoolean()));
            List<MemberCondition> normalMemberConditionList = matchedAndNotMatchedListPair.getLeft();
            // Expansions of all kept conditions are unioned into one insertion-ordered set, so
            // overlapping conditions do not repeat numbers.
            Set<String> normalMemberNumberStringSet = normalMemberConditionList.stream().map(item -> modelCache.getMember(dimNumber, viewId
                    , item.getNumber(), Integer.parseInt(item.getRange())).
                    stream().map(BaseCache::getNumber).collect(Collectors.toSet())).flatMap(Collection::stream).collect(Collectors.toCollection(LinkedHashSet::new));
            List<MemberCondition> removeMemberConditionList = matchedAndNotMatchedListPair.getRight();
            if(CollectionUtils.isEmpty(removeMemberConditionList)) {
                return normalMemberNumberStringSet;
            }else {
                Set<String> removeMemberNumberStringSet = removeMemberConditionList.stream().map(item -> modelCache.getMember(dimNumber, viewId
                        , item.getNumber(), Integer.parseInt(item.getRange())).
                        stream().map(BaseCache::getNumber).collect(Collectors.toSet())).flatMap(Collection::stream).collect(Collectors.toSet());
                normalMemberNumberStringSet.removeAll(removeMemberNumberStringSet);
                return normalMemberNumberStringSet;
            }
        });
        // For the budget period dimension, numbers are matched against the dimension's full sorted
        // member list, so numbers absent from the dimension drop out. The result is collected into
        // a hash set, so the sort order is not kept.
        if(SysDimensionEnum.BudgetPeriod.getNumber().equals(this.getDimNumber())) {
            List<Member> allMembers = env.getModelCache().getDimension(SysDimensionEnum.BudgetPeriod.getNumber()).getAllMemberSort();
            List<Member> filter = Lists.newLinkedList();
            for (Member member : allMembers) {
                if (numberSet.contains(member.getNumber())) {
                    filter.add(member);
                }
            }
            rangeMembers = filter.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
        } else {
            // For other dimensions, the numbers are resolved through the view. If none resolve,
            // the empty set created at the start is returned.
            List<Member> members = modelCache.getMembers(dimension, viewId, numberSet);
            if(CollectionUtils.isNotEmpty(members)) {
                rangeMembers = members.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            }
        }
        return rangeMembers;
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        // Panels come out in reading order: the opening text with the dimension name, the set's
        // panels, the property name, the value's panels, and the closing bracket. seq numbers only
        // this node's own three panels, 0, 1 and 2.
        List<ExprPanel> panels = Lists.newLinkedList();
        int seq = 0;

        ExprPanel panel1 = new ExprPanel(this.getFunKey() + seq, ExprPanelType.String, false);

        Dimension dimension = env.getModelCache().getDimension(this.getDimNumber());
        panel1.addShowStringAndValue("@Attribute(" + dimension.getName() + ",", null);
        panel1.addBackStageKeyAndSeq(this.getFunKey(), seq++);
        panels.add(panel1);

        panels.addAll(setFun.toPanel(env));

        MemberPropCache memberPropCache = env.getMemberPropCache();
        // The panel shows the property's display name, found from the dimension number and the
        // stripped property name.
        CustomProperty property = memberPropCache.getProperty(dimension.getNumber(), this.getAttribute());

        ExprPanel panel2 = new ExprPanel(this.getFunKey() + seq, ExprPanelType.String, false);
        panel2.addShowStringAndValue("," + property.getName() + ",", null);
        panel2.addBackStageKeyAndSeq(this.getFunKey(), seq++);
        panels.add(panel2);

        panels.addAll(attributeValue.toPanel(env));

        ExprPanel panel3 = new ExprPanel(this.getFunKey() + seq, ExprPanelType.String, false);
        panel3.addShowStringAndValue(")", null);
        panel3.addBackStageKeyAndSeq(this.getFunKey(), seq);
        panels.add(panel3);

        return panels;
    }


    @Override
    public void doCheck(CheckEnvironment env) {
        // 首先查看父节点
        // 如果父节点是 公式 + 范围，合法
        // 其他非法
        if (!ToolEnum.rangeFunctionBoolean(env.getParentToolEnum())) {
            ParseExceptionCatcher.throwRangeException();
        }

        // 校验当前函数表达式
        String currentFunDimNumber = getDimNumber();
        // The function's dimension must belong to the current data set.
        if (!env.getCurrentDataSetDimSet().contains(currentFunDimNumber)) {
            ParseExceptionCatcher.throwException4();
        }
        // Property filtering is refused on the Account dimension.
        if (SysDimensionEnum.Account.getNumber().equals(currentFunDimNumber)) {
            ParseExceptionCatcher.throwAttributeUseAccountException();
        }
        env.addFunRefDimension(getFunKey(), currentFunDimNumber);
        // 校验父节点和子节点是否在同一个维度下
        IExpress parentExpress = env.getParentExpress();
        // When a parent expression exists, it must use the same dimension number as this function.
        if (parentExpress != null) {
            String parentDimNumber = ParseUtils.getExpressDimNumber(parentExpress);
            if (!currentFunDimNumber.equals(parentDimNumber)) {
                ParseExceptionCatcher.throwException2(parentDimNumber, getDimNumber());
            }
        }

        // Each present child is checked with this node as its parent so it can compare dimensions.
        // The parent slot is cleared after each child.
        if (setFun != null) {
            env.setParentExpress(this);
            setFun.doCheck(env);
            env.setParentExpress(null);
        }
        if (attributeValue != null) {
            env.setParentExpress(this);
            attributeValue.doCheck(env);
            env.setParentExpress(null);
        }
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // Both children start from the same narrowed left range.
        Map<String, Set<String>> newLeftRange = getNewLeftRange(leftRange);

        Map<String, Set<String>> childResultMap = setFun.analyzeRange(newLeftRange, evaluator);
        Map<String, Set<String>> child2ResultMap = attributeValue.analyzeRange(newLeftRange, evaluator);

        // If the set child returns null, or the value child returns null or nothing, the set
        // child's result is returned as it is.
        if (childResultMap == null || child2ResultMap == null || child2ResultMap.isEmpty()) {
            return childResultMap;
        }

        // Otherwise the value child's members are unioned into the set child's map for each
        // dimension, and entries it lacks are created. For example, {D:[a]} with {D:[b],E:[c]}
        // gives {D:[a,b],E:[c]}. The set child's existing sets are modified in place.
        for (Map.Entry<String, Set<String>> entry : child2ResultMap.entrySet()) {
            Set<String> members = childResultMap.computeIfAbsent(entry.getKey(), k -> new HashSet<>(16));
            members.addAll(entry.getValue());
        }
        return childResultMap;
    }

}
