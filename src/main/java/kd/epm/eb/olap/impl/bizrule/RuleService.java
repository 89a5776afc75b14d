/*
 * Loads business rules from eb_bizruleset and turns each one into a RuleDto ready to run, filling
 * in its left member scope, its right-side referenced members, the members its functions
 * reference, its views and its period offsets. listRule is the main path. It queries the rows and
 * may run a one-time old-rule update, then queries again. It then builds one shared
 * QueryRuleDtoBizContext, which loads every rule's left and right formula members in one query,
 * and loads all rule functions. Rules are then processed three at a time on a thread pool, and
 * each batch is awaited on a latch. Workers share the context, so its view map is replaced and
 * function members are merged under a lock on it. Rules with empty scopes are removed from the
 * result, and per-rule failures are collected and raised together once their batch finishes.
 */
package kd.epm.eb.olap.impl.bizrule;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.extension.ConcurrentHashSet;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.cache.utils.ObjectCache;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.pojo.CustomAttributeRelationTypeEnum;
import kd.epm.eb.common.rule.ruleFunction.FunctionRefMember;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.AnalyzeRangeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UpdateRecordHelper;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.var.ReportVarUtil;
import kd.epm.eb.olap.impl.bizrule.context.QueryRuleDtoBizContext;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.dao.RuleManageJsonUtil;
import kd.epm.eb.olap.service.LeafFeature;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleService {
    private static final Log log = LogFactory.getLog(RuleService.class);

    /**
     * Holder idiom: the JVM creates the single instance when this nested class is first
     * initialized, which happens on the first getInstance call, and class initialization is
     * thread-safe.
     */
    private static class InnerClass {
        private static RuleService instance = new RuleService();
    }

    public static RuleService getInstance() {
        return InnerClass.instance;
    }

    /**
     * Private so that the holder's field is the only place an instance is created.
     */
    private RuleService() {

    }

    /**
     * Wraps the single id in a one-element list and reuses the list query.
     */
    public Set<Long> getDirectRuleByTempId(Long templateId) {
        return getDirectRuleByTempIdList(Lists.newArrayList(templateId));
    }

    /**
     * Collects the bizrule ids of eb_leafbizruletemplatedis rows whose template is in the list.
     * The set removes duplicates when one rule is linked to several templates, and a null dataset
     * gives an empty set.
     */
    public Set<Long> getDirectRuleByTempIdList(List<Long> templateIds) {
        Set<Long> returnSet = new HashSet<>(16);
        QFilter qFilter = new QFilter("template.id", "in", templateIds);
        try (DataSet dataset = QueryServiceHelper.queryDataSet("getDirectRuleByTempIds", "eb_leafbizruletemplatedis", "bizrule.id as id", qFilter.toArray(), null)) {
            if (dataset != null) {
                for (Row row : dataset) {
                    returnSet.add(row.getLong("id"));
                }
            }
        }
        return returnSet;
    }

    /**
     * Builds the filter first: rules of ruletype "1" are always excluded, and status, range and
     * ids narrow it only when given. When neither a range id nor any ids are given, an empty list
     * comes back without a query, so this entry point never loads every rule. For example, range
     * 100 with ids null returns all non-type-1 rules of range 100, while an empty range and null
     * ids return an empty list.
     */
    public List<RuleDto> listRule(Long bizctrlrangeid, Boolean status, Collection<Long> ids) {
        QFilter qFilter = new QFilter("ruletype", "!=", "1");
        if (status != null) {
            qFilter.and("status", "=", status);
        }
        if (IDUtils.isNotNull(bizctrlrangeid)) {
            qFilter.and("bizctrlrange", "=", bizctrlrangeid);
        }
        if (CollectionUtils.isNotEmpty(ids)) {
            qFilter.and("id", "in", ids);
        }
        if (IDUtils.isEmptyLong(bizctrlrangeid) && CollectionUtils.isEmpty(ids)) {
            return new ArrayList<>(0);
        }


        // Passes needCheckEmpty as true and no variable values, so rules with an empty scope
        // dimension are dropped and listRule loads the variable values itself.
        return listRule(qFilter, true, null);
    }

    public List<RuleDto> listRule(QFilter qFilter, Boolean needCheckEmpty, Map<String, Map<String, Set<String>>> varValues) {

        // The empty check must come before the next line, which reads the model id from the first
        // rule.
        List<RuleDto> dtos = getRuleDtos(qFilter);
        if (dtos.isEmpty()) {
            return new ArrayList<>(0);
        }

        // The first rule's model is used for every rule in the list: the caches, variable values
        // and period variables below are all loaded for this one model.
        Long modelId = dtos.get(0).getModelId();
        // A false result means the update ran in this call, so the rules are queried again with
        // the same filter and the reloaded rows replace the first list before any processing.
        boolean updated = updateOldRule(modelId);
        if (!updated) {
            // 本次执行了老数据更新，重新查询规则
            dtos = getRuleDtos(qFilter);
        }

        // The model cache, property cache and relation type are fetched once here and shared by
        // every worker thread through the context.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());

        CustomAttributeRelationTypeEnum customAttributeRelationTypeEnum = KdUtils.getCustomAttributeRelationTypeEnum(modelCache.getModelobj().getId());

        // Variable values are loaded only when the caller supplies none; the listRule overload
        // that takes a range id always passes null, so this load always runs on that path.
        if (varValues == null || varValues.isEmpty()) {
            varValues = ReportVarUtil.getVarValuesByRule(
                    String.valueOf(ProcessTypeEnum.RULE.getIndex()),
                    modelId);
        }

        // Offset and number of the budget-period variables of this model, passed to the range
        // analysis that expands use-scope conditions into left members.
        DynamicObjectCollection varList = QueryServiceHelper.query("eb_periodvariable",
                "offset,number",
                new QFilter("model", "=", modelId).and("dimension.number",
                        "=", SysDimensionEnum.BudgetPeriod.getNumber()).toArray());

        // The lambda below needs an effectively final variable, and varValues may have been
        // reassigned above.
        Map<String, Map<String, Set<String>>> finalVarValues = varValues;


        // Must be built before the workers start: it holds the left and right formula members of
        // every rule, keyed by rule id, plus the shared view map.
        QueryRuleDtoBizContext _bizCtx = getQueryRuleDtoBizContext(dtos, modelId, modelCache, memberPropCache, customAttributeRelationTypeEnum);

        // All functions for all rules come from one query and are grouped by rule id; a rule
        // without functions has no key, which the workers treat as an empty list.
        List<RuleFunction> functions = queryFunctionByRuleId(dtos.stream().map(RuleDto::getId).collect(Collectors.toSet()));
        Map<Long, List<RuleFunction>> functionGroup = functions.stream()
                .collect(Collectors.groupingBy(RuleFunction::getBizRuleId));

        // Concurrent because several workers add ids to it at the same time; removal waits until
        // every batch has finished.
        ConcurrentHashSet<Long> removeSet = new ConcurrentHashSet<>(16);

        // Batches of three: the rules in a batch run in parallel, and the next batch starts only
        // after the current one is done. For example, seven rules run as batches of 3, 3 and 1.
        List<List<RuleDto>> pageList = Lists.partition(dtos, 3);

        for (List<RuleDto> sub : pageList) {
            // Sized to the batch; each task counts down in its finally block, so the await returns
            // even when a task throws or returns early.
            CountDownLatch latch = new CountDownLatch(sub.size());
            // Holds the errors of this batch only. A batch with any error throws after its latch,
            // so later batches never run.
            ConcurrentHashSet<String> errorMsg = new ConcurrentHashSet<>(16);
            for (RuleDto obj : sub) {
                EpmThreadPools.RULE_HANDLE_POOL.execute(
                        () -> {
                            // Sets a thread-local flag for this model on the pool thread; the
                            // finally block clears it because pool threads are reused by other
                            // tasks.
                            EpmThreadLocalUtils.setDimNoCheckVersion(modelId);
                            try {
                                log.info("处理规则范围：" + obj.getNumber());
                                String useScope = obj.getUseScope();

                                // Must run before the right-side offset loop below, which reads
                                // the offset map this sets.
                                setOffsetMap(obj);
                                // A rule with no left formula rows gets null here, which makes
                                // getLeftMemberScope throw; the error is then recorded for this
                                // rule.
                                Map<String, Set<String>> leftMemberScope = getLeftMemberScope(_bizCtx.getLeftMemberObjs().get(obj.getId()), obj, _bizCtx, finalVarValues, varList);
                                // With checking on, a scope dimension whose expansion yielded no
                                // members drops the rule silently instead of failing it, and the
                                // early return skips all the work below.
                                if (needCheckEmpty && leftMemberScope.values().stream().anyMatch(CollectionUtils::isEmpty)) {
                                    removeSet.add(obj.getId());
                                    return;
                                }
                                // A NOTLEAF rule whose left metric is missing or aggregated is
                                // dropped in the same way.
                                if (obj.getNewLeafFeature() == LeafFeature.NOTLEAF && leftMetricIsAgg(modelCache, leftMemberScope)) {
                                    removeSet.add(obj.getId());
                                    return;
                                }
                                obj.setLeftMembers(leftMemberScope);


                                // Finds one account number for the rule: first from the left
                                // account members; otherwise from the first member of the first
                                // Account condition in the use scope. Any missing step gives null.
                                String accountMemberNumberString = LambdaUtils.get(() -> {
                                    // 科目有成员的情况
                                    Set<String> accountNumbers = leftMemberScope.get(SysDimensionEnum.Account.getNumber());
                                    if (CollectionUtils.isNotEmpty(accountNumbers)) {
                                        return accountNumbers.iterator().next();
                                    }

                                    // 科目无成员，从使用范围中取
                                    if (StringUtils.isBlank(useScope)) {
                                        return null;
                                    }

                                    // 使用范围中的条件
                                    List<FormulaCondition> formulaConditions = RuleManageJsonUtil.getConditions2(useScope);
                                    if (CollectionUtils.isEmpty(formulaConditions)) {
                                        return null;
                                    }

                                    // 科目维度的条件
                                    List<FormulaCondition> accountFormulaConditionList = formulaConditions.stream()
                                            .filter(item -> item != null && SysDimensionEnum.Account.getNumber().equals(item.getDimensionNumber()))
                                            .collect(Collectors.toList());
                                    if (CollectionUtils.isEmpty(accountFormulaConditionList)) {
                                        return null;
                                    }

                                    // 取第一个科目成员
                                    List<MemberCondition> memberConditionList = accountFormulaConditionList.get(0).getMemberList();
                                    if (CollectionUtils.isEmpty(memberConditionList)) {
                                        return null;
                                    }

                                    return memberConditionList.get(0).getNumber();
                                });

                                // No account number anywhere: the rule fails, and the catch block
                                // records its number with the message.
                                if (StringUtils.isBlank(accountMemberNumberString)) {
                                    throw new KDBizException(ResManager.loadResFormat("“%1”规则有错误，请检查。", "RuleService_2", "epm-eb-olap", obj.getNumber()));
                                }

                                // The rule's dataset comes from this account member; it selects
                                // the model dimensions checked below and is the default dataset
                                // for right items.
                                Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, accountMemberNumberString);
                                obj.setDataSetId(accountMember.getDatasetId());

                                // Both sets stay empty when the rule has no use scope, so the view
                                // lookup below then gets no scope or model dimensions.
                                Set<String> scopeHasViewDimSet = new HashSet<>(16);
                                Set<String> hasViewDimSet = new HashSet<>(16);
                                // Checks that every view-capable dimension of the dataset, except
                                // the rule's main dimension, appears in the use scope. For
                                // example, with dimensions {A, B, C}, main dimension B and scope
                                // {A}, the leftover {C} fails the rule and C is named in the
                                // message.
                                if (StringUtils.isNotBlank(useScope)) {
                                    List<FormulaCondition> useScopeList = JSON.parseArray(useScope, FormulaCondition.class);

                                    // 规则适用范围维度集合
                                    scopeHasViewDimSet = useScopeList.stream()
                                            .map(FormulaCondition::getDimensionNumber)
                                            .filter(dimensionNumber -> !View.NoViewDimNums.contains(dimensionNumber))
                                            .collect(Collectors.toSet());

                                    // 模型维度集合
                                    Set<String> _hasViewDimSet = modelCache.getDimensionList(obj.getDataSetId())
                                            .stream().map(BaseCache::getNumber)
                                            // View.NoViewDimNums，无公共视图维度集合
                                            .filter(number -> !View.NoViewDimNums.contains(number))
                                            .collect(Collectors.toSet());

                                    // 规则视图交集
                                    hasViewDimSet = new HashSet<>(_hasViewDimSet);

                                    Long mainDimensionId = obj.getMainDimensionId();
                                    Dimension dimension = modelCache.getDimension(mainDimensionId);

                                    // 移除模型编制维度
                                    _hasViewDimSet.remove(dimension.getNumber());

                                    // 移除适用范围维度集合
                                    _hasViewDimSet.removeAll(scopeHasViewDimSet);

                                    if (CollectionUtils.isNotEmpty(_hasViewDimSet)) {
                                        throw new KDBizException(ResManager.loadResFormat("%1规则%2维度适用范围未选择成员，请检查。",
                                                "CalcBizTemplate_4",
                                                "epm-eb-olap",
                                                obj.getNumber(), StringUtils.join(_hasViewDimSet, ",")));
                                    }
                                }

                                // Right items are looked up by rule id; a rule with none gets an
                                // empty list so the loops below can run.
                                List<RuleRightItemDto> ruleRightItemDtos = _bizCtx.getRightMemberObjs().get(obj.getId());
                                if (ruleRightItemDtos == null) {
                                    ruleRightItemDtos = Collections.emptyList();
                                }
                                List<RuleFunction> ruleDtoFunctions = functionGroup.get(obj.getId());

                                if (ruleDtoFunctions == null) {
                                    ruleDtoFunctions = new ArrayList<>(0);
                                }
                                obj.setFunctions(ruleDtoFunctions);
                                // Fresh maps for each rule, filled by
                                // setFunctionMemberToRightMember with the properties and
                                // calculation members its functions reference.
                                Map<String, Set<String>> dimRefProp = Maps.newHashMapWithExpectedSize(1);
                                obj.setDimRefProp(dimRefProp);

                                Map<String, Set<String>> calcRefMember = Maps.newHashMapWithExpectedSize(1);
                                obj.setCalcRefMember(calcRefMember);
                                // The context is shared by all workers. This call replaces its
                                // view map with this rule's views, and the function merge reads
                                // that map. Holding the lock over both keeps another rule's views
                                // from slipping in between.
                                synchronized (_bizCtx) {
                                    // 规则视图
                                    _bizCtx.setViewMap(RuleFunctionUtils.getRuleViewMapByViewNumber(modelCache, obj.getRuleView(), scopeHasViewDimSet, obj.getNumber(), hasViewDimSet));
                                    setFunctionMemberToRightMember(leftMemberScope, ruleRightItemDtos, _bizCtx, ruleDtoFunctions, dimRefProp, calcRefMember);
                                }


                                // A rule without right items still counts as processed: it gets
                                // empty right-side structures and skips the scope work below.
                                if (ruleRightItemDtos.isEmpty()) {
                                    obj.setRuleRightItemDto(Collections.emptyList());
                                    obj.setRightMemberCacheNav(Collections.emptyMap());
                                    obj.setRightPageMembers(Collections.emptyMap());
                                    obj.setUnionPageRightMembers(Collections.emptyMap());
                                    obj.setDimRefProp(dimRefProp);
                                    return;
                                }

                                // Right items that named no account inherit the dataset of the
                                // left account member.
                                for (RuleRightItemDto ruleRightItemDto : ruleRightItemDtos) {
                                    if (ruleRightItemDto.getDataSetId() == null) {
                                        ruleRightItemDto.setDataSetId(accountMember.getDatasetId());
                                    }
                                }

                                // Offset keys are right-item member keys; each key sets the period
                                // offset on the first item with the same key, and keys matching no
                                // item are ignored.
                                Map<String, Integer> offsetMap = obj.getOffsetMap();
                                if (MapUtils.isNotEmpty(offsetMap)) {
                                    for (Map.Entry<String, Integer> offsetEntry : offsetMap.entrySet()) {
                                        final String offsetKey = offsetEntry.getKey();
                                        for (RuleRightItemDto ruleRightItemDto : ruleRightItemDtos) {
                                            if (offsetKey.equals(ruleRightItemDto.getMemberKey())) {
                                                ruleRightItemDto.setPeriodOffset(offsetEntry.getValue());
                                                break;
                                            }
                                        }
                                    }
                                }
                                obj.setRuleRightItemDto(ruleRightItemDtos);
                                // The first left metric member decides aggregation for right items
                                // that name no metric of their own.
                                setRightMemberScope(obj, ruleRightItemDtos, _bizCtx, leftMemberScope.get(SysDimensionEnum.Metric.getNumber()).iterator().next());

                                // Merges the referenced members of all right items per dimension
                                // into one set of members to fetch, while rightPageMembers keeps a
                                // separate copy for each item.
                                Map<String, Set<String>> unionPageRightMembers = new HashMap<>(16);
                                // key：右式memberKey；value：维度及其成员
                                Map<String, Map<String, Set<String>>> rightPageMembers = new HashMap<>(16);
                                for (RuleRightItemDto itemDto : ruleRightItemDtos) {
                                    Map<String, Set<String>> members = new HashMap<>(10);
                                    rightPageMembers.put(itemDto.getMemberKey(), members);
                                    // 需要翻页的维度其成员
                                    Map<String, Set<String>> refMemberMap = itemDto.getRefMemberMap();
                                    for (Map.Entry<String, Set<String>> entry : refMemberMap.entrySet()) {
                                        String dimNumber = (String) _bizCtx.getMemberCache().valueOf(entry.getKey());
                                        Set<String> refMember = entry.getValue();

                                        // Union across items: two items that both reference Entity
                                        // with {E1} and {E2} give Entity {E1, E2}.
                                        unionPageRightMembers.computeIfAbsent(dimNumber, v -> new HashSet<>(10)).addAll(refMember);
                                        members.put(dimNumber, Sets.newHashSet(refMember));
                                    }

                                    // One right item with skip dimensions that is not a loop is
                                    // enough to mark the whole rule as skipSelf.
                                    if (CollectionUtils.isNotEmpty(itemDto.getSkipDimList()) && !itemDto.isLoop()) {
                                        obj.setSkipSelf(true);
                                    }
                                }

                                // 取数范围
                                obj.setUnionPageRightMembers(unionPageRightMembers);

                                // 保存规则成员
                                obj.setRightPageMembers(rightPageMembers);
                            } catch (Exception e) {
                                // Any exception for one rule is logged and recorded with the rule
                                // number, so the other rules in the batch still finish before the
                                // batch fails.
                                log.error("业务规则处理后继出错", e);
                                errorMsg.add(obj.getNumber() + ":" + e.getMessage());
                            } finally {
                                EpmThreadLocalUtils.clear();
                                latch.countDown();
                            }
                        });
            }
            try {
                // Blocks until every task of the batch has counted down.
                latch.await();
            } catch (InterruptedException e) {
                log.error(e);
                // An interrupt while waiting becomes a business exception; tasks already submitted
                // are not cancelled here.
                throw new KDBizException(ResManager.loadKDString("业务规则多线程处理后继出错。", "RuleGraphService_41", "epm-eb-business"));
            }
            // Joins every message of the batch, each followed by "!", into one exception; the
            // messages come from a hash set, so their order is not fixed.
            if (!errorMsg.isEmpty()) {
                StringBuffer msgString = new StringBuffer();
                for (String msg : errorMsg) {
                    msgString.append(msg).append("!");
                }

                throw new KDBizException(ResManager.loadResFormat(msgString.toString(), "RuleGraphService_42", "epm-eb-business"));
            }
        }

        // Drops the skipped rules only after all batches have finished; getRuleDtos returns an
        // ArrayList, so in-place removal works.
        dtos.removeIf(e -> removeSet.contains(e.getId()));

        return dtos;
    }

    /**
     * 执行老数据更新逻辑。
     *
     * @return 返回方法是否执行标识，true：上次执行是之前，本次不执行 false：本次执行
     */
    private boolean updateOldRule(Long modelId) {
        // The record key is built from the model id, so the update state is tracked per model.
        boolean isUpdated = UpdateRecordHelper.isUpdated("oldrule_" + modelId);
        if (!isUpdated) {
            // Runs the update through a dispatched service call with the model id and true. The
            // caller reads the returned flag to decide whether to query the rules again.
            DispatchServiceHelper.invokeBizService("epm", "eb", "UpdateOldRuleService", "autoUpdateOldRule", new Object[]{modelId, true});
        }
        return isUpdated;
    }

    private QueryRuleDtoBizContext getQueryRuleDtoBizContext(List<RuleDto> dtos, Long modelId, IModelCacheHelper modelCache, MemberPropCache memberPropCache, CustomAttributeRelationTypeEnum customAttributeRelationTypeEnum) {
        // Business model id and starting views come from the first rule's range, so every rule in
        // the list is handled with that range's views.
        QueryRuleDtoBizContext bizCtx = new QueryRuleDtoBizContext(modelId, modelCache, memberPropCache);
        Long bizCtrlRangeId = dtos.get(0).getBizCtrlRangeId();
        bizCtx.setBusinessModelId(bizCtrlRangeId);
        Map<String, Long> viewMap = modelCache.getViewsByBusModel(bizCtrlRangeId);
        bizCtx.setViewMap(viewMap);
        // The rules must be stored before setFormulaMember, which reads their ids from the
        // context.
        bizCtx.setDtos(dtos);
        bizCtx.setCustomAttributeRelationTypeEnum(customAttributeRelationTypeEnum);
        setFormulaMember(bizCtx);
        return bizCtx;
    }

    private List<RuleDto> getRuleDtos(QFilter qFilter) {
        // Field list for the eb_bizruleset query; each row becomes one RuleDto, and the scopes and
        // members are filled in later by listRule.
        String field = "id,model.id,number,name,usescope,index,groupid,status,executerange,applicationscenario," +
                "formulastring,formulastringforparse,mdxleft,mdxright,periodoffset,successors,offsetsuccessors,bizctrlrange.id,leftmember,"
                + "maindimension.id,ifhasnotparam,ruleview";
        List<RuleDto> dtos = new ArrayList<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "eb_bizruleset",
                field,
                qFilter.toArray(), null)) {

            for (Row row : ds) {
                RuleDto obj = new RuleDto();
                obj.setId(row.getLong("id"));
                obj.setModelId(row.getLong("model.id"));
                obj.setNumber(row.getString("number"));
                obj.setName(row.getString("name"));
                obj.setGroupId(row.getLong("groupid"));
                obj.setUseScope(row.getString("usescope"));
                obj.setStatus(row.getBoolean("status"));
                // The parse form of the formula is preferred; the display form is used only when
                // the parse form is blank.
                String formulaString = row.getString("formulastringforparse");
                if (StringUtils.isBlank(formulaString)) {
                    formulaString = row.getString("formulastring");
                }
                obj.setFormulaString(formulaString);
                obj.setMdxLeft(row.getString("mdxleft"));
                obj.setMdxRight(row.getString("mdxright"));
                // An empty executerange means ALL for both leaf-feature types: the algo one read
                // by getLeftMemberScope and the service one checked in listRule.
                obj.setLeafFeature(
                        StringUtils.isEmpty(row.getString("executerange")) ?
                                kd.epm.eb.algo.olap.LeafFeature.ALL :
                                kd.epm.eb.algo.olap.LeafFeature.of(row.getString("executerange")));

                obj.setNewLeafFeature(
                        StringUtils.isEmpty(row.getString("executerange")) ?
                                LeafFeature.ALL :
                                LeafFeature.of(row.getString("executerange")));
                obj.setPeriodOffset(row.getString("periodoffset"));
                // Null successor strings become empty strings.
                obj.setSuccessors(row.getString("successors") == null ? "" : row.getString("successors"));
                obj.setOffSuccessors(row.getString("offsetsuccessors") == null ? "" : row.getString("offsetsuccessors"));
                obj.setGroupId(row.getLong("groupid"));
                obj.setBizCtrlRangeId(row.getLong("bizctrlrange.id"));
                obj.setMainDimensionId(row.getLong("maindimension.id"));
                obj.setIfHasNotParam(row.getBoolean("ifhasnotparam"));
                obj.setRuleView(row.getString("ruleview"));
                dtos.add(obj);
            }
        }
        return dtos;
    }

    // 左式指标为空或为聚合指标时返回true
    private boolean leftMetricIsAgg(IModelCacheHelper modelCache, Map<String, Set<String>> leftMemberScope) {
        // Only the first member returned by the set's iterator is checked.
        Set<String> metricNumbers = leftMemberScope.get(SysDimensionEnum.Metric.getNumber());
        if (CollectionUtils.isEmpty(metricNumbers)) {
            return true;
        }
        Member metricMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metricNumbers.iterator().next());
        return metricMember.hasAgg();
    }

    private void setFunctionMemberToRightMember(Map<String, Set<String>> leftMemberScope,
                                                List<RuleRightItemDto> ruleRightItemDtos,
                                                QueryRuleDtoBizContext bizCtx,
                                                List<RuleFunction> functions,
                                                Map<String, Set<String>> dimRefProp,
                                                Map<String, Set<String>> calcRefMember) {
        // Nothing to merge for a rule without functions, so its right items and both maps stay
        // unchanged.
        if (CollectionUtils.isEmpty(functions)) {
            return;
        }
        RuleRightItemDto currentRightDto = null;
        for (RuleFunction function : functions) {
            // Each function resolves its references against the left scope, the model cache and
            // the view map set just before this call under the context lock.
            FunctionRefMember functionRefMember = function.genRefMemberFirst(leftMemberScope, bizCtx.getModelCache(), bizCtx.getViewMap());
            FunctionRefMember otherFuncRefMem = functionRefMember.getOtherFuncRefMem();
            // Only functions that skip or name a dimension bind to a right item; all others only
            // add their referenced properties at the end of the loop.
            if (functionRefMember.isSkip() || functionRefMember.getDimNumber() != null) {
                String refMemKey = (String) function.getValue("refMemKey");
                if (StringUtils.isNotEmpty(refMemKey)) {
                    // Cleared before each search, so a function never reuses the right item
                    // matched by an earlier function.
                    currentRightDto = null;
                    for (RuleRightItemDto ruleRightItemDto : ruleRightItemDtos) {
                        if (refMemKey.equals(ruleRightItemDto.getMemberKey())) {
                            currentRightDto = ruleRightItemDto;
                            break;
                        }
                    }

                    // A reference key that matches no right item skips the function completely,
                    // including the property recording at the end of the loop.
                    if (currentRightDto == null) {
                        continue;
                    }
                    // 保存引用函数的key
                    currentRightDto.setRefFunctionKey(function.getFunctionKey());

                    Map<String, Object> allValues = function.getAllValues();
                    // Records the dimension and view the function uses, but only when both values
                    // are present; a later function bound to the same item replaces this map.
                    if (allValues.containsKey(FunctionItemEnum.DIMENSIONLIST.getKey()) && allValues.containsKey("allvals_view_id")) {
                        HashMap<String, Long> refFunctionDimView = Maps.newHashMapWithExpectedSize(16);
                        // 用到的维度及其视图并放到单右侧
                        refFunctionDimView.put((String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey()), IDUtils.toLong(allValues.get("allvals_view_id")));
                        currentRightDto.setRefFunctionDimView(refFunctionDimView);
                    }

                    // The function's own dimension comes first; the related function's dimension
                    // is added after it when one exists.
                    List<String> functionRefDimList = Lists.newArrayList(functionRefMember.getDimNumber());
                    List<String> skipDimList = new ArrayList<>(16);
                    if (functionRefMember.isSkip()) {
                        skipDimList.add(functionRefMember.getDimNumber());
                    }
                    if (functionRefMember.isLoop()) {
                        currentRightDto.setLoop(functionRefMember.isLoop());
                    }
                    Map<String, Set<String>> refMemberMap = currentRightDto.getRefMemberMap();
                    if (refMemberMap == null) {
                        refMemberMap = Maps.newLinkedHashMap();
                        currentRightDto.setRefMemberMap(refMemberMap);
                    }
                    // 保存原始成员集合
                    Map<String, Set<String>> filterRefMemberMap = currentRightDto.getFilterRefMemberMap();
                    if (filterRefMemberMap == null) {
                        filterRefMemberMap = Maps.newLinkedHashMap();
                        for (Map.Entry<String, Set<String>> entry : refMemberMap.entrySet()) {
                            filterRefMemberMap.put(entry.getKey(), new HashSet<>(entry.getValue()));
                        }
                        currentRightDto.setFilterRefMemberMap(filterRefMemberMap);
                    }

                    Set<String> refMembers = refMemberMap.computeIfAbsent(functionRefMember.getDimNumber(), v -> new LinkedHashSet<>());
                    // Members already present for this dimension are logged as an error but are
                    // still merged with the function's members below.
                    if (!refMembers.isEmpty()) {
                        log.error("memberKey=" + currentRightDto.getMemberKey() + "'s right member is wrong");
                    }

                    // The filter map takes the function's filter members when it has them and
                    // falls back to its full members.
                    if (functionRefMember.getFilterMembers() == null) {
                        filterRefMemberMap.put(functionRefMember.getDimNumber(), functionRefMember.getMembers());
                    } else {
                        filterRefMemberMap.put(functionRefMember.getDimNumber(), functionRefMember.getFilterMembers());
                    }
                    refMembers.addAll(functionRefMember.getMembers());

                    // A second reference from a related function is merged onto the same right
                    // item in the same way, and its view is read from the related function's JSON.
                    if (otherFuncRefMem != null) {
                        String relFunStr = (String) allValues.get(FunctionItemEnum.RELATIONFUN.getKey());
                        if (StringUtils.isNotBlank(relFunStr)) {
                            RuleFunction childFun = RuleFunctionFactory.fromJsonString(relFunStr);
                            Map<String, Object> childFunAllValues = childFun.getAllValues();
                            if (childFunAllValues.containsKey(FunctionItemEnum.DIMENSIONLIST.getKey())
                                    && childFunAllValues.containsKey("allvals_view_id")) {
                                HashMap<String, Long> refFunctionDimView = Maps.newHashMapWithExpectedSize(16);
                                // 用到的维度及其视图并放到单右侧
                                refFunctionDimView.put((String) childFunAllValues.get(FunctionItemEnum.DIMENSIONLIST.getKey()), IDUtils.toLong(childFunAllValues.get("allvals_view_id")));
                                currentRightDto.setRefFunctionDimView(refFunctionDimView);
                            }
                        }
                        // Only an explicit false from the related reference marks the item as
                        // having no related members.
                        if (BooleanUtils.isFalse(otherFuncRefMem.isHasRefMember())) {
                            currentRightDto.setYvRelationHasMem(false);
                        }
                        functionRefDimList.add(otherFuncRefMem.getDimNumber());
                        if (otherFuncRefMem.isSkip()) {
                            skipDimList.add(otherFuncRefMem.getDimNumber());
                        }
                        Set<String> otherRefMembers = refMemberMap.computeIfAbsent(otherFuncRefMem.getDimNumber(), v -> new LinkedHashSet<>());
                        otherRefMembers.addAll(otherFuncRefMem.getMembers());

                        if (otherFuncRefMem.getFilterMembers() == null) {
                            filterRefMemberMap.put(otherFuncRefMem.getDimNumber(), otherFuncRefMem.getMembers());
                        } else {
                            filterRefMemberMap.put(otherFuncRefMem.getDimNumber(), otherFuncRefMem.getFilterMembers());
                        }
                    }
                    // These lists replace any set by an earlier function bound to the same item.
                    currentRightDto.setFunctionRefDimList(functionRefDimList);
                    currentRightDto.setSkipDimList(skipDimList);
                } else {
                    // A reference with no key to bind to is collected as a calculation member,
                    // grouped by dimension across every function of the rule.
                    if (StringUtils.isNotEmpty(functionRefMember.getDimNumber())
                            && functionRefMember.getMembers() != null) {
                        calcRefMember.computeIfAbsent(functionRefMember.getDimNumber(), v -> new HashSet<>(16)).addAll(functionRefMember.getMembers());
                    }

                    if (otherFuncRefMem != null && StringUtils.isNotEmpty(otherFuncRefMem.getDimNumber())
                            && otherFuncRefMem.getMembers() != null) {
                        calcRefMember.computeIfAbsent(otherFuncRefMem.getDimNumber(), v -> new HashSet<>(16)).addAll(otherFuncRefMem.getMembers());
                    }
                }
            }

            // 记录函数引用的维度属性
            addFuncRefProperties(dimRefProp, functionRefMember, functionRefMember.getDimNumber());

            // Both references of a function record their properties under their own dimension
            // numbers; a null dimension becomes a null key, which HashMap accepts.
            if (otherFuncRefMem != null) {
                addFuncRefProperties(dimRefProp, otherFuncRefMem, otherFuncRefMem.getDimNumber());
            }
        }
    }

    private void addFuncRefProperties(Map<String, Set<String>> dimRefProp, FunctionRefMember functionRefMember, String dimNumber) {
        Set<String> refPropSet = functionRefMember.getRefPropSet();

        // Only a non-empty property set creates an entry for the dimension.
        if (CollectionUtils.isNotEmpty(refPropSet)) {
            Set<String> dimRefPropTemp = dimRefProp.computeIfAbsent(dimNumber, v -> new HashSet<>(16));
            dimRefPropTemp.addAll(refPropSet);
        }
    }

    public void deleteRuleFromCacheByModel(Long modelId) {
        // Clears the cached rules of every business model of the model found by this query.
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("eb_businessmodel",
                new QFilter("model", "=", modelId).toArray(), null, 1000);
        for (Object pkId : pkIds) {
            RuleCacheService.getInstance().clearCache((Long) pkId);
        }
    }

    private void setRightMemberScope(RuleDto obj, List<RuleRightItemDto> ruleRightItemDtos, QueryRuleDtoBizContext bizCtx, String metricNumber) {
        ObjectCache memberCache = bizCtx.getMemberCache();
        // The left metric's aggregation is the default; a right item that names exactly one metric
        // uses that metric's aggregation instead.
        Member metricMember = bizCtx.getModelCache().getMember(SysDimensionEnum.Metric.getNumber(), null, metricNumber);

        boolean leftMetricHasAgg = metricMember.hasAgg();
        Map<String, Map<String, Set<String>>> rMembers = new HashMap<>(16);
        for (RuleRightItemDto rightItemDto : ruleRightItemDtos) {
            // The rule's view map is filled from each item's formula members and then from its
            // function views, and an entry that already exists is never replaced. As a result the
            // first view seen for a dimension wins for all items.
            Map<String, Long> dimViewMap = obj.getViewMap();
            // 记录右式成员使用的维度视图
            for (FormulaMemberDto formulaMemberDto : rightItemDto.getFormulaMemberList()) {
                if (!dimViewMap.containsKey(formulaMemberDto.getDimNumber())
                        && IDUtils.isNotEmptyLong(formulaMemberDto.getViewId())) {
                    dimViewMap.put(formulaMemberDto.getDimNumber(), formulaMemberDto.getViewId());
                }
            }
            Map<String, Long> refFunctionDimView = rightItemDto.getRefFunctionDimView();
            if (refFunctionDimView != null && !refFunctionDimView.isEmpty()) {
                for (Map.Entry<String, Long> entry : refFunctionDimView.entrySet()) {
                    if (!dimViewMap.containsKey(entry.getKey())
                            && IDUtils.isNotEmptyLong(entry.getValue())) {

                        dimViewMap.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            String memberKey = rightItemDto.getMemberKey();

            Map<String, Set<String>> rDimMemMap = rMembers.computeIfAbsent(memberKey, v -> new HashMap<>());

            Map<String, Set<String>> refMemberMap = rightItemDto.getRefMemberMap();
            //判断聚合，特殊处理函数里指标
            boolean metricAgg;
            Set<String> metricNumbers = refMemberMap.get(SysDimensionEnum.Metric.getNumber());
            if (CollectionUtils.isNotEmpty(metricNumbers)) {
                // More than one metric on one right item fails the rule.
                if (metricNumbers.size() > 1) {
                    throw new KDBizException("rule " + obj.getNumber() + "'s metric is more then one. please check");
                }
                String metricOne = metricNumbers.iterator().next();
                metricMember = bizCtx.getModelCache().getMember(SysDimensionEnum.Metric.getNumber(), null, metricOne);
                metricAgg = metricMember.hasAgg();
            } else {
                metricAgg = leftMetricHasAgg;
            }
            int rangeIndex;
            // An aggregated metric expands members with the ALL range and a plain metric with the
            // ONLY range; for example, a right item referencing aggregated metric M1 expands all
            // its Entity members with ALL.
            if (metricAgg) {
                rangeIndex = RangeEnum.ALL.getIndex();
            } else {
                rangeIndex = RangeEnum.ONLY.getIndex();
            }
            for (Map.Entry<String, Set<String>> entry : refMemberMap.entrySet()) {
                String dimNumber = entry.getKey();
                Set<String> memberNumbers = entry.getValue();
                Long viewId = IDUtils.toLong(dimViewMap.get(dimNumber));
                // A dimension with no referenced members gets no entry in the item's member map.
                if (memberNumbers.isEmpty()) {
                    continue;
                } else if (memberNumbers.size() == 1) {
                    String memberNumber = memberNumbers.iterator().next();
                    Set<String> collect = bizCtx.getPubMemberCache(dimNumber, memberNumber, rangeIndex, viewId);
                    rDimMemMap.put((memberCache.valueOf(dimNumber)), collect);
                    continue;
                }
                Set<String> memberMap = rDimMemMap.computeIfAbsent((memberCache.valueOf(dimNumber)), v -> new HashSet<>(16));
                for (String memberNumber : memberNumbers) {
                    Set<String> collect = bizCtx.getPubMemberCache(memberCache.valueOf(dimNumber), memberNumber, rangeIndex, viewId);
                    memberMap.addAll(collect);
                }
            }
        }
        obj.setRightMembers(rMembers);
    }

    /**
     * Builds the left scope in three steps: first the main-dimension members from the left formula
     * rows, then the use-scope conditions expanded into members, and finally the dimensions sorted
     * by member count. For example, scope sizes {Entity 5, Account 1, Period 12} come back in the
     * order Account, Entity, Period.
     */
    private Map<String, Set<String>> getLeftMemberScope(List<FormulaMemberDto> formulaMemberDtos, RuleDto ruleDto, QueryRuleDtoBizContext bizCtx, Map<String, Map<String, Set<String>>> varValues, DynamicObjectCollection varList) {
        ObjectCache memberCache = bizCtx.getMemberCache();
        Map<String, Set<String>> leftMemberScope = new LinkedHashMap<>(16);
        Map<String, Long> viewMap = ruleDto.getViewMap();
        if (formulaMemberDtos == null) {
            throw new KDBizException(ResManager.loadResFormat("公式“%1”左式无成员，请检查该公式。",
                    "BizruleServiceImpl_3",
                    "epm-eb-olap",
                    ruleDto.getNumber()));
        }
        // 获取编制维度，并把编制维度的成员放到leftMember
        IModelCacheHelper modelCache = bizCtx.getModelCache();
        for (FormulaMemberDto dto : formulaMemberDtos) {
            // Only rows of the rule's main dimension add members here; rows of other dimensions in
            // the left formula are ignored.
            Long mainDimensionId = ruleDto.getMainDimensionId();
            Dimension dimension = modelCache.getDimension(mainDimensionId);
            String dimNumber = (dto.getDimNumber());
            if (dimension.getNumber().equals(dimNumber)) {
                String number = (String) memberCache.valueOf(dto.getNumber());
                leftMemberScope.computeIfAbsent(memberCache.valueOf(dto.getDimNumber()), a -> new HashSet<>()).add(number);

                // The first row that has a view sets the view for the dimension and records it as
                // the rule's main-dimension view; later rows keep it.
                if (!viewMap.containsKey(dimNumber) && IDUtils.isNotEmptyLong(dto.getViewId())) {
                    Long viewId = dto.getViewId();
                    viewMap.put(dimNumber, viewId);
                    ruleDto.setMainDimensionViewId(viewId);
                }

                // 保存编制维度是否包含控现数
                if (SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)) {
                    ruleDto.setLeftMainMemContainCtControl(
                            RuleFunctionUtils.getCtControlMemSet().contains(number));
                }
            }
        }
        // No main-dimension member on the left side fails the rule, with the same message as a
        // missing left formula.
        if (MapUtils.isEmpty(leftMemberScope)) {
            throw new KDBizException(ResManager.loadResFormat("公式“%1”左式无成员，请检查该公式。",
                    "BizruleServiceImpl_3",
                    "epm-eb-olap",
                    ruleDto.getNumber()));
        }
        List<FormulaCondition> formulaConditions = RuleManageJsonUtil.getConditions2(ruleDto.getUseScope());
        kd.epm.eb.algo.olap.LeafFeature leafFeature = ruleDto.getLeafFeature();
        if (CollectionUtils.isNotEmpty(formulaConditions)) {
            // Only the LEAF feature limits the expansion to leaf members; ALL and NOTLEAF expand
            // fully.
            boolean onlyLeafBoolean = leafFeature == kd.epm.eb.algo.olap.LeafFeature.LEAF;
            for (FormulaCondition formulaCondition : formulaConditions) {
                String dimNumber = formulaCondition.getDimensionNumber();
                List<MemberCondition> memberList = formulaCondition.getMemberList();
                if (CollectionUtils.isNotEmpty(memberList)) {
                    // The first member's view fills a dimension that has no view yet, before the
                    // view is read on the next line for the expansion.
                    if (!viewMap.containsKey(dimNumber) && IDUtils.isNotEmptyLong(memberList.get(0).getViewIdLong())) {
                        viewMap.put(dimNumber, memberList.get(0).getViewIdLong());
                    }
                }
                Long viewId = viewMap.get(dimNumber);
                // When a scope condition names the main dimension, its expanded members are added
                // to the members already taken from the left formula.
                Set<String> memberSet = leftMemberScope.computeIfAbsent(dimNumber, a -> new HashSet<>(10));
                memberSet.addAll(AnalyzeRangeUtils.analyzeMemberConditionToMember(dimNumber,
                        viewId, memberList,
                        modelCache,
                        bizCtx.getMemberPropCache(),
                        varValues, varList, onlyLeafBoolean,
                        bizCtx.getCustomAttributeRelationTypeEnum()));

                // 移除页面范围，包含的控现数成员
                RuleFunctionUtils.removeCtControlMem(dimNumber, memberSet);

                // An empty dimension is only logged here; listRule decides whether to drop the
                // rule through needCheckEmpty.
                if (memberSet.isEmpty()) {
                    log.warn("公式范围无成员，请检查或者禁用该公式:" + ruleDto.getNumber());
                }
            }
        }
        // 此处sortMap是按照维度对应的成员数量排序后的
        Map<String, Set<String>> sortMap = Maps.newLinkedHashMap();
        // Sorting is by set size in ascending order, and the LinkedHashMap keeps that order for
        // the caller.
        leftMemberScope.entrySet().stream().sorted(Comparator.comparingInt(e -> e.getValue().size())).forEachOrdered(e -> {
            Set set = sortMap.put(memberCache.valueOf(e.getKey()), new HashSet<>(memberCache.valueOf(e.getValue())));
        });
        // The returned map cannot be modified; its sets can (RuleCacheService.update adds virtual members).
        return Collections.unmodifiableMap(sortMap);
    }

    private void setFormulaMember(QueryRuleDtoBizContext bizCtx) {
        // Loads the left and right formula members of every rule in the context with one query on
        // eb_bizrulesetacc.
        QFilter qf = new QFilter("ruleid", "in", bizCtx.getDtos().stream().map(RuleDto::getId).collect(Collectors.toSet()));
        String fieldFormula = "id,ruleid,isleft,memberkey,aggtype,periodshift,dimenstionjsonfix,dimenstionjsonvar";
        DynamicObject[] ruleDynamicObjectArray = BusinessDataServiceHelper.load(
                "eb_bizrulesetacc",
                fieldFormula, qf.toArray());

        for (DynamicObject formulaDo : ruleDynamicObjectArray) {
            long ruleId = formulaDo.getLong("ruleid");
            String memberKey = formulaDo.getString("memberkey");
            int aggType = formulaDo.getInt("aggtype");
            boolean periodshift = formulaDo.getBoolean("periodshift");
            String dimenstionJsonFix = formulaDo.getString("dimenstionjsonfix");
            // Rows with a blank member JSON add nothing for their rule.
            if (StringUtils.isNotBlank(dimenstionJsonFix)) {
                List<FormulaMemberDto> formulaMemberDtos = JSON.parseArray(dimenstionJsonFix, FormulaMemberDto.class);
                if (formulaDo.getBoolean("isLeft")) {
                    // One list per rule: a later left row for the same rule replaces an earlier
                    // one.
                    bizCtx.getLeftMemberObjs().put(ruleId, formulaMemberDtos);
                } else {
                    Map<String, Set<String>> refMemberMap = new LinkedHashMap<>();
                    // Budget-period entries that are variables, blank or start with "@" are
                    // dropped; every other dimension keeps all its entries. For example, a
                    // budget-period entry "@X" is dropped while an Entity entry "@X" is kept.
                    formulaMemberDtos = formulaMemberDtos.stream().filter(dto -> {
                        boolean isBP = SysDimensionEnum.BudgetPeriod.getNumber().equals(dto.getDimNumber());
                        boolean isPeriodVariable = dto.getVariable();
                        boolean emptyNumber = StringUtils.isBlank(dto.getNumber());
                        boolean isVar = dto.getNumber() != null && dto.getNumber().startsWith("@");
                        return !isBP || (!isPeriodVariable && !emptyNumber && !isVar);
                    }).collect(Collectors.toList());

                    // Keeps members per dimension in formula order; this map later gets the
                    // function members merged into it.
                    for (FormulaMemberDto formulaMemberDto : formulaMemberDtos) {
                        refMemberMap.computeIfAbsent(formulaMemberDto.getDimNumber(), v -> new LinkedHashSet<>())
                                .add(formulaMemberDto.getNumber());
                    }

                    RuleRightItemDto ruleRightItemDto = new RuleRightItemDto(memberKey, aggType, periodshift, formulaMemberDtos, refMemberMap);

                    FormulaMemberDto targetFormulaMemberDto = LambdaUtils.getTarget(formulaMemberDtos,
                            item -> SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()));
                    // A right item with an account takes that account's dataset; one without an
                    // account gets the left dataset later in listRule.
                    if (targetFormulaMemberDto != null) {
                        ruleRightItemDto.setDataSetId(
                                bizCtx.getModelCache().getMember(SysDimensionEnum.Account.getNumber(),
                                        null,
                                        targetFormulaMemberDto.getNumber()).getDatasetId());
                    }
                    bizCtx.getRightMemberObjs().computeIfAbsent(ruleId,
                            e -> new ArrayList<>(10)).add(ruleRightItemDto);
                }
            }
        }
    }

    private void setOffsetMap(RuleDto obj) {
        // Reads a JSON map from right-item member key to period-variable id and turns each id into
        // that variable's offset. For example, {"k1": 42}, where variable 42 has offset -1, gives
        // {"k1": -1}.
        if (StringUtils.isNotBlank(obj.getPeriodOffset())) {
            Map<String, Long> periodoffsetMap = JsonUtils.readValue(obj.getPeriodOffset(),
                    new TypeReference<Map<String, Long>>() {
                    });
            if (periodoffsetMap.isEmpty()) {
                return;
            }
            Collection<Long> varIds = periodoffsetMap.values();
            Map<Object, DynamicObject> varMap = BusinessDataServiceHelper.loadFromCache(varIds.toArray(),
                    "eb_periodvariable");
            Map<String, Integer> offsetMap = new HashMap<>(16);
            periodoffsetMap.forEach((k, v) -> {
                DynamicObject varDo = varMap.get(v);
                // Ids whose variable is not found are skipped.
                if (varDo != null) {
                    offsetMap.put(k, varDo.getInt("offset"));
                }
            });

            // Set only when at least one offset resolved, so otherwise the rule's offset map is
            // left as it was.
            if (!offsetMap.isEmpty()) {
                obj.setOffsetMap(offsetMap);
            }
        }

    }

    private List<RuleFunction> queryFunctionByRuleId(Collection<Long> ids) {
        List<RuleFunction> functions = new ArrayList<>(ids.size());
        DynamicObject[] functionArr = BusinessDataServiceHelper.load(
                "eb_rulefunctionsentity",
                "ruleid,functionshowstr,functionkey,functioninfostr,functiontype",
                new QFilter("ruleid", "in", ids).toArray());
        for (DynamicObject obj : functionArr) {
            // The factory builds each function from its key, info string and type; the rule id set
            // next is what listRule groups the functions by.
            RuleFunction ruleFunction = RuleFunctionFactory.getFunction(obj.getString("functionkey"), obj.getString("functionInfoStr"), obj.getString("functiontype"));
            ruleFunction.setBizRuleId(obj.getLong("ruleid"));
            ruleFunction.setFunctionShowStr(obj.getString("functionshowstr"));
            functions.add(ruleFunction);
        }
        return functions;
    }
}
