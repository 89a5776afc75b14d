/*
 * Builds a member set from a rule function, found by its key, whose "dimmember" value is a
 * comma-separated list of member numbers. toMdx resolves each number to its long number and emits
 * an MDX set, and toPanel shows the members' names in one panel. doCheck requires every listed
 * Account member to belong to the checked data set, and analyzeRange expands each listed member
 * through the model cache with the ALL_DETAIL range. toMdx and toPanel take the function from the
 * environment's function map, while analyzeRange searches the rule's function list.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 *
 * @Description: 从函数列表里面找到对应函数，返回mdx
 *
 */
public class SimpleMemberSetFun extends SetFun {

    /**
     * 函数key
     */
    private String functionKey;

    @Override
    public List<IExpress> getChildren() {
        // A leaf with no child expressions, reported as null rather than as an empty list.
        return null;
    }

    public SimpleMemberSetFun(String functionKey) {
        this.functionKey = functionKey;
    }

    /**
     * toMdx方法.
     */
    @Override
    public String toMdx(Environment env) {
        IModelCacheHelper modelCache = env.getModelCache();
        String dimNumber = this.getDimNumber();
        Map<String, Long> viewMap = env.getRuleDto().getViewMap();
        // The member view is the one the rule maps to this dimension.
        Long viewId = viewMap.get(dimNumber);
        Dimension dimension = modelCache.getDimension(dimNumber);
        Map<String, RuleFunction> functionMap = env.getFunctionMap();
        RuleFunction ruleFunction = functionMap.get(this.functionKey);
        String memberNumber = (String) ruleFunction.getValue("dimmember");
        String[] split = memberNumber.split(",");
        // Deduplicates by long number while keeping list order, so "A,B,A" produces two set
        // entries.
        Set<String> longNumbers = Sets.newLinkedHashSet();
        for (String memNumber : split) {
            Member member = modelCache.getMember(dimNumber, viewId, memNumber);
            longNumbers.add(member.getLongNumber());
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{");
        for (String longNumber : longNumbers) {
            String mdxStr = ParseUtils.genLongNumberMdx(dimension.getShortNumber(), longNumber);
            stringBuilder.append(mdxStr).append(",");
        }
        // Drops the comma after the last entry, so the result is, for example, "{m1,m2}".
        stringBuilder.setLength(stringBuilder.length()-1);
        stringBuilder.append("}");
        return stringBuilder.toString();
    }

    /**
     * toPanel方法.
     *
     * @param env 环境信息
     * @return 面板配置信息
     */
    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        IModelCacheHelper modelCache = env.getModelCache();
        String dimNumber = this.getDimNumber();
        Dimension dimension = modelCache.getDimension(dimNumber);
        Map<String, RuleFunction> functionMap = env.getFunctionMap();
        RuleFunction ruleFunction = functionMap.get(this.functionKey);
        String memberNumber = (String) ruleFunction.getValue("dimmember");
        String[] split = memberNumber.split(",");
        StringBuilder sb = new StringBuilder();
        // 默认取维护视图
        Long viewId = 0L;
        Map<String, Long> viewMap = env.getViewMap();
        // The view starts at 0 and is replaced by the environment's view for this dimension when a
        // view map is present.
        if (null != viewMap && !viewMap.isEmpty()) {
            viewId = viewMap.get(dimNumber);
        }
        Map<String, Object> allValues = ruleFunction.getAllValues();
        // A view id stored on the function itself takes precedence over both earlier choices.
        if (allValues.containsKey("allvals_view_id")) {
            viewId = IDUtils.toLong(allValues.get("allvals_view_id"));
        }
        for (String memNumber : split) {
            Member member = dimension.getMember(viewId, memNumber);
            sb.append(member.getName()).append(",");
        }
        // Removes the trailing comma, so names A and B display as "A,B".
        sb.setLength(sb.length()-1);
        List<ExprPanel> panels = Lists.newLinkedList();

        // Unlike function panels, this panel takes a fresh key from the environment and has no
        // back-stage key or sequence.
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue(sb.toString(), null);
        panels.add(panel);
        return panels;
    }

    /**
     * 业务规则合法性检查.
     *
     * @param env 环境信息
     */
    @Override
    public void doCheck(CheckEnvironment env) {
        String dimNumber = this.getDimNumber();
        // Only Account members are tied to a data set, so other dimensions pass without checks.
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            Long leftDataSetId = env.getDataSetId();
            IModelCacheHelper modelCache = env.getModelCache();
            Map<String, IRuleFunction> functionMap = env.getFunctionMap();
            IRuleFunction ruleFunction = functionMap.get(functionKey);
            String memberNumber = (String) ruleFunction.getValue("dimmember");
            String[] split = memberNumber.split(",");
            for (String memNumber : split) {
                // Members are looked up without a view for this check.
                Member member = modelCache.getMember(dimNumber, null, memNumber);
                // Any listed member from another data set fails the whole check with the no-link
                // message.
                if (!leftDataSetId.equals(member.getDatasetId())) {
                    throw new KDBizException(ParseExceptionCatcher.loadNoLink());
                }
            }
        }
    }

    /**
     * 分析表达式的取值范围
     * @param leftRange 表达式的数据依赖范围
     * @param evaluator 分析环境
     * @return 表达式的取值范围
     */
    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        String dimNumber = this.getDimNumber();
        HashMap<String, Set<String>> resultMap = new HashMap<>();
        Set<String> members = Sets.newLinkedHashSet();
        resultMap.put(dimNumber, members);

        List<RuleFunction> functions = evaluator.getRuleDto().getFunctions();
        Optional<RuleFunction> optional = functions.stream().filter(fun -> functionKey.equals(fun.getFunctionKey()))
                .findFirst();
        // An unknown function key yields a map holding only this dimension, with an empty member
        // set.
        if (!optional.isPresent()) {
            return resultMap;
        }

        IModelCacheHelper modelCache = evaluator.getModelCache();
        RuleFunction ruleFunction = optional.get();
        String memberNumbers = (String) ruleFunction.getValue("dimmember");
        String[] split = memberNumbers.split(",");
        // View 0 is used when the rule has no view for this dimension.
        Long viewId = evaluator.getRuleDto().getViewMap().getOrDefault(dimNumber, 0L);
        for (String memberNumber : split) {
            // Each listed number is expanded by the ALL_DETAIL range index, and all returned
            // member numbers are merged; leftRange plays no part in the result.
            List<Member> member = modelCache.getMember(dimNumber, viewId, memberNumber, RangeEnum.ALL_DETAIL.getIndex());
            Set<String> collect = member.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            members.addAll(collect);
        }
        return resultMap;
    }

}
