/*
 * Runs business calculation rules against a budget model's multidimensional data and returns the
 * resulting cells. doService copies the request and drops rules outside their range members. It
 * splits any rule with budget-period offsets into one rule per budget period, then picks a path
 * for all split rules from one simplicity check: skip when all data is locked, hand the formula to
 * the OLAP engine through shrekCalc, or run the algorithm and save its difference through
 * compareSave. An instance keeps a lazily fetched model cache, the result list, stats and the calc
 * and write options, so the setters must be called before doService. Stats and results are logged
 * when doService ends.
 */
package kd.epm.eb.olap.service.biztemplate;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.log.Stats;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.olapdao.OlapCalcOption;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.CheckRuleSimpleUtils;
import kd.epm.eb.olap.service.LeafFeature;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.biztemplate.strategy.ReturnChangeDataStrategy;
import kd.epm.eb.olap.service.enums.CheckResult;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.olap.service.request.ShrekCalcRequest;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Instances come only from newInstance; the result list, stats and cached model they hold are
 * never reset between doService calls.
 */
public class CalcBizTemplate {

    private static final Log log = LogFactory.getLog(CalcBizTemplate.class);
    /**
     * Only its return-change-data flag is read here: it picks what the algorithm path returns and
     * is handed to the change-data strategy on the engine path.
     */
    private OlapCalcOption calcOption = new OlapCalcOption();
    /**
     * Used for every save in compareSave, which switches off data-lock exceptions on this very
     * object, so an option passed to setWriteOption is changed as well.
     */
    private OlapWriteOption writeOption = new OlapWriteOption();
    /**
     * Filled by the first getModelCache call and reused after that.
     */
    private IModelCacheHelper modelCache;
    /**
     * Package-visible result list that doService only appends to and then returns; afterDoService
     * logs its size and first element.
     */
    List<BGCell> bgCells = new ArrayList<>(16);
    /**
     * Collects timing items for the split, algorithm, save and engine steps; printed once by
     * afterDoService.
     */
    private Stats stats = new Stats("CalcBizTemplate");

    public static CalcBizTemplate newInstance() {
        return new CalcBizTemplate();
    }

    private CalcBizTemplate() {
    }

    /**
     * Returns the result field itself, so the caller receives the same list that the instance
     * keeps appending to on later calls.
     */
    public final List<BGCell> doService(AlgoCalcRequest request) {

        log.info(StrUtils.format("CalcBizTemplate,request: {}", request.toString()));

        // The range filtering and the per-rule setRules calls below act on this copy; the view
        // upgrade check on the next lines still receives the original request.
        AlgoCalcRequest newRequest = new AlgoCalcRequest(request.getModelId(), request.getDatasetId(),
                request.getViewMap(), request.getMemberInfo(), request.getRules(), request.getOptions());

        // Fetching the cache here also fills the instance field, so every later getModelCache call
        // during this run returns this model's cache.
        IModelCacheHelper modelCache = getModelCache(request.getModelId());
        // 旧规则view升级
        OlapManager.getInstance().checkRuleViewNeedUpgrade(request);
        // 过滤rangeMember成员外规则
        OlapManager.getInstance().filterRulesRangeMember(newRequest, modelCache);

        List<RuleDto> rules = newRequest.getRules();

        // Joined rule numbers, for example "R1,R2", become the trace operation info, but only when
        // beforeDoService has to create a new save context.
        String traceOpInfo = rules.stream().map(RuleDto::getNumber).collect(Collectors.joining(","));
        beforeDoService(traceOpInfo);


        // Rules without period offsets pass through as they are; an offset rule may become several
        // rules, one per budget period, with its offsets fixed to concrete members.
        List<RuleDto> newRules = getNewRulesByOffset(newRequest, rules);

        // The simplicity check runs once, on the first split rule only, and its result is applied
        // to every rule produced by the offset split. If rules has no entries, newRules is empty
        // and nothing is calculated.
        if (newRules.isEmpty()) {
            // Even with no rules, stats are still logged and the result field is returned as it
            // stands.
            afterDoService();
            return bgCells;
        }
        // checkRuleSimple judges only a request holding exactly one rule, so the request is
        // narrowed to the first split rule before the check.
        newRequest.setRules(Lists.newArrayList(newRules.get(0)));
        CheckResult checkResult = checkRuleSimple(newRequest);
        for (RuleDto newRule : newRules) {
            // Each rule gets its own pass because olapCalcStrategy and algoCalcStrategy read only
            // the first rule of the request.
            newRequest.setRules(Lists.newArrayList(newRule));
            // With AllDataLock no rule contributes any cells.
            if (CheckResult.AllDataLock == checkResult) {
                // do nothing
            } else if (CheckResult.OlapCalc == checkResult) {
                bgCells.addAll(olapCalcStrategy(newRequest));
            } else {
                bgCells.addAll(algoCalcStrategy(newRequest));
            }
        }

        //log result
        afterDoService();

        return bgCells;
    }

    /**
     * 规则中有期间偏移时,按预算期间拆分为多条规则,
     * 偏移的右侧成员固定为偏移后的预算期间成员
     *
     * @param request
     * @param rules
     * @return
     */
    @SuppressWarnings("unchecked")
    private List<RuleDto> getNewRulesByOffset(AlgoCalcRequest request, List<RuleDto> rules) {

        // Output order follows the input: each rule is either kept or replaced in place by its
        // per-period copies.
        List<RuleDto> newRules = new ArrayList<>(rules.size());

        IModelCacheHelper modelCache = getModelCache(request.getModelId());
        String bpDimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        // 预算期间维度
        Dimension bpDim = modelCache.getDimension(bpDimNumber);

        for (RuleDto rule : rules) {
            // 没有偏移的规则直接保留
            if (rule.getOffsetMap().isEmpty()) {
                newRules.add(rule);
                continue;
            }

            Map<String, Set<String>> leftMembers = rule.getLeftMembers();
            // The rule's left budget-period scope; when empty it defaults to every member of the
            // period dimension, or only leaf members when the rule's new leaf feature is LEAF.
            Set<String> bpMembers = leftMembers.get(bpDimNumber);
            if (CollectionUtils.isEmpty(bpMembers)) {
                if (rule.getNewLeafFeature() == LeafFeature.LEAF) {
                    bpMembers = bpDim.getAllMembers().stream().filter(Member::isLeaf).map(BaseCache::getNumber).collect(Collectors.toSet());
                } else {
                    bpMembers = bpDim.getAllMembers().stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                }
            }

            // request的bp与规则当前维度的bp 取交集
            Set<String> requestBpSet = request.getMemberInfo().get(SysDimensionEnum.BudgetPeriod.getNumber());
            // Only periods that both the rule covers and the request asks for are split, for
            // example rule {P1,P2,P3} and request {P2,P3,P4} give P2 and P3; with no overlap the
            // original rule is kept whole, offsets included.
            Sets.SetView<String> intersection = Sets.intersection(bpMembers, requestBpSet);
            if (CollectionUtils.isEmpty(intersection)) {
                newRules.add(rule);
                continue;
            }
            // Copied out of the live Guava view; the periods are then handled in ascending string
            // order, so the split rules come out in that order.
            bpMembers = new HashSet<>(intersection);
            // 预算期间从小到大过规则
            List<String> sortList = bpMembers.stream().sorted(String::compareTo).collect(Collectors.toList());

            // One stat item per source rule, closed once all its periods are handled.
            Stats.StatItem getNewRulesByOffset = stats.createStatItem("getNewRulesByOffset");
            getNewRulesByOffset.append("srcRule:" + rule.getNumber());
            getNewRulesByOffset.append("bpMembers-size:" + bpMembers.size());

            for (String bpMember : sortList) {
                RuleDto newRule = new RuleDto();
                try {
                    // copyRule shares every collection with the source rule, so each collection
                    // changed below is first rebuilt as a new map or set for the copy.
                    copyRule(rule, newRule);
                    // 新规则number以"number_bpMember"拼接
                    newRule.setNumber(rule.getNumber() + "_" + bpMember);
                    // 设置leftMembers,预算期间替换为当前期间
                    Map<String, Set<String>> newLeftMembers = new HashMap<>(16);
                    // The left scope matches the source except that the budget period is pinned to
                    // the current one, for example {Entity:{E1}, BudgetPeriod:{P1,P2}} becomes
                    // {Entity:{E1}, BudgetPeriod:{P2}} for the P2 copy; the other dimensions' sets
                    // are shared.
                    newRule.setLeftMembers(newLeftMembers);
                    for (Map.Entry<String, Set<String>> entry : leftMembers.entrySet()) {
                        String dimNum = entry.getKey();
                        if (bpDimNumber.equals(dimNum)) {
                            newLeftMembers.put(bpDimNumber, Sets.newHashSet(bpMember));
                            continue;
                        }
                        newLeftMembers.put(dimNum, entry.getValue());
                    }
                    Set<String> leftBpMembers = newLeftMembers.get(SysDimensionEnum.BudgetPeriod.getNumber());
                    // Covers source rules with no budget period on the left, whose scope was
                    // defaulted above, so every copy still targets exactly one period.
                    if (leftBpMembers == null) {
                        newLeftMembers.put(bpDimNumber, Sets.newHashSet(bpMember));
                    }
                    // unionPageRightMembers 预算期间从原规则拿
                    Map<String, Set<String>> newUnionPageRightMembers = new HashMap<>(16);
                    // The budget-period set is copied because offset targets are added to it
                    // further down; the sets of other dimensions stay shared with the source.
                    rule.getUnionPageRightMembers().forEach((dimNum, members) -> {
                        if (bpDimNumber.equals(dimNum)) {
                            newUnionPageRightMembers.put(dimNum, new HashSet<>(members));
                        } else {
                            newUnionPageRightMembers.put(dimNum, members);
                        }
                    });

                    // 右侧成员中有期间偏移的(非函数、非顺延),替换为偏移后的预算期间成员;
                    // 找不到偏移成员的,该成员公式部分不参与计算

                    Map<String, String> newRightItemBpMemMap = new HashMap<>(16);
                    // Member keys whose offset reaches no period member; their right-side entries
                    // are left out of the copy and their formula terms are replaced.
                    Set<String> notOffsetBpMemSet = new HashSet<>(16);
                    // 函数引用的偏移成员
                    Map<String, Integer> funcOffsetMap = new HashMap<>(16);
                    // Untouched items go in as the same objects, offset items as rebuilt copies,
                    // and items with no offset target are left out.
                    List<RuleRightItemDto> newRuleRightItemDtoList = new ArrayList<>(16);
                    List<RuleRightItemDto> ruleRightItemDtoList = rule.getRuleRightItemDto();
                    for (RuleRightItemDto ruleRightItemDto : ruleRightItemDtoList) {
                        // An item gets a fixed period only when it is not a period shift, has a
                        // nonzero offset and references no function; every other item passes
                        // through unchanged.
                        Integer periodOffset = ruleRightItemDto.getPeriodOffset();
                        String memberKey = ruleRightItemDto.getMemberKey();

                        // 不需要偏移处理
                        if (ruleRightItemDto.isPeriodshift()
                                || periodOffset == null
                                || periodOffset == 0
                                || StringUtils.isNotEmpty(ruleRightItemDto.getRefFunctionKey())) {

                            // A function-referenced item that still has an offset is recorded so
                            // the copy keeps it in its offset map and periodOffset JSON.
                            if (StringUtils.isNotEmpty(ruleRightItemDto.getRefFunctionKey())
                                    && periodOffset != null) {
                                funcOffsetMap.put(memberKey, periodOffset);
                            }
                            newRuleRightItemDtoList.add(ruleRightItemDto);
                            continue;
                        }
                        RuleRightItemDto newRuleRightItemDto = new RuleRightItemDto();
                        // Starts as a shallow copy; the formula list, refMemberMap and
                        // periodOffset are then replaced on the copy alone.
                        copyRuleRightItemDto(ruleRightItemDto, newRuleRightItemDto);

                        List<FormulaMemberDto> formulaMemberList = ruleRightItemDto.getFormulaMemberList();
                        // 复制原formulaMemberList
                        List<FormulaMemberDto> newFormulaMemberList = new ArrayList<>(16);
                        // A new list is built so that appending the offset period does not grow
                        // the list shared with the source item.
                        newRuleRightItemDto.setFormulaMemberList(newFormulaMemberList);
                        newFormulaMemberList.addAll(formulaMemberList);

                        FormulaMemberDto formulaMemberDto = new FormulaMemberDto();
                        // Looks up the budget-period member reached by moving periodOffset from
                        // the current split period; a null result sends the item to
                        // notOffsetBpMemSet instead.
                        Member memberOffset = modelCache.getMemberOffset(bpDimNumber, bpMember, periodOffset);
                        if (memberOffset != null) {
                            // 偏移后预算期间
                            formulaMemberDto.setId(memberOffset.getId());
                            // 固定化为偏移后预算期间
                            String bpMemberNum = memberOffset.getNumber();
                            formulaMemberDto.setNumber(bpMemberNum);
                            formulaMemberDto.setLongNumber(memberOffset.getLongNumber());
                            formulaMemberDto.setName(memberOffset.getName());
                            formulaMemberDto.setDimNumber(bpDimNumber);
                            formulaMemberDto.setDimShortNumber(SysDimensionEnum.BudgetPeriod.getShortNumber());
                            // Marked as a fixed member rather than a variable, so the term always
                            // points at this one shifted period.
                            formulaMemberDto.setVariable(false);
                            newFormulaMemberList.add(formulaMemberDto);

                            // refMemberMap 加入偏移后预算期间
                            Map<String, Set<String>> refMemberMap = ruleRightItemDto.getRefMemberMap();
                            // The budget-period set is copied into a LinkedHashSet so the offset
                            // target can be added without touching the source item's map.
                            Map<String, Set<String>> newRefMemberMap = new HashMap<>(16);
                            refMemberMap.forEach((dim, memSet) -> {
                                if (bpDimNumber.equals(dim)) {
                                    newRefMemberMap.put(dim, new LinkedHashSet<>(memSet));
                                } else {
                                    newRefMemberMap.put(dim, memSet);
                                }
                            });
                            Set<String> bpMemberSet = newRefMemberMap.computeIfAbsent(bpDimNumber, k -> new LinkedHashSet<>(16));
                            bpMemberSet.add(bpMemberNum);
                            newRuleRightItemDto.setRefMemberMap(newRefMemberMap);

                            // Remembered so that the right member maps built further down also
                            // gain this period for the same member key.
                            newRightItemBpMemMap.put(memberKey, bpMemberNum);
                            newRuleRightItemDtoList.add(newRuleRightItemDto);

                            // 维护unionPageRightMembers成员
                            Map<String, Set<String>> _refMemberMap = newRuleRightItemDto.getRefMemberMap();
                            // Only the budget-period entry is merged into the union page members,
                            // so the union also holds every offset target of this copy.
                            for (Map.Entry<String, Set<String>> entry : _refMemberMap.entrySet()) {
                                String dimNumber = entry.getKey();
                                if (!bpDimNumber.equals(dimNumber)) {
                                    continue;
                                }
                                Set<String> refMember = entry.getValue();
                                newUnionPageRightMembers.computeIfAbsent(dimNumber, v -> new HashSet<>(10)).addAll(refMember);
                            }

                        } else {
                            // 没有偏移成员,该成员公式部分不参与计算
                            notOffsetBpMemSet.add(memberKey);
                        }
                        // Clears the offset on the copy because the fixed member now replaces it;
                        // a copy made for a key without a target is dropped anyway.
                        newRuleRightItemDto.setPeriodOffset(null);
                    }
                    newRule.setRuleRightItemDto(newRuleRightItemDtoList);
                    newRule.setUnionPageRightMembers(newUnionPageRightMembers);

                    // rightMember
                    Map<String, Map<String, Set<String>>> rightMembers = rule.getRightMembers();
                    Map<String, Map<String, Set<String>>> newRightMembers = new HashMap<>(16);
                    // Rebuilds each right member map per key, dropping keys in notOffsetBpMemSet
                    // and copying only the budget-period set, which is extended below.
                    rightMembers.forEach((memKey, rightMemberMap) -> {
                        if (!notOffsetBpMemSet.contains(memKey)) {
                            Map<String, Set<String>> newRightMemberMap = new HashMap<>(16);
                            rightMemberMap.forEach((dim, memSet) -> {
                                if (bpDimNumber.equals(dim)) {
                                    newRightMemberMap.put(dim, new HashSet<>(memSet));
                                } else {
                                    newRightMemberMap.put(dim, memSet);
                                }
                            });
                            newRightMembers.put(memKey, newRightMemberMap);
                        }
                    });
                    newRule.setRightMembers(newRightMembers);

                    // rightPageMembers
                    Map<String, Map<String, Set<String>>> rightPageMembers = rule.getRightPageMembers();
                    Map<String, Map<String, Set<String>>> newRightPageMembers = new HashMap<>(16);
                    rightPageMembers.forEach((memKey, rightPageMemberMap) -> {
                        if (!notOffsetBpMemSet.contains(memKey)) {
                            Map<String, Set<String>> newRightPageMemberMap = new HashMap<>(16);
                            rightPageMemberMap.forEach((dim, memSet) -> {
                                if (bpDimNumber.equals(dim)) {
                                    newRightPageMemberMap.put(dim, new HashSet<>(memSet));
                                } else {
                                    newRightPageMemberMap.put(dim, memSet);
                                }
                            });
                            newRightPageMembers.put(memKey, newRightPageMemberMap);
                        }
                    });
                    newRule.setRightPageMembers(newRightPageMembers);

                    // 右侧成员加入偏移后预算期间
                    newRightItemBpMemMap.forEach((memKey, bpMemNum) -> {
                        // Adds each item's offset target to its budget-period set in both right
                        // member maps, creating the set when the key had none; keys dropped above
                        // are skipped.
                        Map<String, Set<String>> rightMemMap = newRightMembers.get(memKey);
                        if (rightMemMap != null) {
                            Set<String> bpMemSet = rightMemMap.computeIfAbsent(bpDimNumber, k -> new HashSet<>(16));
                            bpMemSet.add(bpMemNum);
                        }
                        Map<String, Set<String>> rightPageMemMap = newRightPageMembers.get(memKey);
                        if (rightPageMemMap != null) {
                            Set<String> bpMemSet = rightPageMemMap.computeIfAbsent(bpDimNumber, k -> new HashSet<>(16));
                            bpMemSet.add(bpMemNum);
                        }
                    });

                    // offsetMap
                    newRule.setOffsetMap(funcOffsetMap);

                    // periodOffset:{}
                    Map<String, Long> periodOffsetMap = JsonUtils.readValue(rule.getPeriodOffset(), new TypeReference<Map<String, Long>>() {
                    });
                    // Keeps only function-referenced offsets from the source JSON, for example
                    // {"m1":-1,"m2":2} with only m2 function-referenced gives {"m2":2}; when
                    // nothing is left, periodOffset becomes null.
                    Map<String, Long> _periodOffsetMap = new HashMap<>(16);
                    for (String memberKey : funcOffsetMap.keySet()) {
                        if (periodOffsetMap.containsKey(memberKey)) {
                            _periodOffsetMap.put(memberKey, periodOffsetMap.get(memberKey));
                        }
                    }
                    if (_periodOffsetMap.isEmpty()) {
                        newRule.setPeriodOffset(null);
                    } else {
                        newRule.setPeriodOffset(JsonUtils.getJsonString(_periodOffsetMap));
                    }

                    // formulaString 没有偏移成员的memberKey对应公式部分置为null
                    String formulaString = rule.getFormulaString();
                    for (String memberKey : notOffsetBpMemSet) {
                        // 完全匹配memberKey
                        String memberKeyStr = "MBR:\\[" + memberKey + "]";
                        // The key is placed into a regular expression matching the literal text
                        // MBR:[key], so for key m1 every MBR:[m1] becomes 1*null.
                        formulaString = formulaString.replaceAll(memberKeyStr, "1*null");
                    }
                    // Records in the stats which copies had terms replaced and for which keys.
                    if (notOffsetBpMemSet.size() > 0) {
                        getNewRulesByOffset.append("notOffsetBpMem-rule:" + newRule.getNumber());
                        getNewRulesByOffset.append("notOffsetBpMemSet:" + StringUtils.join(notOffsetBpMemSet, ","));
                    }
                    newRule.setFormulaString(formulaString);

                    newRules.add(newRule);
                } catch (Exception e) {
                    // A failure while building any copy stops the whole split with a business
                    // exception that carries only the original message; the open stat item is not
                    // closed.
                    log.error("getNewRulesByOffset-error:", e);
                    throw new KDBizException(e.getMessage());
                }
            }
            getNewRulesByOffset.close();
        }
        return newRules;
    }

    /**
     * Shallow copy: lists and maps are shared with the source item, so a caller must replace a
     * collection before changing it, as getNewRulesByOffset does with the formula list and
     * refMemberMap.
     */
    private void copyRuleRightItemDto(RuleRightItemDto ruleRightItemDto, RuleRightItemDto newRuleRightItemDto) {
        newRuleRightItemDto.setMemberKey(ruleRightItemDto.getMemberKey());
        newRuleRightItemDto.setPeriodOffset(ruleRightItemDto.getPeriodOffset());
        newRuleRightItemDto.setDataSetId(ruleRightItemDto.getDataSetId());
        newRuleRightItemDto.setSkipDimList(ruleRightItemDto.getSkipDimList());
        newRuleRightItemDto.setLoop(ruleRightItemDto.isLoop());
        newRuleRightItemDto.setFunctionRefDimList(ruleRightItemDto.getFunctionRefDimList());
        newRuleRightItemDto.setFormulaMemberList(ruleRightItemDto.getFormulaMemberList());
        newRuleRightItemDto.setRefMemberMap(ruleRightItemDto.getRefMemberMap());
        newRuleRightItemDto.setFilterRefMemberMap(ruleRightItemDto.getFilterRefMemberMap());
        newRuleRightItemDto.setRefFunctionKey(ruleRightItemDto.getRefFunctionKey());
        newRuleRightItemDto.setRefFunctionDimView(ruleRightItemDto.getRefFunctionDimView());
    }

    /**
     * Shallow copy of the listed fields; collections stay shared, which is why getNewRulesByOffset
     * gives the copy new left, right, right page and union page members, right items and offset
     * map instead of changing them.
     */
    private void copyRule(RuleDto rule, RuleDto newRule) {
        newRule.setId(rule.getId());
        newRule.setModelId(rule.getModelId());
        newRule.setNumber(rule.getNumber());
        newRule.setName(rule.getName());
        newRule.setUseScope(rule.getUseScope());
        newRule.setFormulaString(rule.getFormulaString());
        newRule.setStatus(rule.getStatus());
        newRule.setMdxLeft(rule.getMdxLeft());
        newRule.setMdxRight(rule.getMdxRight());
        newRule.setLeafFeature(rule.getLeafFeature());
        newRule.setNewLeafFeature(rule.getNewLeafFeature());
        newRule.setPeriodOffset(rule.getPeriodOffset());
        newRule.setSuccessors(rule.getSuccessors());
        newRule.setOffSuccessors(rule.getOffSuccessors());
        newRule.setDimRefProp(rule.getDimRefProp());
        newRule.setGroupId(rule.getGroupId());
        newRule.setBizCtrlRangeId(rule.getBizCtrlRangeId());
        newRule.setMainDimensionId(rule.getMainDimensionId());
        newRule.setOffsetMap(rule.getOffsetMap());
        newRule.setLeftMembers(rule.getLeftMembers());
        newRule.setRightMembers(rule.getRightMembers());
        newRule.setRightMemberCacheNav(rule.getRightMemberCacheNav());
        newRule.setUnionPageRightMembers(rule.getUnionPageRightMembers());
        newRule.setRightPageMembers(rule.getRightPageMembers());
        newRule.setFunctions(rule.getFunctions());
        newRule.setDataSetId(rule.getDataSetId());
        newRule.setRuleRightItemDto(rule.getRuleRightItemDto());
        newRule.setSkipSelf(rule.isSkipSelf());
        newRule.setCalcRefMember(rule.getCalcRefMember());
        newRule.setIfHasNotParam(rule.isIfHasNotParam());
        newRule.setViewMap(rule.getViewMap());
        newRule.setMainDimensionViewId(rule.getMainDimensionViewId());
        newRule.setRuleView(rule.getRuleView());
        newRule.setLeftMainMemContainCtControl(rule.isLeftMainMemContainCtControl());
        newRule.setOriRightMembers(rule.getOriRightMembers());
    }

    /**
     * 普通算法计算
     *
     * @param request
     * @return
     */
    private List<BGCell> algoCalcStrategy(AlgoCalcRequest request) {

        Stats.StatItem algoCalc = stats.createStatItem("algoCalc");
        // This local list shadows the result field; doService appends whatever this method
        // returns.
        List<BGCell> bgCells = new ArrayList<>(16);

        // 1.需要时按数据范围过滤规则
        List<RuleDto> rules = request.getRules();
        // With scope filtering on, a rule outside the request's member scope ends this path with
        // an empty result and no save.
        if (request.getOptions().getNeedFilterRule()) {
            List<RuleDto> ruleDtos = AlgoCalcUtils.filterRuleByScope(request.getMemberInfo(), rules, null);
            if (ruleDtos.isEmpty()) {
                algoCalc.appendAndClose("rule is not in scope.");
                return bgCells;
            }
            request.setRules(ruleDtos);
        }

        // 2.执行算法
        bgCells = algoCalc(request);
        algoCalc.close();

        // 3.对比更新
        // 4.根据参数看是否返回变化数据

        Stats.StatItem save = stats.createStatItem("save");
        // compareSave always saves; the flag only decides whether the caller gets the saved
        // difference or the raw algorithm output.
        List<BGCell> changeCells = compareSave(request, bgCells);
        if (calcOption.isReturnChangeData()) {
            bgCells = changeCells;
        }
        save.close();
        return bgCells;
    }

    private void afterDoService() {
        // Only the first cell is logged as a sample, or the text null when there are no results.
        stats.appendMessage(StrUtils.format("result size:{},results sampling:{}", bgCells.size(), bgCells.isEmpty() ? "null" : bgCells.get(0).toString()));
        log.info(stats.toString("budget-olap-log:"));
    }


    /**
     * Engine path: the first rule of the request is run inside the OLAP engine, and the returned
     * cells come from the change-data strategy, not from the calculation call.
     */
    private List<BGCell> olapCalcStrategy(AlgoCalcRequest request) {
        Stats.StatItem shrekCalc = stats.createStatItem("shrekCalc");
        List<BGCell> bgCells = new ArrayList<>(16);
        Map<String, Set<String>> memberInfo = request.getMemberInfo();
        IModelCacheHelper modelCache = getModelCache(request.getModelId());
        // 叶子规则只保留叶子成员范围
        if (request.getRules().get(0).getLeafFeature() == kd.epm.eb.algo.olap.LeafFeature.LEAF) {
            // This check reads the rule's getLeafFeature against the algo package enum; for leaf
            // rules the scope keeps only leaf members in each dimension.
            memberInfo = filterLeafScope(memberInfo, request, modelCache);
        }

        // A null scope means some dimension had no leaf member, so nothing is calculated and an
        // empty list is returned.
        if (memberInfo == null) {
            shrekCalc.appendAndClose("rule is leaf and calc range NoLeaf.don't calc");
            return bgCells;
        }

        // queryBefore must run before shrekCalc changes any data and getChangeData after it; the
        // strategy's flag comes from calcOption.
        ReturnChangeDataStrategy returnChangeDataStrategy = new ReturnChangeDataStrategy(calcOption.isReturnChangeData());
        // The query and calculation below use the memberInfo, which is leaf-filtered for leaf rules.
        returnChangeDataStrategy.queryBefore(new QueryRequest(request.getModelId(), request.getDatasetId(), memberInfo));
        // The final true reaches shrekCalc through isAddLog and is passed on to the engine's
        // calcRule call.
        ShrekCalcRequest shrekCalcRequest = new ShrekCalcRequest(request.getModelId(), request
                .getDatasetId(), memberInfo, request.getRules().get(0), true);
        shrekCalc(shrekCalcRequest);
        bgCells = returnChangeDataStrategy.getChangeData();
        shrekCalc.close();
        return bgCells;
    }

    private void beforeDoService(String traceOpInfo) {
        //注意：SaveDataContext在提交阶段清理，对于规则设置的数据，要求同时生效，所以不需要在doService阶段清理
        if (OlapContext.getSaveDataContext() == null) {
            // Only the call that creates the context sets the trace info, so a run inside an
            // existing context keeps that context's trace info.
            OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.BizRule));
            OlapTraceServiceHelper.setTraceOpInfo(traceOpInfo);
        }
    }

    /**
     * Returns a new scope with only leaf members per dimension, or null as soon as one dimension
     * has none, for example {Entity:{E1,E2}, Account:{A1}} with E1 a leaf and A1 not a leaf gives
     * null; views come from the request, otherwise from the first rule.
     */
    private Map<String, Set<String>> filterLeafScope(Map<String, Set<String>> ruleScope, AlgoCalcRequest request, IModelCacheHelper modelCache) {
        Map<String, Set<String>> leafScope = new HashMap<>(16);
        Map<String, Long> viewMap = request.getViewMap();
        if (viewMap == null || viewMap.isEmpty()) {
            viewMap = request.getRules().get(0).getViewMap();
        }
        for (Map.Entry<String, Set<String>> entry : ruleScope.entrySet()) {
            String dimNumber = entry.getKey();
            Set<String> members = entry.getValue();
            Set<String> leafMembers = new HashSet<>(members.size());
            for (String memberNumber : members) {
                Member member = modelCache.getMember(dimNumber, viewMap.get(dimNumber), memberNumber);
                if (member.isLeaf()) {
                    leafMembers.add(memberNumber);
                }
            }
            if (!leafMembers.isEmpty()) {
                leafScope.put(dimNumber, leafMembers);
            } else {
                return null;
            }
        }
        return leafScope;
    }

    /**
     * 规则的简单性判断，详情见：CheckRuleSimpleUtils#check
     * 决定算法和公式哪个调用
     *
     * @param request
     * @return
     */
    private CheckResult checkRuleSimple(AlgoCalcRequest request) {
        // Any request with a rule count other than one goes to the algorithm path without being
        // checked.
        IModelCacheHelper modelCache = getModelCache(request.getModelId());
        if (request.getRules().size() != 1) {
            return CheckResult.AlgoCalc;
        }
        RuleDto ruleDto = request.getRules().get(0);
        return CheckRuleSimpleUtils.check(modelCache, ruleDto);
    }


    /**
     * Turns the single rule into a left and right expression string for the engine and runs it
     * over the request scope, narrowed by the rule's left members.
     */
    private void shrekCalc(ShrekCalcRequest request) {
        RuleDto ruleDto = request.getRule();
        Parse2RPN parse2RPN = new Parse2RPN(ruleDto.getFormulaString());
        parse2RPN.parse();
        // The parsed formula must be a binary expression whose left operand is an MdxMemberExpr;
        // other shapes fail on the casts.
        BinaryExpr binaryExpr = (BinaryExpr) parse2RPN.getExpr();

        IModelCacheHelper modelCache = getModelCache(request.getModelId());
        Long mainDimensionId = ruleDto.getMainDimensionId();
        Dimension dimension = modelCache.getDimension(mainDimensionId);

        List<RuleRightItemDto> ruleRightItemDto = ruleDto.getRuleRightItemDto();
        // Member keys must be unique, since Collectors.toMap throws on a duplicate key.
        Map<String, RuleRightItemDto> ruleRightItemDtoMap = ruleRightItemDto.stream().collect(Collectors.toMap(RuleRightItemDto::getMemberKey, v -> v));
        // The environment gives the expression nodes the rule, dataset, main dimension, left
        // members, right items and model cache they need to render themselves.
        Environment env = new Environment();
        env.setRuleDto(ruleDto);
        env.setBizModelId(request.getDatasetId());
        env.setMainDimNumber(dimension.getNumber());
        env.setLeftMembers(ruleDto.getLeftMembers());
        env.setRuleRightItemDtoMap(ruleRightItemDtoMap);
        env.setModelCache(modelCache);

        String leftMdx = ((MdxMemberExpr) binaryExpr.getLeft()).toLeftShrekString(env);
        String rightMdx = binaryExpr.getRight().toShrekString(env);
        String cubeNumber = AlgoCalcUtils.getCubeNumber(request.getDatasetId());

        List<Pair<String, String>> rules = Collections.singletonList(Pair.onePair(leftMdx, rightMdx));
        Map<String, Set<String>> memberInfo = request.getMemberInfo();
        // Each dimension's request members are intersected with the rule's left members where the
        // rule sets any, for example left Entity {E1,E2} and request {E2,E3} give {E2}; an empty
        // intersection ends the method without calculating, and dimensions found only on the left
        // are not passed.
        Map<String, Set<String>> calcInfos = Maps.newHashMapWithExpectedSize(memberInfo.size());
        for (Map.Entry<String, Set<String>> entry : memberInfo.entrySet()) {
            Set<String> leftSet = ruleDto.getLeftMembers().get(entry.getKey());
            if (leftSet == null) {//左侧没有的维度,传入的范围就都要
                calcInfos.put(entry.getKey(), entry.getValue());
            } else {
                HashSet<String> strings = new HashSet<>(leftSet);
                strings.retainAll(entry.getValue());
                if (strings.isEmpty()) {
                    return;
                }
                calcInfos.put(entry.getKey(), strings);
            }
        }

        try {
            BgmdShrekDao.getInstance().calcRule(modelCache.getModelobj(), cubeNumber, dimension
                    .getNumber(), calcInfos, rules, request.isAddLog());
        } catch (Exception e) {
            log.error(e);
            // Failures are rethrown as a localized business error that names the rule number and
            // the cause message.
            throw new KDBizException(ResManager.loadResFormat(
                    "规则[%1]执行失败[%2],请联系管理员处理。", "CalcBizTemplate_1", "epm-eb-olap",
                    new Object[]{ruleDto.getNumber(), e.getMessage()}));
        }
    }


    private List<BGCell> algoCalc(AlgoCalcRequest request) {
        return OlapManager.getInstance().singleCalc(request);
    }

    /**
     * 算法结果与已保存数据对比
     *
     * @param request
     * @param cells
     * @return
     */
    private List<BGCell> compareSave(AlgoCalcRequest request, List<BGCell> cells) {
        // The sets are copied so that narrowing the period below leaves the request's member info
        // unchanged.
        Map<String, Set<String>> copyMap = Maps.newHashMapWithExpectedSize(request.getMemberInfo().size());
        request.getMemberInfo().forEach((k, v) -> {
            Set unused = copyMap.put(k, new HashSet<>(v));
        });
        QueryRequest req = new QueryRequest(request.getModelId(), request.getDatasetId(), copyMap);

        Set<String> ruleBpMembers = request.getRules().get(0).getLeftMembers().get(SysDimensionEnum.BudgetPeriod.getNumber());
        // When the rule's left periods overlap the request's, only the overlap is queried;
        // otherwise the request periods are queried as they are.
        if (CollectionUtils.isNotEmpty(ruleBpMembers)) {
            Set<String> calcBpMembers = req.getMemberInfo().get(SysDimensionEnum.BudgetPeriod.getNumber());

            // 规则预算期间与请求bp取交集
            Sets.SetView<String> intersection = Sets.intersection(ruleBpMembers, calcBpMembers);
            if (CollectionUtils.isNotEmpty(intersection)) {
                req.getMemberInfo().put(SysDimensionEnum.BudgetPeriod.getNumber(), new HashSet<>(intersection));
            }
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(req.getModelId());
        List<BGCell> oldCells = OlapManager.getInstance().queryList(req); // 旧数据

        Long busModelByDataSet = modelCache.getBusModelByDataSet(request.getDatasetId());
        RuleDto ruleDto = request.getRules().get(0);

        // 公式目标为非叶子，但查询出的数据为叶子值
        filterLeafCells(modelCache, oldCells, busModelByDataSet, ruleDto);

        List<Dimension> dimensionList = modelCache.getDimensionList(req.getDatasetId());
        // Only cells that differ from the stored data are passed to the save.
        LinkedList<BGCell> changeCell = AlgoCalcUtils.getChangeCell(oldCells, cells, dimensionList);

        // 保存时数据锁不抛异常
        SaveRequest saveRequest = new SaveRequest(request.getModelId(), request.getDatasetId(), changeCell);
        writeOption.setDataLockThrowErr(false);
        OlapManager.getInstance().saveList(saveRequest, writeOption);
        // Re-reading after the save makes the returned difference come from stored data rather
        // than from the algorithm output.
        List<BGCell> newDbCells = OlapManager.getInstance().queryList(req); // 修改后数据
        filterLeafCells(modelCache, newDbCells, busModelByDataSet, ruleDto);
        return AlgoCalcUtils.getChangeCell(oldCells, newDbCells, dimensionList);
    }

    /**
     * For NOTLEAF rules, removes every cell whose members found in the cache are all leaves, for
     * example a cell holding a parent account stays while one holding only leaf members goes; a
     * member not found counts as a leaf, and other rules keep every cell.
     */
    private void filterLeafCells(IModelCacheHelper modelCache, List<BGCell> bgCells, Long busModelByDataSet, RuleDto ruleDto) {
        if (ruleDto.getLeafFeature() == kd.epm.eb.algo.olap.LeafFeature.NOTLEAF && bgCells.size() > 0) {
            bgCells.removeIf(e -> {
                Map<String, String> memberMap = e.getMemberMap();
                for (Map.Entry<String, String> entry : memberMap.entrySet()) {
                    String dimNumber = entry.getKey();
                    Member member = modelCache.getMemberByAnyView(busModelByDataSet, dimNumber, entry.getValue());
                    if (member != null && !member.isLeaf()) {
                        return false;
                    }
                }
                return true;
            });
        }
    }


    public void setReturnChangeData(boolean returnChangeData) {
        // Must be called before doService, since both calculation paths read this flag.
        this.calcOption.setReturnChangeData(returnChangeData);
    }

    public void setWriteOption(OlapWriteOption writeOption) {
        this.writeOption = writeOption;
    }

    /**
     * The first model id wins: once the field is filled, later calls return the cached helper
     * whatever id they pass.
     */
    public IModelCacheHelper getModelCache(long modelId) {
        if (modelCache == null) {
            modelCache = ModelCacheContext.getOrCreate(modelId);
        }
        return modelCache;
    }
}
