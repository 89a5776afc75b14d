/*
 * Serves report-grid queries and saves against the OLAP store while running the business rules
 * bound to a report template. The query paths work in this order: load the enabled bound rules
 * from the rule cache, filter the requests by read permission, and run the rules in dependency
 * order over a directed graph of rule ids. Only then are the cells read back, so the results
 * include computed values. Floating-row queries follow the same steps for each request and reduce
 * the returned cells to distinct member combinations. Saves write cells through a save template
 * and send the changed cells to a remote rule-chain service. Queries and saves both first check
 * cache keys that mark rule publishing as in progress.
 */
package kd.epm.eb.olap.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.MutableGraph;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.log.Stats;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.params.ParamServiceHelper;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.service.biztemplate.CalcBizTemplate;
import kd.epm.eb.olap.service.biztemplate.SaveBizTemplate;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.FloatQueryRequest;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.olap.utils.PageUtil;
import kd.epm.eb.olap.utils.TemplateParamUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * olap与业务规则交互
 */
public class OlapReportService {
    private static final Log log = LogFactory.getLog(OlapReportService.class);

    /**
     * Holder idiom: the instance is built the first time InnerClass is touched, and the JVM
     * initializes that class only once, so creation is lazy and happens a single time even under
     * concurrent calls.
     */
    private static class InnerClass {
        private static OlapReportService instance = new OlapReportService();
    }

    /**
     * Returns the one shared instance; the class has no instance fields, so calls share no
     * per-instance state.
     */
    public static OlapReportService getInstance() {
        return InnerClass.instance;
    }

    /**
     * Builds one FloatRows per usable request, listing the distinct floating-dimension member
     * combinations that carry a non-blank, non-zero value inside the requested fixed sections. A
     * request that fails checkDimension, or that has no floating dimensions, gets no entry at all.
     * A request whose permission-filtered query comes back null or rejected still gets an entry,
     * but with no rows. When floatCalculate is "1" and rangeType is 1, the matching rules are
     * calculated before the read.
     */
    public List<FloatRows> getFloatMember(long reportId, List<FloatQueryRequest> requests,
                                          String floatCalculate) {
        // Null or empty input returns an empty mutable list, and nothing is looked up.
        if (requests == null || requests.isEmpty()) {
            log.info(StrUtils.format("getFloatMember requests is empty.", new Object[0]));
            return new ArrayList<>(16);
        } else {
            Stats stats = new Stats("getFloatMember");
            stats.appendMessage(
                    StrUtils.format("reportId: {},request size: {}",
                            new Object[]{
                                    reportId, requests.size()}));

            List<FloatRows> floatRowsList = Lists.newArrayListWithExpectedSize(requests.size());

            // Rules are resolved once, using the first request's model and dataset, and are reused
            // for every request in the loop.
            Set<Long> templateRuleIds = RuleService.getInstance().getDirectRuleByTempId(reportId);
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(requests.get(0).getModelId());
            //将规则哈希过滤下
            List<RuleDto> rules = queryRuleList(modelCache, templateRuleIds, requests.get(0).getDatasetId());

            // A single Options object is shared across all requests. Once one request sets
            // analysis view to true, it stays true for the later requests.
            Options options = new Options();
            for (FloatQueryRequest request : requests) {
                Stats.StatItem statItem = stats.createStatItem(
                        StrUtils.format("do Float: float number{}", new Object[]{request.getNumber()}));
                Long datasetId = request.getDatasetId();
                List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
                // 校验下权限
                try {
                    // A KDBizException here is only logged, so a request the user may not see is
                    // dropped without an error and without an entry in the result.
                    OlapManager.getInstance().checkDimension(request.getMemberInfo(), dimensionList);
                } catch (KDBizException e) {
                    log.error(e);
                    //没权限跳过，且不返回前端
                    continue;
                }

                if (CollectionUtils.isEmpty(request.getFloatDims())) {
                    continue;
                }
                Map<String, Long> viewMap = request.getViewMap();
                // Without caller-supplied views, the dataset's default views are used for both the
                // query and the analysis-view decision below.
                if (viewMap == null || viewMap.isEmpty()) {
                    viewMap = modelCache.getViewsByDataSet(request.getDatasetId());
                }
                FloatRows floatRows = new FloatRows(request.getNumber(), request.getSeq(),
                        request.getFloatDims());
                floatRows.setRangeType(request.getRangeType());
                FloatQueryRequest.FixedDim fixedDim = request.getFixedDim();
                // Each fixed member combination becomes one key with its members joined by "!",
                // for example ["E1","P1"] gives "E1!P1". The cell keys built later use
                // fixedDim.getDimNumbers order, so each member list must follow that same
                // dimension order or no cell will match.
                Set<String> sections =
                        Sets.newHashSetWithExpectedSize(fixedDim.getMemberNumbers().size());
                for (List<String> memberNumber : fixedDim.getMemberNumbers()) {
                    String join = StringUtils.join(memberNumber, "!");
                    sections.add(join);
                }
                // Copies the member sets into fresh ordered sets, so the query request does not
                // share set objects with the floating request; filterTopItems later replaces
                // entries in this copy only.
                Map<String, Set<String>> query = Maps.newLinkedHashMap();
                request.getMemberInfo().forEach(
                        (dim, mem) -> query.computeIfAbsent(dim, v -> Sets.newLinkedHashSet())
                                .addAll(mem));
                QueryRequest req = new QueryRequest(request.getModelId(), request.getDatasetId(), query);
                req.setViewMap(viewMap);
                Stats.StatItem filterPermRead1 = stats.createStatItem(
                        StrUtils.format("filterPermRead", new Object[0]));
                // The permission filter may return null, which the next check handles.
                req = AlgoCalcUtils.filterPermRead(req, modelCache);
                filterPermRead1.close();
                // When the filtered request is null or checkDimensionNoError returns true, the
                // request yields an entry with an empty row list and no query runs.
                if (req == null || OlapManager.getInstance()
                        .checkDimensionNoError(dimensionList, req.getMemberInfo())) {
                    statItem.close();
                    floatRows.setFloatRows(Collections.emptyList());
                    floatRowsList.add(floatRows);
                    continue;
                }

                if (request.getRangeType() == 1) {
                    //获取权限实体的最顶层父。针对管理员、有根权限的情况也要显示全部节点
                    if (request.isFilterTopItems() && !ModelServiceHelper.isUserHasRootPermByModel(
                            UserUtils.getUserId(), request.getModelId())) {
                        // Collapses each floating dimension in the query scope to its top-most
                        // members, unless the user holds root permission on the model.
                        filterTopItems(modelCache, request.getFloatDims(), req.getMemberInfo(),
                                req.getViewMap());
                    }
                }

                // Uses the possibly defaulted viewMap, so dataset default views also switch
                // analysis view on.
                if (!MapUtils.isEmpty(viewMap)) {
                    options.setAnalysisView(true);
                }

                // Rule scope is matched against the request's original member info, not the
                // permission-filtered one.
                List<RuleDto> ruleDtos =
                        AlgoCalcUtils.filterRuleByScope(request.getMemberInfo(), rules, LeafFeature.NOTLEAF);
                if ("1".equals(floatCalculate)) {
                    if (!ruleDtos.isEmpty() && request.getRangeType() == 1) {
                        // Runs rules level by level: every node with in-degree zero is calculated
                        // and removed, then the next level appears. For example, edges 1→2 and 2→3
                        // run 1, then 2, then 3. If only a cycle remains, no node has in-degree
                        // zero, so the loop breaks and those rules are skipped. Changed cells
                        // returned by calcRule are not used here.
                        MutableGraph<Long> graph = buildDagGraph(ruleDtos);
                        while (!graph.nodes().isEmpty()) {
                            Set<Long> zeroNodes = graph.nodes().stream().filter(node -> graph.inDegree(node) == 0)
                                    .collect(Collectors.toSet());
                            if (CollectionUtils.isNotEmpty(zeroNodes)) {
                                List<RuleDto> zeroRules = ruleDtos.stream()
                                        .filter(ruleDto -> zeroNodes.contains(ruleDto.getId()))
                                        .collect(Collectors.toList());
                                for (RuleDto ruleDto : zeroRules) {
                                    calcRule(ruleDto, req.getMemberInfo(), viewMap, req.getDatasetId(), options,
                                            modelCache);
                                    graph.removeNode(ruleDto.getId());
                                }
                            } else {
                                break;
                            }
                        }
                    }
                }
                // The read happens after the rules have run, so values they computed are included.
                List<BGCell> cells = OlapCommService.getInstance().queryList(req);
                statItem.append("cell Size:" + cells.size());
                List<FloatRows.FloatRow> rows = Lists.newArrayListWithExpectedSize(cells.size());
                //跳过重复的行数据
                StringBuilder fixedDimSb = new StringBuilder();
                StringBuilder floatDimSb = new StringBuilder();
                Set<String> contains = Sets.newLinkedHashSet();
                List<String> floatDims = request.getFloatDims();
                // Permission filtering of the cells uses the request's own view map, not the
                // defaulted one.
                List<BGCell> permCells = AlgoCalcUtils.filterPermRead(cells,
                        request.getDatasetId(), request.getViewMap(), modelCache);
                for (BGCell cell : permCells) {
                    // 忽略空行
                    Object value = cell.getValue();
                    // Null values, blank strings and numbers equal to zero are skipped, so empty
                    // or zero cells never produce a floating row.
                    if (value == null || (value instanceof String && StringUtils.isBlank(
                            (String) value)) || (value instanceof Number
                            && ConvertUtils.equalValue(BigDecimal.ZERO, value))) {
                        continue;
                    }

                    Map<String, String> memberMap = cell.getMemberMap();
                    // The builders are reused for every cell; resetting the length clears the
                    // previous key.
                    fixedDimSb.setLength(0);
                    for (String dimNumber : fixedDim.getDimNumbers()) {
                        fixedDimSb.append(memberMap.get(dimNumber)).append('!');
                    }
                    // Drops the trailing "!". The fixed dimension list must be non-empty, because
                    // with no dimensions the length would become -1 and setLength throws.
                    fixedDimSb.setLength(fixedDimSb.length() - 1);
                    // A dimension missing from the cell appends "null", which then fails to match
                    // any section.
                    if (!sections.contains(fixedDimSb.toString())) {
                        continue;
                    }

                    floatDimSb.setLength(0);
                    for (String dimNumber : floatDims) {
                        floatDimSb.append(memberMap.get(dimNumber)).append('!');
                    }
                    floatDimSb.setLength(floatDimSb.length() - 1);
                    String uniqueKey = floatDimSb.toString();
                    // Only the first cell for each floating key makes a row, so several measures
                    // on the same combination give one row, and rows keep first-seen order.
                    if (!contains.add(uniqueKey)) {
                        continue;
                    }
                    // Row items follow the order of floatDims, matching the order used for the
                    // dedup key.
                    FloatRows.FloatRow floatRow = new FloatRows.FloatRow();
                    List<String> items = Lists.newArrayListWithExpectedSize(floatDims.size());
                    for (String floatDim : floatDims) {
                        items.add(memberMap.get(floatDim));
                    }
                    floatRow.setColItems(items);
                    rows.add(floatRow);
                }

                floatRows.setFloatRows(rows);
                floatRowsList.add(floatRows);

                statItem.close();
            }

            stats.close();
            log.info(stats.toString("budget-olap-query:"));
            return floatRowsList;
        }
    }

    /**
     * 填报快速模式、扩展模式获取根实体如下:
     * 1.权限中为管理员
     * 2.权限中有一个成员无父实体。即最顶层的父实体
     *
     * @param floatDims
     * @param memberInfo
     * @param viewMap
     */
    private void filterTopItems(final IModelCacheHelper modelCacheHelper,
                                final List<String> floatDims, final Map<String, Set<String>> memberInfo, final Map<String, Long> viewMap) {
        // With no cache, dimensions or scope there is nothing to trim; viewMap itself must be
        // non-null because it is read for every dimension.
        if (modelCacheHelper == null || floatDims == null || memberInfo == null) {
            return;
        }
        Set<String> memNumbers, memLongNumbers;
        List<Member> members = null;
        for (String dimNumber : floatDims) {
            Long ViewId = IDUtils.toLong(viewMap.get(dimNumber));
            memNumbers = memberInfo.get(dimNumber);
            // Only dimensions with more than one member are reduced; a single member is left
            // untouched.
            if (memNumbers != null && memNumbers.size() > 1) {
                Set<String> topMemNumbers = new HashSet<>(16);
                members = new ArrayList<>(modelCacheHelper.getMembers(dimNumber, ViewId, memNumbers));
                // Sorting by long number places each parent right before its descendants. For
                // example, "A", "A!B", "A!B!C", "D" gives {A, D]: "A" does not start with "!" so
                // it becomes the top, the two "A!" entries are skipped, and "D" starts a new top.
                // A sibling such as "AB" does not start with "A!" and is kept.
                members.sort(Comparator.comparing(Member::getLongNumber));
                String prevLongNum = "";
                for (Member member : members) {
                    if (!member.getLongNumber().startsWith(prevLongNum + "!")) {
                        topMemNumbers.add(member.getNumber());
                        prevLongNum = member.getLongNumber();
                    }
                }
                // 更新权限中的成员为top成员
                memberInfo.put(dimNumber, topMemNumbers);
            }
        }
    }

    /**
     * 自由表查询
     *
     * @param requests
     * @return
     */
    public List<BGCell> reportQuery(final Set<Long> bizruleIds,
                                    final List<QueryRequest> requests) {

        // The rule ids are given directly and no template is passed, so the template switch and
        // publishing check in the main reportQuery run with a null template id. The requests must
        // be non-empty, since the first one supplies the model and dataset.
        log.info(StrUtils.format("reportQuery,bizruleIds: {},requests: {}",
                new Object[]{
                        bizruleIds, requests.toString()}));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(requests.get(0).getModelId());
        List<RuleDto> rules = queryRuleList(modelCache, bizruleIds, requests.get(0).getDatasetId());
        return reportQuery(null, rules, requests);
    }

    /**
     * Returns the enabled rules of the dataset's business model whose id is in ruleIds, in the
     * rule cache's order. Null or empty ids return an empty list without touching the cache.
     */
    private List<RuleDto> queryRuleList(IModelCacheHelper modelCache, Set<Long> ruleIds,
                                        Long datasetId) {
        if (CollectionUtils.isEmpty(ruleIds)) {
            return Collections.emptyList();
        }
        Long bizModelId = modelCache.getBusModelByDataSet(datasetId);
        List<RuleDto> allRuleList = RuleCacheService.getInstance()
                .listRuleFromLocalCache(bizModelId).getRuleDtoList();
        //规则没有启用，不再use

        return allRuleList.stream().filter(RuleDto::getStatus)
                .filter(rule -> ruleIds.contains(rule.getId())).collect(Collectors.toList());
    }

    /**
     * Uses the rules bound directly to the template and passes template info, so the later rule
     * chain receives the template id and scope.
     */
    public List<BGCell> reportQuery(final long reportId, final List<QueryRequest> requests) {
        log.info(StrUtils.format("reportQuery,reportId: {},requests: {}",
                new Object[]{
                        reportId, requests.toString()}));
        Set<Long> templateRuleIds = RuleService.getInstance().getDirectRuleByTempId(reportId);
        //将规则哈希过滤下
        Long modelId = requests.get(0).getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<RuleDto> rules = queryRuleList(modelCache, templateRuleIds, requests.get(0).getDatasetId());
        RuleTemplateInfo ruleTemplateInfo = new RuleTemplateInfo(modelId, reportId);
        return reportQuery(ruleTemplateInfo, rules, requests);
    }

    /**
     * 导出数据
     *
     * @param reportId
     * @param requests
     * @return
     */
    public List<BGCell> export(final long reportId, final List<QueryRequest> requests) {
        // Export passes no rules and turns the publishing check off, so the main reportQuery only
        // filters by permission, checks dimensions and reads cells.
        log.info(StrUtils.format("export,reportId: {},requests size: {}",
                new Object[]{
                        reportId, requests.size()}));
        Long modelId = requests.get(0).getModelId();
        RuleTemplateInfo ruleTemplateInfo = new RuleTemplateInfo(modelId, reportId);
        // 导出时，只返回数据（不执行规则同步更新）
        ruleTemplateInfo.setCheckBindRuleToTemplate(false);
        return reportQuery(ruleTemplateInfo, Collections.emptyList(), requests);
    }

    /**
     * 自由表查询
     *
     * @param ruleTemplateInfo 模板绑定规则组Id
     * @param requests         前端请求参数
     * @return olap结果集
     */
    public List<BGCell> reportQuery(final RuleTemplateInfo ruleTemplateInfo, List<RuleDto> rules,
                                    List<QueryRequest> requests) {
        // Main query path, in order: decide whether rules run, check publishing, filter requests
        // by permission, normalize options and views, check dimensions, run the rules level by
        // level with rule chains, read the cells, and optionally retry failed calculations.
        Long templateId = ruleTemplateInfo == null ? null : ruleTemplateInfo.getTemplateId();
        //是否执行规则同步更新
        boolean runRuleBoolean = TemplateParamUtils.getRunRuleBoolean(templateId);
        // When the template parameter turns synchronous rule runs off, the rules are dropped and
        // the publishing check below is skipped as well.
        if (!runRuleBoolean) {
            rules = Collections.emptyList();
        }

        Long modelId = requests.get(0).getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // 校验业务规则是否正在发布
        boolean checkBindRuleToTemplate = ruleTemplateInfo == null || ruleTemplateInfo.isCheckBindRuleToTemplate();
        // Throws KDBizException while rules for this business model or template are being
        // published.
        if (checkBindRuleToTemplate && runRuleBoolean) {
            Long bizModelId = modelCache.getBusModelByDataSet(requests.get(0).getDatasetId());
            checkBindRuleToTemplate(bizModelId, templateId);
        }
        Stats stats = new Stats("reportQuery");

        List<Long> ruleIds = rules.stream().map(RuleDto::getId).collect(Collectors.toList());
        stats.appendMessage(StrUtils.format("bizruleIds: {},request size: {}",
                new Object[]{
                        ruleIds, requests.size()}));
        Stats.StatItem filterPermRead1 = stats.createStatItem(
                StrUtils.format("filterPermRead,request size: {}", new Object[]{requests.size()}));
        // The list is replaced by the permission-filtered one; if nothing remains, the method
        // returns before any rule runs.
        requests = AlgoCalcUtils.filterPermRead(requests, modelCache);
        filterPermRead1.close();
        if (requests.isEmpty()) {
            stats.appendMessage("all request is empty");
            log.info(stats.toString("budget-olap-log:"));
            return Collections.emptyList();
        }
        // Each request gets its own Options if missing, because calcRule and calcChain read them.
        // Views are normalized before the rules run, so rules see the same view map as the final
        // read.
        requests.forEach((request) -> {
            Options options = request.getOptions();
            if (options == null) {
                options = new Options();
                request.setOptions(options);
            }

            options.setNeedFilterRule(false); //查询单元格的时候，不需要区分权限。
            dealSpecialViewMap(request, modelCache, options);
        });

        // 校验下维度权限
        for (QueryRequest request : requests) {
            // The dimension list is fetched by the request's dataset id. Anything checkDimension
            // throws propagates, so unlike getFloatMember a single failing request aborts the
            // whole query.
            Long bizModelId = request.getDatasetId();
            List<Dimension> dimensionList = modelCache.getDimensionList(bizModelId);
            OlapManager.getInstance().checkDimension(request.getMemberInfo(), dimensionList);
        }

        //执行计算结果，前端页面刷新时候，判断如再次计算，自由表有数据更改，如设置了默认值
        if (!rules.isEmpty()) {
            // Same level-by-level order as in getFloatMember, except that each rule runs against
            // every request. Cells it changed feed a rule chain for that request before the next
            // rule runs. A rule is removed only after all requests are processed, and rules left
            // in a cycle never run.
            MutableGraph<Long> graph = buildDagGraph(rules);
            while (!graph.nodes().isEmpty()) {
                Set<Long> zeroNodes = graph.nodes().stream().filter(node -> graph.inDegree(node) == 0)
                        .collect(Collectors.toSet());
                if (CollectionUtils.isNotEmpty(zeroNodes)) {
                    List<RuleDto> zeroRules = rules.stream().filter(ruleDto -> zeroNodes.contains(ruleDto.getId()))
                            .collect(Collectors.toList());

                    boolean isChange = false;
                    for (RuleDto ruleDto : zeroRules) {
                        for (QueryRequest request : requests) {
                            List<BGCell> changedCells = calcRule(ruleDto, request.getMemberInfo(),
                                    request.getViewMap(), request.getDatasetId(),
                                    request.getOptions(), modelCache);
                            if (!changedCells.isEmpty()) {
                                isChange = true;
                                calcChain(ruleTemplateInfo, modelCache, request, changedCells, request.getOptions());
                                changedCells.clear();
                            }
                        }
                        graph.removeNode(ruleDto.getId());
                    }
                    // At most one operation-log entry is written per dependency level, and only
                    // when some rule in that level changed data.
                    if (isChange) {
                        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge(
                                "规则计算", "AbstractOlapServiceCaller_11", "epm-eb-olap");
                        MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge(
                                "报表刷新计算", "AbstractOlapServiceCaller_13", "epm-eb-olap");
                        OperationLogUtil.log("bgmd", "eb_bizruleset", "reportQuery",
                                "reportQuery", opNameBridge, opDescBridge, null);
                    }
                } else {
                    break;
                }
            }
        }

        List<BGCell> cells = Lists.newArrayListWithExpectedSize(100);
        // OLAP查询
        for (QueryRequest request : requests) {
            // Cells from all requests are concatenated in request order after read-permission
            // filtering; duplicates across overlapping requests are not merged.
            List<BGCell> dbCells = OlapManager.getInstance().queryList(request);
            //数据权限过滤，可读可写是并集
            List<BGCell> permCells = AlgoCalcUtils.filterPermRead(dbCells, request.getDatasetId(),
                    request.getViewMap(), modelCache);
            cells.addAll(permCells);
        }
        // When model parameter BG041 is on, failed calculations for the model are retried after
        // the read; the returned cells are not re-queried.
        boolean retryerrorcalc = ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BG041);
        if (retryerrorcalc) {
            RuleRetryService.getInstance().retryErrorCalc(modelId, modelCache);
        }
        log.info(stats.toString("budget-olap-log:"));

        return cells;
    }

    /**
     * Both the template-binding key and the apply-template key for the business model are checked,
     * and either one can block.
     */
    public void checkBindRuleToTemplate(Long bizModelId, Long templateId) {
        // 校验可用状态
        checkBindRuleToTemplateByCacheKey(templateId, "CACHE_BIND_RULE_TO_TEMPLATE_" + bizModelId);
        checkBindRuleToTemplateByCacheKey(templateId, "CACHE_BIND_RULE_TO_APPLY_TEMPLATE_" + bizModelId);
    }

    /**
     * An absent or empty cache value lets the call pass. A value equal to the key itself blocks
     * every template. Otherwise the value is read as comma-separated template ids: with value
     * "11,12", template 12 is blocked and template 13 passes.
     */
    public void checkBindRuleToTemplateByCacheKey(Long templateId, String cacheKey) {
        String cache = Cache.get().get(cacheKey);
        if (StringUtils.isNotEmpty(cache)) {
            if (cache.equals(cacheKey)) {
                throw new KDBizException(ResManager.loadKDString("业务规则正在发布中，为保证数据的准确性，请5分钟后再试",
                        "RuleExecutionService_3", "epm-eb-business"));
            }
            String[] split = cache.split(",");
            Set<String> templateStrSet = Arrays.stream(split).collect(Collectors.toSet());
            if (IDUtils.isNotEmptyLong(templateId) && templateStrSet.contains(IDUtils.toString(templateId))) {
                throw new KDBizException(ResManager.loadKDString("业务规则正在发布中，为保证数据的准确性，请5分钟后再试",
                        "RuleExecutionService_3", "epm-eb-business"));
            }
        }
    }

    /**
     * Splits a large scope into one scope per member of a partition dimension and lets the rule
     * formula trim each slice. A rule without right-side page members returns an empty list, which
     * leaves calcRule nothing to calculate.
     */
    private List<Map<String, Set<String>>> optimizeByEntity(IModelCacheHelper modelCache, Long dataSetId,
                                                            Map<String, Set<String>> queryMemberMap, RuleDto ruleDto) {
        if (MapUtils.isEmpty(ruleDto.getRightPageMembers())) {
            return Collections.emptyList();
        }
        //解析规则公式
        String formulaString = ruleDto.getFormulaString();
        Parse2RPN parse2RPN = new Parse2RPN(formulaString);
        parse2RPN.parse();

        // The parsed formula root is cast to BinaryExpr, so the formula is expected to parse to a
        // binary expression such as an assignment.
        BinaryExpr expr = (BinaryExpr) parse2RPN.getExpr();
        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(dataSetId);
        String[] dimensionNums = modelCache.getDimensionNums(dataSetId);

        //取最大的组织
        String partDimension = "Entity";
        // The scope must contain the Entity dimension, since its size is read straight away.
        Set<String> entitySet = queryMemberMap.get(partDimension);
        //规则主维度不能作为拆分基础。
        Long mainDimensionId = ruleDto.getMainDimensionId();
        Dimension dimension = modelCache.getDimension(mainDimensionId);
        int maxSize = 0;
        // Entity stays the partition unless it has more than 200 members or is the rule's main
        // dimension. In that case the largest other dimension with at most 200 members is chosen,
        // excluding the budget period and main dimensions. For example, Entity 500, Account 150
        // and Product 80 picks Account. If none qualifies, Entity is kept.
        if (entitySet.size() > 200 || dimension != null && dimension.getNumber().equals(partDimension)) {
            log.info(ResManager.loadKDString("组织数量超过200个，请以另一个维度作为基准。", "ExecuteRuleServiceImpl_35",
                    "epm-eb-formplugin"));
            for (Map.Entry<String, Set<String>> entry : queryMemberMap.entrySet()) {
                String dimNumber = entry.getKey();
                int size = entry.getValue().size();
                if (size <= 200 && !SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber) && (dimension == null
                        || !dimension.getNumber().equals(dimNumber)) && size > maxSize) {
                    maxSize = size;
                    partDimension = dimNumber;
                    entitySet = entry.getValue();
                }
            }
        }

        Evaluator evaluator = new Evaluator(partDimension, ruleDto, modelCache, dimensionNums, dataSet);
        List<Map<String, Set<String>>> returnCollection = Lists.newArrayListWithExpectedSize(entitySet.size());
        for (String entity : entitySet) {
            // The evaluator is shared across slices, so its collected state is cleared before each
            // analysis.
            evaluator.clearCollect();
            // A shallow copy: every dimension set is shared with the input except the partition
            // dimension, which is replaced by a single member.
            Map<String, Set<String>> partEntityMap = Maps.newHashMap(queryMemberMap);
            partEntityMap.put(partDimension, Sets.newHashSet(entity));
            // 修剪及百分白子节点的情况。
            Map<String, Set<String>> hasTrimMap = expr.analyzeRange(partEntityMap, evaluator);
            // A null result keeps the slice unchanged. An empty map, or a map whose only key is
            // "ignore", drops the slice. Any other map replaces the slice with the trimmed scope.
            if (hasTrimMap == null) {
                returnCollection.add(partEntityMap);
            } else if (hasTrimMap.isEmpty() || (hasTrimMap.size() == 1 && "ignore".equals(
                    hasTrimMap.entrySet().iterator().next().getKey()))) {
                // 无法计算。

            } else {
                returnCollection.add(hasTrimMap);
            }
        }

        return returnCollection;
    }

    /**
     * 规则链计算。
     *
     * @param request
     * @param changedCells
     */
    private void calcChain(RuleTemplateInfo ruleTemplateInfo, IModelCacheHelper modelCache, QueryRequest request,
                           List<BGCell> changedCells, Options options) {
        // 获取变化数据的组织Id
        Map<String, Long> viewMap = request.getViewMap();
        // The first entity in the request's set, in iteration order, is taken as the current
        // entity and looked up in that dimension's view. The request must hold at least one entity
        // member that exists in the cache. The template info is changed in place, so later calls
        // for other requests overwrite its entity and scope.
        Set<String> entityNumberSet =
                request.getMemberInfo().get(SysDimensionEnum.Entity.getNumber());
        Long currentEntityId = modelCache.getMember(SysDimensionEnum.Entity.getNumber(),
                viewMap.get(SysDimensionEnum.Entity.getNumber()),
                entityNumberSet.iterator().next()).getId();
        Map<String, Set<String>> templateScope = Maps.newHashMap();
        kd.epm.eb.common.utils.MapUtils.mergeMap(request.getMemberInfo(), templateScope);
        if (ruleTemplateInfo != null) {
            ruleTemplateInfo.setCurrentEntityId(currentEntityId);
            ruleTemplateInfo.setTemplateScope(templateScope);
        }
        // 执行规则链
        RuleExecuteTypeEnum ruleExecuteType = RuleExecuteTypeEnum.REFRESH;
        // Analysis-mode options switch the chain from REFRESH to ANALYSIS execution.
        if (options != null && options.getUseAnalysis()) {
            ruleExecuteType = RuleExecuteTypeEnum.ANALYSIS;
        }
        // 获取easyBos服务路由
        String appId = "eb";
        // The service app id comes from the BCS_SERVICE_APPID parameter, with "eb" as the default.
        String _appId = ParamServiceHelper.queryParam("BCS_SERVICE_APPID", appId);
        if (options == null) {
            options = new Options();
        }
        // 每次请求都放一遍，避免有些地方没传options的viewMap导致查出错误数据
        options.setViewMap(request.getViewMap());
        // Calls the remote executeRuleChain with the template info (which may be null), the
        // dataset, the model, the changed cells, the execution type and the options.
        DispatchServiceHelper.invokeBizService("epm", _appId, "RuleExecutionService", "executeRuleChain",
                new Object[]{ruleTemplateInfo, request.getDatasetId(), modelCache.getModelobj().getId(),
                        changedCells, ruleExecuteType.getType(), options});
    }

    /**
     * Calculates one rule and returns the cells it changed. For each requested dimension, the
     * rule's left-side members narrow the scope by intersection, and dimensions the rule does not
     * constrain keep the requested set. If any intersection is empty, the rule cannot touch this
     * scope and nothing runs. Rule dimensions missing from the request are not applied.
     */
    private List<BGCell> calcRule(RuleDto ruleDto, Map<String, Set<String>> reqScope, Map<String, Long> viewMap,
                                  Long datasetId, Options options, IModelCacheHelper modelCache) {
        CalcBizTemplate calcBizTemplate = CalcBizTemplate.newInstance();
        calcBizTemplate.setReturnChangeData(true);

        Map<String, Set<String>> optMap = Maps.newHashMapWithExpectedSize(reqScope.size());
        List<BGCell> calcCells = Lists.newArrayList();

        //1、公式左侧根据规则的维度成员，主要根据成员来计算。
        //2、根据单个公式有的维度，优化规则的公式右侧，减少计算成员。
        Map<String, Set<String>> calcMap = new HashMap<>(reqScope.size());
        Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
        for (Map.Entry<String, Set<String>> entry : reqScope.entrySet()) {
            String dimNumber = entry.getKey();
            Set<String> ruleScope = leftMembers.get(dimNumber);
            if (CollectionUtils.isEmpty(ruleScope)) {
                calcMap.put(dimNumber, entry.getValue());
            } else {
                Set<String> intersection =
                        ruleScope.stream().filter(entry.getValue()::contains).collect(Collectors.toSet());
                if (intersection.isEmpty()) {
                    return Collections.emptyList();
                }
                calcMap.put(dimNumber, new HashSet<>(intersection));
            }
        }

        // The cell count is the product of the set sizes, kept in BigInteger so large scopes
        // cannot overflow. For example, 50 entities × 12 periods × 300 accounts = 180,000 cells,
        // which is below the limit, so one call handles it.
        BigInteger sum = BigInteger.ONE;
        for (Set<String> members : calcMap.values()) {
            sum = sum.multiply(BigInteger.valueOf(members.size()));
        }

        // At 10,000,000 cells or more, the scope is split by partition dimension and then paged
        // instead of being sent as one request.
        if (BigInteger.valueOf(10000000).compareTo(sum) > 0) {
            // 不会传2条千万数据到客户端
            AlgoCalcRequest calcRequest =
                    new AlgoCalcRequest(modelCache.getModelobj().getId(), datasetId, viewMap, calcMap,
                            Lists.newArrayList(ruleDto), options);
            return calcBizTemplate.doService(calcRequest);
        }
        log.info("大宽表范围优化");
        // 如果超过1000万个单元格，尝试按组织拆分
        List<Map<String, Set<String>>> partByEntity = optimizeByEntity(modelCache, datasetId, calcMap, ruleDto);
        for (Map<String, Set<String>> map : partByEntity) {
            kd.epm.eb.common.utils.MapUtils.mergeMap(map, optMap);
        }

        // If every slice was dropped, no calculation runs and the empty list is returned.
        if (optMap.isEmpty()) {
            return calcCells;
        }
        // 按规则拆分计算。
        Iterator<Map<String, Set<String>>> pageIte = PageUtil.getPageMapExcludeBpIterator(optMap, 10000000);

        // Each page becomes its own calculation request, and the changed cells of all pages are
        // combined.
        while (pageIte.hasNext()) {
            Map<String, Set<String>> sub = pageIte.next();
            // 不会传2条千万数据到客户端
            AlgoCalcRequest calcRequest = new AlgoCalcRequest(modelCache.getModelobj().getId(),
                    datasetId, viewMap, sub, Lists.newArrayList(ruleDto), options);
            calcCells.addAll(calcBizTemplate.doService(calcRequest));
        }
        return calcCells;
    }

    /**
     * 组织构建图的结构，包含节点和边
     *
     * @param ruleDtoList 规则列表
     * @return 图
     */
    public MutableGraph<Long> buildDagGraph(List<RuleDto> ruleDtoList) {

        // Nodes are the distinct rule ids. A rule's successors field, a comma-separated list of
        // ids, adds an edge from the rule to each successor in the same list. For example, rule 1
        // with "2,3,9" over rules 1, 2 and 3 gives edges 1→2 and 1→3, and 9 is ignored. Cycles
        // longer than one edge are still possible and are handled by the callers' break.
        MutableGraph<Long> graph =
                GraphBuilder.directed()//有方向
                        .allowsSelfLoops(false)//不允许自环
                        .build();
        //添加节点
        for (RuleDto ruleDto : ruleDtoList) {
            if (!graph.nodes().contains(ruleDto.getId())) {
                graph.addNode(ruleDto.getId());
            }
        }
        //添加边
        for (RuleDto ruleDto : ruleDtoList) {
            String successors = ruleDto.getSuccessors();
            if (StringUtils.isNotBlank(successors)) {
                String[] splitsuc = StringUtils.split(successors, ",");

                for (String su : splitsuc) {
                    // StringUtils.split skips empty tokens, but a non-numeric token makes
                    // parseLong throw NumberFormatException.
                    long nodeId = Long.parseLong(su);
                    //有其他节点没有添加进来
                    if (graph.nodes().contains(nodeId)) {
                        // A rule listing itself as a successor is skipped, since the graph forbids
                        // self-loops and putEdge would throw.
                        if (ruleDto.getId().equals(nodeId)) {
                            //有向无环图，不允许自己指向自己
                            continue;
                        }
                        graph.putEdge(ruleDto.getId(), nodeId);
                    }

                }
            }
        }
        return graph;
    }

    /**
     * Without caller views, the dataset defaults are set and analysis view is left as it was.
     * Otherwise keys are cut at the first "_", for example "Entity_1" becomes "Entity", and
     * analysis view is switched on. When two keys collapse to the same dimension, the one iterated
     * last wins.
     */
    private void dealSpecialViewMap(QueryRequest request, IModelCacheHelper modelCache, Options options) {

        Map<String, Long> viewMap = request.getViewMap();
        if (MapUtils.isEmpty(viewMap)) {
            request.setViewMap(modelCache.getViewsByDataSet(request.getDatasetId()));
        } else {
            Map<String, Long> newViewMap = new HashMap<>(16);
            for (Map.Entry<String, Long> entry : viewMap.entrySet()) {
                String key = entry.getKey();
                if (key.contains("_")) {
                    String[] s = key.split("_");
                    newViewMap.put(s[0], entry.getValue());
                } else {
                    newViewMap.put(key, entry.getValue());
                }
            }
            request.setViewMap(newViewMap);
            options.setAnalysisView(true);
        }

    }

    /**
     * ajax自由表保存
     *
     * @param requests
     * @return
     */
    public List<BGCell> reportSave(final RuleTemplateInfo ruleTemplateInfo, final List<SaveRequest> requests) {
        // Checks publishing first and throws while rules are being published, before anything is
        // written. Each request is then saved in order, and every request that changed cells
        // triggers a dependency rule chain at once. Returns the changed cells of all requests in
        // order.
        Long templateId = ruleTemplateInfo == null ? null : ruleTemplateInfo.getTemplateId();
        log.info(StrUtils.format("reportSave,reportId: {},requests: {}",
                new Object[]{
                        templateId, requests.toString()}));

        Stats stats = new Stats("reportSave");
        // 用模型id校验,一个模型id会对应N个数据集id，但通过数据集id获取到的模型id属于同一个。
        Long modelId = requests.get(0).getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Long bizModelId = modelCacheHelper.getBusModelByDataSet(requests.get(0).getDatasetId());
        checkBindRuleToTemplate(bizModelId, templateId);

        SaveBizTemplate saveBizTemplate = SaveBizTemplate.newInstance();
        OlapWriteOption writeOption = new OlapWriteOption();
        // The permission-check flag of the first request applies to every save in the batch.
        writeOption.setValidPerm(requests.get(0).isValidPerm());
        saveBizTemplate.setOlapWriteOption(writeOption);

        List<BGCell> allChangedCells = new ArrayList<>(16);
        for (SaveRequest request : requests) {

            Stats.StatItem doSave = stats.createStatItem("do Save");
            List<BGCell> changedCells = saveBizTemplate.doService(request);
            doSave.close();

            // 对于修改的浮动表数据，执行规则链
            Stats.StatItem executeRuleChain = stats.createStatItem("do executeRuleChain");
            if (!changedCells.isEmpty()) {

                String appId = "eb";
                String _appId = ParamServiceHelper.queryParam("BCS_SERVICE_APPID", appId);
                Options options = new Options();
                // Fresh options carry only the request's views to the rule chain.
                options.setViewMap(request.getViewMap());
                executeRuleChain(ruleTemplateInfo, modelId, request, changedCells, _appId, options);
            }

            executeRuleChain.close();

            allChangedCells.addAll(changedCells);

        }
        log.info(stats.toString("budget-olap-query:"));

        return allChangedCells;
    }

    /**
     * Sends saved changes with the DEPEN execution type, unlike the REFRESH or ANALYSIS types used
     * after queries.
     */
    private void executeRuleChain(RuleTemplateInfo ruleTemplateInfo, Long modelId, SaveRequest request,
                                  List<BGCell> changedCells, String _appId, Options options) {
        DispatchServiceHelper.invokeBizService("epm", _appId, "RuleExecutionService", "executeRuleChain",
                new Object[]{ruleTemplateInfo, request.getDatasetId(), modelId, changedCells,
                        RuleExecuteTypeEnum.DEPEN.getType(), options});
    }
}
