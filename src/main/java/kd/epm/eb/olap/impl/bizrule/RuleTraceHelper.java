/*
 * Traces which rules run after a start rule, one budget period at a time. findExecuteRules narrows
 * the start scope to each period in ascending string order and makes a start node. It asks
 * findRightRules for the rules that the node's right templates reach. findRightRules builds each
 * template's scope and passes it to matchRules. matchRules intersects that scope with every
 * candidate rule's left members and merges nodes that share an id. Only direct dependents of each
 * start node are found here. RuleTraceContext carries the inputs, the readyRuleSet that suppresses
 * repeated node ids across all periods, and the result rows. Each row is reversed so the
 * dependents come before the start node.
 */
package kd.epm.eb.olap.impl.bizrule;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.MapUtils;
import kd.epm.eb.olap.impl.bizrule.entity.RuleBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleNodeBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;

/**
 * 规则引擎帮助类
 */
public class RuleTraceHelper {

    /**
     * 查找哪些规则会执行，并找出这些规则的执行范围，不逐层查
     * 假定逐个月数据如下21,22,31,32,33,34,35,36,37,38,39,310,结果如下:
     * <p></p>
     * <pre>
     *      31 32 33 34 35 36 37 38 39 310
     * rule3 31 32 33 34 35 36 37 38 39 310
     * rule4 31 32 33 34 35 36 37 38 39 310
     *      31
     *      32
     *      33
     *      34
     *      35
     *      36
     * rule2 37
     * rule3 37
     * rule4 37
     *      38
     *      39
     * rule2 310
     * rule3 310
     * rule4 310
     *      2021年-
     * rule1 2021年-
     * </pre>
     * <p>
     * 查找过程非递归，非多线程
     *
     * @param ctx 追溯上下文，结果写入其中
     */
    public static void findExecuteRules(RuleTraceContext ctx) {
        // One row per start period, each a list of nodes in execution order.
        List<List<RuleNodeBo>> rowRuleList = Lists.newArrayListWithExpectedSize(12);

        // 先获取启动规则的bp范围并升序
        List<String> sortedBpSet = ctx.getLeftScope().get(SysDimensionEnum.BudgetPeriod.getNumber()).stream()
                .sorted(String::compareTo).collect(Collectors.toList());
        // With no periods, rowRuleList on the context is left untouched.
        if (sortedBpSet.isEmpty()) {
            return;
        }
        // 逐期追溯
        for (String minStartBp : sortedBpSet) {

            RuleBo startRule = ctx.getStartRule();
            // 启动规则的执行范围，非跨bp的维度不能变，这里后面的范围新，不能再引用了
            Map<String, Set<String>> exeScope = Maps.newLinkedHashMap();
            // Every dimension is copied into a new set so nodes never share sets with the context.
            // BudgetPeriod is then narrowed to the single period of this pass.
            ctx.getLeftScope().forEach((k, v) -> {
                exeScope.put(k, new HashSet<>(v));
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(k)) {
                    HashSet<String> minStartBpSet = new HashSet<>();
                    minStartBpSet.add(minStartBp);
                    exeScope.put(k, minStartBpSet);
                }
            });

            // The dataset comes from the first Account member of the start scope, so Account must
            // be present there.
            Long dsId = ctx.getModelCache()
                    .getMember(SysDimensionEnum.Account.getNumber(), null, ctx.getLeftScope()
                            .get(SysDimensionEnum.Account.getNumber()).iterator().next())
                    .getDatasetId();

            AlgoCalcRequest calcRequest = new AlgoCalcRequest(ctx.getModelCache().getModelobj().getId(), dsId,
                    ctx.getViewMap(), exeScope, Collections.singletonList(startRule.getRuleDto()));
            // Node id has the form ruleId_period; rule 7 for period 31 gives "7_31". It is added
            // to readyRuleSet before tracing, so matchRules will not emit the start rule again for
            // this period.
            String ruleId = startRule.getId().toString() + "_" + minStartBp;
            //启动规则的执行范围
            RuleNodeBo beginRule = new RuleNodeBo(ruleId, startRule.getRuleDto(), calcRequest);
            ctx.getReadyRuleSet().add(ruleId);

            // 启动规则要执行的右边规则例如rule2，rule2又依赖rule3...
            List<RuleNodeBo> rightRules = findRightRules(ctx, beginRule);
            List<RuleNodeBo> row = Lists.newArrayListWithExpectedSize(rightRules.size() + 1);
            row.add(beginRule);
            row.addAll(rightRules);
            //之所以取反是因为要从右往左执行, 行内左右倒置
            Collections.reverse(row);
            // 再添加一行 例如 rule4 31 32 33
            rowRuleList.add(row);
        }
        // 结果是：
        //
        // 21 22 31 32 33
        // rule3 31 32 33
        // rule4 31 32 33
        // 21
        // 22

        ctx.setRowRuleList(rowRuleList);
    }

    /**
     * 找右边的候选规则，续的查找在上次候选规则的范围基础上
     *
     * @param ctx      追溯上下文
     * @param currRule 当前规则
     * @return 下次要执行的规则
     */
    public static List<RuleNodeBo> findRightRules(RuleTraceContext ctx, RuleNodeBo currRule) {
        List<RuleNodeBo> rightRules = Lists.newArrayList();

        //上次的执行范围
        Map<String, Set<String>> leftScope = currRule.getCalcRequest().getMemberInfo();
        IModelCacheHelper modelCache = ctx.getModelCache();
        // 如果有多个templete要逐个分析
        for (RuleRightItemDto rightItemDto : currRule.getRuleDto().getRuleRightItemDto()) {
            // 右边的每个template数据集的执行范围
            Map<String, Set<String>> refMemberMap = rightItemDto.getRefMemberMap();
            Map<String, Set<String>> rightRuleScope = Maps.newLinkedHashMap();

            // 取得当前数据集所有维度
            Long rightDataSetId = rightItemDto.getDataSetId();
            List<Dimension> rightDimensionList = modelCache.getDimensionList(rightDataSetId);
            // Only dimensions of the template's dataset appear in the new scope. The template's
            // referenced members win, then the current scope, then the dimension's none member.
            for (Dimension dimension : rightDimensionList) {
                String rDimNumber = dimension.getNumber();
                Set<String> rSet = refMemberMap.get(rDimNumber);
                Set<String> lSet = leftScope.get(rDimNumber);
                if (rSet != null) {
                    rightRuleScope.put(rDimNumber, rSet);
                } else if (lSet != null) {
                    rightRuleScope.put(rDimNumber, lSet);
                } else {
                    String noneNumber = modelCache.getDimension(rDimNumber).getNoneNumber();
                    rightRuleScope.put(rDimNumber, Collections.singleton(noneNumber));
                }

                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(rDimNumber)) {
                    // 当偏移期间不为０时按偏移处理,例如上期的13=(下期－1)的结果
                    if ((rightItemDto.getPeriodOffset() != null && rightItemDto.getPeriodOffset().intValue() != 0)) {
                        Set<String> bpSet = rightRuleScope.get(SysDimensionEnum.BudgetPeriod.getNumber());
                        Set<String> bpNewSet = Sets.newHashSet();
                        for (String bp : bpSet) {
                            Member bpMember = modelCache.getMemberOffset(SysDimensionEnum.BudgetPeriod.getNumber(), bp,
                                    rightItemDto.getPeriodOffset());
                            if (bpMember != null) {
                                bpNewSet.add(bpMember.getNumber());
                            }
                        }
                        rightRuleScope.put(SysDimensionEnum.BudgetPeriod.getNumber(), bpNewSet);
                    }
                }
            }
            // rightRuleScope 当前的执行范围如index:32,account:1001

            // 可能命中多个规则，例如：规则1：1001=1002+1003, 规则2：1010=1002+1003
            List<RuleNodeBo> matchRules = matchRules(ctx, rightRuleScope);
            rightRules.addAll(matchRules);
        }
        return rightRules;
    }

    /**
     * 匹配右边的规则
     *
     * @param traceRuleContext 追溯上下文
     * @param leftScope        左边当前执行的范围
     * @return 命中的规则
     */
    private static List<RuleNodeBo> matchRules(RuleTraceContext traceRuleContext,
                                               Map<String, Set<String>> leftScope) {
        IModelCacheHelper modelCache = traceRuleContext.getModelCache();
        // The field is read directly rather than through getBeMatchRules.
        List<RuleDto> beMatchRules = traceRuleContext.beMatchRules;
        List<RuleNodeBo> ruleList = Lists.newArrayList();
        // 不匹配的规则
        Set<Long> unMatchSet = Sets.newHashSet();
        // 维度视图
        Map<String, Long> viewMap = traceRuleContext.getViewMap();
        for (RuleDto rule : beMatchRules) {
            // 待匹配的左边范围
            Map<String, Set<String>> leftMembers = rule.getLeftMembers();
            String metricNumber = leftMembers.get(SysDimensionEnum.Metric.getNumber()).iterator().next();

            // 规则的执行范围
            Map<String, Set<String>> exeScope = Maps.newLinkedHashMap();
            for (Map.Entry<String, Set<String>> entry : leftScope.entrySet()) {
                String dimNumber = entry.getKey();
                Set<String> memSet = entry.getValue();
                Set<String> memSet2 = Sets.newHashSet();
                //指标为合计时展开成员的所有下级
                if (modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metricNumber).hasAgg()) {
                    Long viewId = 0L;
                    if (viewMap != null) {
                        viewId = viewMap.get(dimNumber);
                    }
                    Long finalViewId = viewId;
                    memSet.forEach(mem -> {
                        List<Member> allChildrenSort = modelCache
                                .getAllChildrenSort(modelCache.getMember(dimNumber, finalViewId, mem), true);
                        memSet2.addAll(allChildrenSort.stream().map(e -> e.getNumber()).collect(Collectors.toSet()));
                    });
                    memSet = memSet2;
                }
                Set<String> ruleMembers = leftMembers.get(dimNumber);
                // BudgetPeriod falls back to the start scope's periods, so a rule without a period
                // limit still intersects on periods and is never left unrestricted there.
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber) && ruleMembers == null) {
                    // 如果规则中未设置bp则采用启动范围的bp
                    ruleMembers = traceRuleContext.getLeftScope().get(SysDimensionEnum.BudgetPeriod.getNumber());
                }

                // 如果规则未限定当前维度
                if (ruleMembers == null) {
                    // A dimension the rule does not restrict keeps the incoming members. Rule
                    // dimensions absent from the scope are never checked, because the loop runs
                    // over the scope.
                    exeScope.put(dimNumber, memSet);
                } else {
                    // 左边的执行范围与规则中的范围是否相同，不同则不会用
                    Set<String> interSet = memSet.stream().filter(ruleMembers::contains)
                            .collect(Collectors.toSet());
                    if (interSet.isEmpty()) {
                        // 根据维度范围可以知道规则不命中
                        unMatchSet.add(rule.getId());
                        break;
                    } else {
                        exeScope.put(dimNumber, interSet);
                    }
                }
            }

            if (!unMatchSet.contains(rule.getId())) {
                // Account must be in the scope, and its first member decides the dataset of the
                // request.
                Long dsId = modelCache
                        .getMember(SysDimensionEnum.Account.getNumber(), null,
                                exeScope.get(SysDimensionEnum.Account.getNumber()).iterator().next())
                        .getDatasetId();

                AlgoCalcRequest calcRequest = new AlgoCalcRequest(modelCache.getModelobj().getId(), dsId,
                        traceRuleContext.getViewMap(), exeScope, Collections.singletonList(rule));

                // The node id uses all periods of the scope in ascending order. For a single period
                // it matches the ruleId_period form used for start nodes, so readyRuleSet catches a
                // rule that reappears for the same periods.
                String ruleId = rule.getId().toString() + "_"
                        + exeScope.get(SysDimensionEnum.BudgetPeriod.getNumber()).stream()
                        .sorted(String::compareTo).collect(Collectors.joining(","));
                ruleList.add(new RuleNodeBo(ruleId, rule, calcRequest));
            }
        }

        // 同一个rule的多个节点合并，减少调用次数，例如rule3的两个节点
        // rule3 31    rule3 31 32 33    合并为    rule3 31 32 33
        Map<String, List<RuleNodeBo>> groupRuleMap = ruleList.stream()
                .collect(Collectors.groupingBy(RuleNodeBo::getRuleId));
        List<RuleNodeBo> newRuleList = Lists.newArrayList();
        for (Map.Entry<String, List<RuleNodeBo>> entry : groupRuleMap.entrySet()) {
            String ruleId = entry.getKey();
            // Ids seen earlier in this trace are dropped, whether from start nodes or from matches
            // for other periods or templates. A rule reached again with the same period list is
            // therefore emitted only once.
            if (traceRuleContext.getReadyRuleSet().contains(ruleId)) {
                // 去掉已经处理过的规则
            } else {
                List<RuleNodeBo> value = entry.getValue();
                Map<String, Set<String>> unionMap = Maps.newHashMap();
                for (RuleNodeBo ruleNodeBo : value) {
                    // mergeMap merges each node's member map into unionMap; the dataset and rule
                    // are taken from the first node of the group.
                    MapUtils.mergeMap(ruleNodeBo.getCalcRequest().getMemberInfo(), unionMap);
                }

                RuleDto rule = value.get(0).getRuleDto();
                AlgoCalcRequest calcRequest = new AlgoCalcRequest(modelCache.getModelobj().getId(),
                        value.get(0).getCalcRequest().getDatasetId(), traceRuleContext.getViewMap(), unionMap,
                        Collections.singletonList(rule));
                newRuleList.add(new RuleNodeBo(ruleId, rule, calcRequest));
                // Recording the id makes later templates and later periods skip this node.
                traceRuleContext.getReadyRuleSet().add(ruleId);
            }
        }

        return newRuleList;
    }

    /**
     * Mutable state of one trace: inputs, the model cache, node ids already emitted, and the
     * result rows.
     */
    public static class RuleTraceContext {
        private Map<String, Set<String>> leftScope;
        private Map<String, Long> viewMap;
        private List<RuleDto> beMatchRules;
        private RuleBo startRule;
        private boolean skipAgg;
        private IModelCacheHelper modelCache;
        /**
         * 已经处理过的规则
         */
        private Set<String> readyRuleSet = new HashSet<>(16);
        /**
         * 期间全量集合
         */
        private Set<String> totalBpMemberSet = new HashSet<>(1);
        /**
         * 结果格式为[[rule3 31 32 33],[rule4 31 32 33],[21,22]]
         * 注意：多维的规则，目前没有好的追溯方法，未覆盖除日期上跨期维度外其他跨维度的规则追溯
         */
        private List<List<RuleNodeBo>> rowRuleList = new ArrayList<>(10);

        /**
         * viewMap is not set here; until setViewMap is called it stays null, which makes aggregate
         * expansion in matchRules use view 0.
         */
        public RuleTraceContext(Map<String, Set<String>> leftScope, List<RuleDto> beMatchRules, RuleBo startRule,
                                IModelCacheHelper modelCache) {

            this.leftScope = leftScope;
            this.beMatchRules = beMatchRules;
            this.startRule = startRule;
            this.modelCache = modelCache;
        }

        public Map<String, Set<String>> getLeftScope() {
            return leftScope;
        }

        public void setLeftScope(Map<String, Set<String>> leftScope) {
            this.leftScope = leftScope;
        }

        public Map<String, Long> getViewMap() {
            return viewMap;
        }

        public void setViewMap(Map<String, Long> viewMap) {
            this.viewMap = viewMap;
        }

        public List<RuleDto> getBeMatchRules() {
            return beMatchRules;
        }

        public void setBeMatchRules(List<RuleDto> beMatchRules) {
            this.beMatchRules = beMatchRules;
        }

        public RuleBo getStartRule() {
            return startRule;
        }

        public boolean isSkipAgg() {
            return skipAgg;
        }

        public void setSkipAgg(boolean skipAgg) {
            this.skipAgg = skipAgg;
        }

        public IModelCacheHelper getModelCache() {
            return modelCache;
        }

        public void setModelCache(IModelCacheHelper modelCache) {
            this.modelCache = modelCache;
        }

        public Set<String> getReadyRuleSet() {
            return readyRuleSet;
        }

        public void setRowRuleList(List<List<RuleNodeBo>> rowRuleList) {
            // Replaces the list wholesale; findExecuteRules sets it only when the start scope has
            // at least one period.
            this.rowRuleList = rowRuleList;
        }

        public List<List<RuleNodeBo>> getRowRuleList() {
            return rowRuleList;
        }

        public Set<String> getTotalBpMemberSet() {
            // Computed on first call from every BudgetPeriod member number. If the dimension has
            // no members, the set stays empty and is recomputed on each call.
            if (totalBpMemberSet.isEmpty()) {
                Dimension bpDimension = modelCache.getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
                this.totalBpMemberSet = bpDimension.getAllMembers().stream().map(BaseCache::getNumber)
                        .collect(Collectors.toSet());
            }
            return totalBpMemberSet;
        }
    }

}
