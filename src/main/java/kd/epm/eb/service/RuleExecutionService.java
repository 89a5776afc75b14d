package kd.epm.eb.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.RuleExecutionCacheService;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.RuleTraceHelper;
import kd.epm.eb.olap.impl.bizrule.entity.RuleBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleNodeBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.olap.service.RuleRetryService;
import kd.epm.eb.olap.service.biztemplate.CalcBizTemplate;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.Options;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * The rule chain: after cells changed (saved, or calculated by a report's rules), the rules that
 * read them are run, then the rules that read what those wrote, and so on.
 * <ol>
 * <li>The enabled rules of the dataset's business model come from the rule cache. For a report
 * refresh (REFRESH, ANALYSIS) the template's own rules are left out: the report runs them.</li>
 * <li>A rule is triggered by changed cells when one of its right-side items covers them (the
 * item's members, the budget period moved by the item's period offset), or, for a rule whose
 * right side reads an aggregated metric, when they lie under its left scope (the rule execution
 * cache). Its execution scope is its left members where the item fixes the dimension and the
 * changed members elsewhere. The scopes of triggered rules trigger further rules until nothing
 * new is reached.</li>
 * <li>Taking the triggered rules in dependency order, RuleTraceHelper traces each one's direct
 * upstream rules per budget period (it looks one level up only); the rows are run from the
 * upstream end through CalcBizTemplate, each node once. A node that fails is recorded for
 * RuleRetryService and the chain goes on.</li>
 * </ol>
 */
public class RuleExecutionService {

    private static final Log log = LogFactory.getLog(RuleExecutionService.class);

    /**
     * Bound on the propagation rounds, so rules that feed each other end.
     */
    private static final int MAX_ROUNDS = 100;

    public void executeRuleChain(RuleTemplateInfo ruleTemplateInfo, Long datasetId, Long modelId,
                                 List<BGCell> changedCells, String type, Options options) {
        // Null or no changed cells trigger nothing.
        if (CollectionUtils.isEmpty(changedCells)) {
            return;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long bizModelId = modelCache.getBusModelByDataSet(datasetId);
        // Only rules whose status is exactly Boolean.TRUE take part; a null status drops the rule.
        List<RuleDto> rules = RuleCacheService.getInstance().listRuleFromLocalCache(bizModelId).getRuleDtoList()
                .stream().filter(rule -> Boolean.TRUE.equals(rule.getStatus())).collect(Collectors.toList());
        RuleExecuteTypeEnum executeType = RuleExecuteTypeEnum.getByType(type);
        // Every type other than DEPEN drops the template's own rules, not only REFRESH and
        // ANALYSIS.
        if (executeType != RuleExecuteTypeEnum.DEPEN && ruleTemplateInfo != null && ruleTemplateInfo.getTemplateId() != null) {
            Set<Long> templateRuleIds = RuleService.getInstance().getDirectRuleByTempId(ruleTemplateInfo.getTemplateId());
            rules.removeIf(rule -> templateRuleIds.contains(rule.getId()));
        }
        if (rules.isEmpty()) {
            return;
        }
        // The caller's views win; when they are null or empty the dataset's views are used.
        Map<String, Long> viewMap = options == null ? null : options.getViewMap();
        if (MapUtils.isEmpty(viewMap)) {
            viewMap = modelCache.getViewsByDataSet(datasetId);
        }
        // Keyed by rule id: the left scope of each rule whose right side reads an aggregated
        // metric.
        Map<Long, Map<String, Set<String>>> aggRuleLeftMap =
                RuleExecutionCacheService.getInstance().listRuleScopeFromLocalCache(bizModelId).getRuleExecutionLeftMap();

        // 1. 找出受影响的规则及其执行范围
        Map<Long, Map<String, Set<String>>> ruleScopes = new LinkedHashMap<>(16);
        Map<Long, Set<Long>> successors = new HashMap<>(16);
        List<Long> changedRules = new ArrayList<>(16);
        // Each cell is a scope of one member per dimension; a rule's scope collects the union over
        // every cell that reaches it.
        for (BGCell cell : changedCells) {
            Map<String, Set<String>> cellScope = new HashMap<>(16);
            cell.getMemberMap().forEach((dim, member) -> cellScope.put(dim, Collections.singleton(member)));
            for (RuleDto rule : rules) {
                Map<String, Set<String>> scope = triggeredScope(modelCache, rule, cellScope, datasetId, aggRuleLeftMap);
                // Short-circuit order matters: the scope map is created only for a triggered rule,
                // and the rule is queued once, only when its scope grew.
                if (scope != null && mergeScope(ruleScopes.computeIfAbsent(rule.getId(), k -> new HashMap<>(16)), scope)
                        && !changedRules.contains(rule.getId())) {
                    changedRules.add(rule.getId());
                }
            }
        }
        // On a duplicate id the first rule is kept; LinkedHashMap keeps the cache order.
        Map<Long, RuleDto> ruleMap = rules.stream().collect(Collectors.toMap(RuleDto::getId, v -> v, (a, b) -> a, LinkedHashMap::new));
        int round = 0;
        // Post-increment allows rounds 0 to 99, so at most 100 rounds. Rules still queued after
        // that keep their scope but trigger nothing further.
        while (!changedRules.isEmpty() && round++ < MAX_ROUNDS) {
            // Copy, then clear, so rules queued during this round are handled in the next one.
            List<Long> current = new ArrayList<>(changedRules);
            changedRules.clear();
            for (Long upId : current) {
                RuleDto upRule = ruleMap.get(upId);
                Map<String, Set<String>> upScope = ruleScopes.get(upId);
                for (RuleDto rule : rules) {
                    // A rule never triggers itself, so no self-edge is recorded here.
                    if (rule.getId().equals(upId)) {
                        continue;
                    }
                    // The upstream rule's whole accumulated scope acts as the changed members,
                    // read against that rule's dataset.
                    Map<String, Set<String>> scope = triggeredScope(modelCache, rule, upScope, upRule.getDataSetId(), aggRuleLeftMap);
                    if (scope == null) {
                        continue;
                    }
                    // The edge is recorded even when the scope adds nothing new, so the ordering
                    // sees every dependency.
                    successors.computeIfAbsent(upId, k -> new HashSet<>(4)).add(rule.getId());
                    if (mergeScope(ruleScopes.computeIfAbsent(rule.getId(), k -> new HashMap<>(16)), scope)
                            && !changedRules.contains(rule.getId())) {
                        changedRules.add(rule.getId());
                    }
                }
            }
        }
        if (ruleScopes.isEmpty()) {
            return;
        }
        log.info("规则链受影响规则：" + ruleScopes.keySet());

        // 2. 按依赖顺序逐个规则追溯（RuleTraceHelper 只查直接上游，上游已在其前执行）
        List<RuleDto> chainRules = ruleScopes.keySet().stream().map(ruleMap::get).collect(Collectors.toList());
        // A node runs at most once across all traces, even when several rules trace back to it.
        Set<String> executed = new HashSet<>(16);
        for (RuleDto rule : dependencyOrder(chainRules, successors)) {
            // Only the triggered rules are offered as upstream candidates.
            RuleTraceHelper.RuleTraceContext ctx = new RuleTraceHelper.RuleTraceContext(ruleScopes.get(rule.getId()),
                    chainRules, new RuleBo(rule), modelCache);
            ctx.setViewMap(viewMap);
            RuleTraceHelper.findExecuteRules(ctx);
            for (List<RuleNodeBo> row : ctx.getRowRuleList()) {
                for (RuleNodeBo node : row) {
                    if (executed.add(node.getRuleId())) {
                        runNode(node, options);
                    }
                }
            }
        }
    }

    /**
     * The rules with each one after the rules it reads from; rules on a cycle come last, in their
     * order.
     */
    private List<RuleDto> dependencyOrder(List<RuleDto> rules, Map<Long, Set<Long>> successors) {
        // In-degree counts edges from upstream rules in the list; self-edges and edges to rules
        // outside the list are ignored.
        Map<Long, Integer> inDegree = new LinkedHashMap<>(16);
        rules.forEach(rule -> inDegree.put(rule.getId(), 0));
        successors.forEach((up, downs) -> downs.stream().filter(down -> !down.equals(up) && inDegree.containsKey(down))
                .forEach(down -> inDegree.merge(down, 1, Integer::sum)));
        List<RuleDto> ordered = new ArrayList<>(rules.size());
        List<RuleDto> rest = new ArrayList<>(rules);
        boolean found = true;
        // Each pass takes every rule whose in-degree is zero, in list order, until a pass takes
        // none. Example: list [C, B, A], edges A->B and B->C. A is taken in pass 1, B in pass 2
        // and C in pass 3, giving A, B, C.
        while (found) {
            found = false;
            for (RuleDto rule : new ArrayList<>(rest)) {
                if (inDegree.get(rule.getId()) == 0) {
                    ordered.add(rule);
                    rest.remove(rule);
                    found = true;
                    successors.getOrDefault(rule.getId(), Collections.emptySet()).stream()
                            .filter(down -> !down.equals(rule.getId()) && inDegree.containsKey(down))
                            .forEach(down -> inDegree.merge(down, -1, Integer::sum));
                }
            }
        }
        // The rules left keep a positive in-degree: they lie on a cycle or downstream of one, and
        // are appended in list order.
        ordered.addAll(rest);
        return ordered;
    }

    private void runNode(RuleNodeBo node, Options options) {
        AlgoCalcRequest request = node.getCalcRequest();
        // The chain's options replace whatever the node's request carried, a null included.
        request.setOptions(options);
        try {
            CalcBizTemplate.newInstance().doService(request);
        } catch (Exception e) {
            log.error("规则链执行出错：" + node.getRuleDto().getNumber(), e);
            RuleRetryService.getInstance().recordErrorCalc(request, node.getRuleDto(), e.getMessage());
        }
    }

    /**
     * The scope of a rule that changed members trigger, or null when they do not reach it.
     */
    private Map<String, Set<String>> triggeredScope(IModelCacheHelper modelCache, RuleDto rule,
                                                    Map<String, Set<String>> changed, Long changedDatasetId,
                                                    Map<Long, Map<String, Set<String>>> aggRuleLeftMap) {
        // A rule without a dataset is never triggered.
        if (rule.getDataSetId() == null) {
            return null;
        }
        List<Dimension> dimensions = modelCache.getDimensionList(rule.getDataSetId());
        Map<String, Set<String>> result = null;
        // With no right items, only the aggregated-metric path below can trigger the rule.
        List<RuleRightItemDto> items = rule.getRuleRightItemDto() == null ? Collections.emptyList() : rule.getRuleRightItemDto();
        for (RuleRightItemDto item : items) {
            // An item bound to another dataset is skipped; an item without a dataset matches
            // changes in any dataset.
            if (item.getDataSetId() != null && !item.getDataSetId().equals(changedDatasetId)) {
                continue;
            }
            // The rule's right members for the item's key take precedence; the item's reference
            // map is the fallback.
            Map<String, Set<String>> itemMembers = rule.getRightMembers().get(item.getMemberKey());
            if (itemMembers == null) {
                itemMembers = item.getRefMemberMap();
            }
            // A null offset means the same period.
            int offset = item.getPeriodOffset() == null ? 0 : item.getPeriodOffset();
            Map<String, Set<String>> scope = itemScope(modelCache, rule, dimensions, itemMembers, offset, changed);
            if (scope != null) {
                // The first scope found becomes the result; later ones are merged into it.
                result = result == null ? scope : result;
                if (result != scope) {
                    mergeScope(result, scope);
                }
            }
        }
        Map<String, Set<String>> aggLeft = aggRuleLeftMap.get(rule.getId());
        // The aggregated path applies only to changes in the rule's own dataset.
        if (aggLeft != null && rule.getDataSetId().equals(changedDatasetId)) {
            // With no item members no dimension is fixed, so the scope is the changed members
            // narrowed by the left members.
            Map<String, Set<String>> scope = itemScope(modelCache, rule, dimensions, Collections.emptyMap(), 0, changed);
            // Under means that, for each dimension of the aggregated left scope, the changes
            // either do not name it or share at least one member with it.
            boolean under = scope != null && aggLeft.entrySet().stream().allMatch(e -> changed.get(e.getKey()) == null
                    || changed.get(e.getKey()).stream().anyMatch(e.getValue()::contains));
            if (under) {
                // Dimensions with left members take the whole left set, since an aggregate depends
                // on all of it.
                rule.getLeftMembers().forEach((dim, members) -> scope.put(dim, new HashSet<>(members)));
                result = result == null ? scope : result;
                if (result != scope) {
                    mergeScope(result, scope);
                }
            }
        }
        return result;
    }

    /**
     * The left cells of a rule whose right-side item (members by dimension, budget period moved
     * by offset) reads the changed members, or null when it reads none of them.
     */
    private Map<String, Set<String>> itemScope(IModelCacheHelper modelCache, RuleDto rule, List<Dimension> dimensions,
                                               Map<String, Set<String>> itemMembers, int offset,
                                               Map<String, Set<String>> changed) {
        String bpNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        // Filter: where the changes name an item dimension that lists members, at least one must
        // match. An item dimension with an empty member set matches anything.
        for (Map.Entry<String, Set<String>> entry : itemMembers.entrySet()) {
            Set<String> changedMembers = changed.get(entry.getKey());
            // With an offset the changed period is not the period the item lists, so the period is
            // not filtered here.
            if (offset != 0 && bpNumber.equals(entry.getKey())) {
                continue;
            }
            if (changedMembers != null && CollectionUtils.isNotEmpty(entry.getValue())
                    && changedMembers.stream().noneMatch(entry.getValue()::contains)) {
                return null;
            }
        }
        Map<String, Set<String>> scope = new LinkedHashMap<>(16);
        for (Dimension dimension : dimensions) {
            String dim = dimension.getNumber();
            Set<String> left = rule.getLeftMembers().get(dim);
            // Dimensions the item fixes take the rule's left members; a shifted period is never
            // fixed.
            boolean fixed = itemMembers.containsKey(dim) && !(offset != 0 && bpNumber.equals(dim));
            Set<String> members;
            if (fixed && CollectionUtils.isNotEmpty(left)) {
                members = new LinkedHashSet<>(left);
            } else {
                Set<String> changedMembers = changed.get(dim);
                // For an unchanged dimension: the left members, or the none member when the rule
                // has none.
                if (changedMembers == null) {
                    members = CollectionUtils.isNotEmpty(left) ? new LinkedHashSet<>(left)
                            : new LinkedHashSet<>(Collections.singleton(dimension.getNoneNumber()));
                } else {
                    members = new LinkedHashSet<>(16);
                    for (String member : changedMembers) {
                        // Example: with offset -1, a change in period P gives left period P+1, the
                        // period whose rule reads P.
                        if (offset != 0 && bpNumber.equals(dim)) {
                            // 右侧取上期等偏移期间：左侧期间 = 变化期间 - 偏移
                            Member shifted = modelCache.getMemberOffset(bpNumber, member, -offset);
                            // A shift past either end of the period range drops that member.
                            if (shifted != null) {
                                members.add(shifted.getNumber());
                            }
                        } else {
                            members.add(member);
                        }
                    }
                    if (CollectionUtils.isNotEmpty(left)) {
                        // Changed members outside the rule's left members are dropped.
                        members.retainAll(left);
                    }
                }
            }
            // One empty dimension means no cell, so the item triggers nothing.
            if (members.isEmpty()) {
                return null;
            }
            scope.put(dim, members);
        }
        return scope;
    }

    /**
     * Adds the members of from into to; true when to grew.
     */
    private boolean mergeScope(Map<String, Set<String>> to, Map<String, Set<String>> from) {
        boolean grown = false;
        for (Map.Entry<String, Set<String>> entry : from.entrySet()) {
            // |= does not short-circuit, so every entry is merged.
            grown |= to.computeIfAbsent(entry.getKey(), k -> new LinkedHashSet<>(16)).addAll(entry.getValue());
        }
        return grown;
    }
}
