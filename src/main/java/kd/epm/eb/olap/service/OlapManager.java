/*
 * Acts as a single shared entry point to the OLAP store of a budget model. It creates, checks and
 * drops sandboxes, reads cells, writes cells in batches, and evaluates business rules through an
 * MDX engine. Each public path resolves the model cache with ModelCacheContext.getOrCreate and the
 * cube number with AlgoCalcUtils.getCubeNumber, then hands the work to BgmdShrekDao or
 * AlgoMdxEngine. For a calculation, singleCalc gathers member sets per dimension
 * (analyzeConnectionMember), splits off fixed dimensions, turns each formula into left and right
 * MDX (convertRule), narrows every rule to the requested members (getMemberScope) and then runs
 * one MDX query. checkRuleViewNeedUpgrade and filterRulesRangeMember may replace the rules or the
 * member info of the request they are given.
 */
package kd.epm.eb.olap.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.algo.olap.Connection;
import kd.epm.eb.algo.olap.MdxResult;
import kd.epm.eb.algo.olap.MemberScope;
import kd.epm.eb.algo.olap.MetadataAPI;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.impl.ScopeBuilderImpl;
import kd.epm.eb.algo.olap.mdx.FunDef;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BGCells;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.BgmdOlapWriter;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.olapdao.FixMember;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapReadOption;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleCalcContext;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.calc.AlgoConnection;
import kd.epm.eb.olap.impl.calc.AlgoMdxEngine;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.func.func.AncestorExcludeNullFunDef;
import kd.epm.eb.olap.impl.func.func.ChildrenMemParFunDef;
import kd.epm.eb.olap.impl.func.func.ChildrenSetParFunDef;
import kd.epm.eb.olap.impl.func.func.FirstMemberSetParFunDef;
import kd.epm.eb.olap.impl.func.func.GetNameFunDef;
import kd.epm.eb.olap.impl.func.func.GetNumberFunDef;
import kd.epm.eb.olap.impl.func.func.IsAttributeFunDef;
import kd.epm.eb.olap.impl.func.func.MemberOfShowNumberStrParFunDef;
import kd.epm.eb.olap.impl.func.func.MemberOfShowNumberValParFunDef;
import kd.epm.eb.olap.impl.func.func.MemberPropertiesFilterFunDef;
import kd.epm.eb.olap.impl.func.func.ToNumberFunDef;
import kd.epm.eb.olap.impl.utils.OlapUtils;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds no instance fields, only static constants, so the one shared instance carries no per-call
 * state between requests.
 */
public class OlapManager  {
    private static final Log log = LogFactory.getLog(OlapManager.class);

    /**
     * Function definitions pushed into the engine's MetadataAPI by addUserDefineFun. When any name
     * in NEED_ADD_ALGO_USER_DEFINE_FUN matches, the whole list is registered, not only the
     * matching functions.
     */
    private static final List<FunDefBase> USER_DEFINED_FUN_LIST = Lists.newArrayList(MemberPropertiesFilterFunDef.instance,
            ToNumberFunDef.instance, ChildrenMemParFunDef.instance,ChildrenSetParFunDef.instance,AncestorExcludeNullFunDef.instance,
            IsAttributeFunDef.instance, FirstMemberSetParFunDef.instance, GetNumberFunDef.instance, GetNameFunDef.instance,
            MemberOfShowNumberStrParFunDef.instance, MemberOfShowNumberValParFunDef.instance);

    /**
     * Name fragments searched with String.contains in every converted rule's right-hand MDX. A
     * match anywhere in the text, for example "GetName" inside a longer token, triggers
     * registration of all user-defined functions.
     */
    private static final Set<String> NEED_ADD_ALGO_USER_DEFINE_FUN = Sets.newHashSet("MemberPropertiesFilter", "ToNumber", "Children"
    , "AncestorExcludeNull","IsAttribute", "FirstMember","GetNumber", "GetName","MemberOfShowNumber");


    /**
     * Holder idiom: the JVM initializes InnerClass once, on the first getInstance call, so the
     * instance is created lazily without explicit locking.
     */
    private static class InnerClass{
        private static OlapManager instance =new OlapManager();
    }
    public static OlapManager getInstance(){
        return InnerClass.instance;
    }

    /**
     * Private so that the holder's instance is the only one.
     */
    private OlapManager(){
    }


    /**
     * 创建沙盒
     * @param modelId
     * @param datasetId
     * @param sandboxName
     */
    public void createSandbox(long modelId, long datasetId, String sandboxName) {
        // The model object from this cache identifies the model to the DAO, and the cube number is
        // derived from the dataset id.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);    //获取缓存信息
        String cubeNumber = AlgoCalcUtils.getCubeNumber(datasetId);
        // Makes creation idempotent. When the sandbox already exists the method returns before
        // logging and before any DAO call.
        if (existSandbox(modelId, datasetId, sandboxName)) {
            return;
        }
        log.info("createSandbox modelId:{} datasetId:{} sandboxName:{}", modelId, datasetId, sandboxName);
        BgmdShrekDao.getInstance().createSandbox(modelCache.getModelobj(), cubeNumber, sandboxName);
    }

    /**
     * 删除沙盒
     * @param modelId
     * @param datasetId
     * @param sandboxName
     */
    public void dropSandbox(long modelId, long datasetId, String sandboxName) {
        // Unlike createSandbox, there is no existence check here; the DAO receives the drop call
        // regardless.
        log.info("dropSandbox modelId:{} datasetId:{} sandboxName:{}", modelId, datasetId, sandboxName);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);          //获取缓存信息
        String cubeNumber = AlgoCalcUtils.getCubeNumber(datasetId);
        BgmdShrekDao.getInstance().dropSandbox(modelCache.getModelobj(), cubeNumber, sandboxName);
    }

    /**
     * 沙盒是否存在
     * @param modelId
     * @param datasetId
     * @param sandboxName
     * @return
     */
    public boolean existSandbox(long modelId, long datasetId, String sandboxName) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);      //获取缓存信息
        String cubeNumber = AlgoCalcUtils.getCubeNumber(datasetId);
        return BgmdShrekDao.getInstance().existSandbox(modelCache.getModelobj(), cubeNumber, sandboxName);
    }

    /**
     * 查询
     * @param request
     * @return
     */
    public List<BGCell> queryList(final QueryRequest request) {
        // Computed with the same rule that queryReader uses, so BGCells.of maps each row's columns
        // to the same dimension order that the reader was opened with.
        final IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        List<String> selectDims = getSelectDims(request,modelCache);
        // Capacity hint only; the list grows past 1024 as needed.
        final List<BGCell> datas = Lists.newArrayListWithExpectedSize(1024);
        // Try-with-resources closes the reader even if building a cell throws.
        try (final BgmdOlapReader reader = queryReader(request)) {
            while (reader.hasNext()) {
                Object[] row = reader.next();
                // Rows whose first column is null are skipped and produce no cell.
                if (row[0] == null) {
                    continue;
                }
                datas.add(BGCells.of(row,selectDims));
            }
        }
        return datas;
    }

     /**
     * 查询所有叶子成员，排除动态计算值
     * @param request
     * @return
     */
    public List<BGCell> queryLeafList(final QueryRequest request) {
        final IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        List<String> selectDims = getSelectDims(request,modelCache);
        final List<BGCell> datas = Lists.newArrayList();
        // Identical to queryList except for this option, which asks the reader to leave out
        // results of dynamic calculation.
        OlapReadOption olapReadOption = new OlapReadOption();
        olapReadOption.setExcludeDynamicCalcResult(true);
        try (final BgmdOlapReader reader = queryReader(request,olapReadOption)) {
            while (reader.hasNext()) {
                Object[] row = reader.next();
                if (row[0] == null) {
                    continue;
                }
                datas.add(BGCells.of(row,selectDims));
            }
        }
        return datas;
    }

    /**
     * 查询并返回一个读取器
     * @param request
     * @return
     */
    public BgmdOlapReader queryReader(final QueryRequest request) {
        // Uses a default OlapReadOption. The caller owns the returned reader and must close it.
        return queryReader(request,new OlapReadOption());
    }

    /**
     * 查询并返回一个读取器
     * @param request
     * @param readOption
     * @return
     */
    public BgmdOlapReader queryReader(final QueryRequest request, OlapReadOption readOption) {
        final IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        // This is the Map overload. It throws if any dataset dimension is absent from the member
        // info or holds only empty strings, and it strips empty strings from mutable sets in
        // place, so the DAO sees the cleaned sets.
        checkDimension(request.getMemberInfo(),modelCache.getDimensionList(request.getDatasetId()));
        String cubeNumber = AlgoCalcUtils.getCubeNumber(request.getDatasetId());
        // When the request names no select dimensions, every dimension of the dataset is read, in
        // the cache's order.
        List<String> selectDims = getSelectDims(request,modelCache);
        return BgmdShrekDao.getInstance().read(modelCache.getModelobj(), cubeNumber,request.getMemberInfo(), selectDims,readOption);
    }

    /**
     * 使用mdx计算执行引擎计算
     * @param request
     * @return
     */
    public List<BGCell> singleCalc(AlgoCalcRequest request) {
        // Filled by singleOpenConnection with resources that the finally block closes after the
        // main connection.
        List<Closeable> closeableList = Lists.newArrayListWithExpectedSize(16);
        Connection mainConn = null;
        // An empty rule list fails here, before the try, so that error is not wrapped in
        // KDBizException. The first rule alone supplies the fallback view map, the right-side
        // members, the leaf check and the error messages; every rule in the list is still
        // converted.
        final RuleDto ruleDto = request.getRules().get(0);
        try {
            final IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
            log.info(StrUtils.format("singleCalc-rule: {}", ruleDto.getNumber()));
            final Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(request.getDatasetId());
            // A request without its own view map adopts the first rule's view map, and later steps
            // read it through request.getViewMap().
            if (request.getViewMap() == null){
                request.setViewMap(ruleDto.getViewMap());
            }
            List<Dimension> datasetDimList = modelCache.getDimensionList(request.getDatasetId());
            List<Dimension> bizModelDimList = modelCache.getDimensionListByBusModel(modelCache.getBusModelByDataSet(request.getDatasetId()));
            // Pre-seeds an empty set for every business-model dimension so that
            // analyzeConnectionMember can call get(k).addAll(...) directly. Every dimension it
            // meets in request or right-side members must therefore belong to the business model,
            // or get(k) returns null.
            final Map<String, Set<String>> cubeIncludeMemberMap = bizModelDimList.stream().collect(Collectors.toMap(BaseCache::getNumber, l -> new HashSet<>()));//本方案是否存在此维度
            final List<QueryRequest> rightRefMemberMap = new ArrayList<>();
            // Dimensions referenced by formula functions plus those in calcRefMember.
            // genFixMembers and the connection use them to query all members of those dimensions.
            final List<String> needAllQueryDimension = getFunRefDim(request.getRules());  //后期用于将固定维度、被引用维度等  所有查询context下的维度成员查出来
            // Fills cubeIncludeMemberMap and appends one QueryRequest per right-side item to
            // rightRefMemberMap; both are mutated in place.
            analyzeConnectionMember(request, ruleDto, cubeIncludeMemberMap, rightRefMemberMap, modelCache, request.getOptions());
            // Dimensions that received no members are dropped before the fixed dimensions are
            // decided.
            cubeIncludeMemberMap.entrySet().removeIf(entry -> entry.getValue() == null || entry.getValue().isEmpty());
            final String calcDimNumber = AlgoCalcUtils.genCalcDimNumber(modelCache, request.getRules());    //度量或科目 即计算维度
            final Map<String, Set<String>> refPropMap = getRefProp(request.getRules());
            // Fixed members are derived from the calculation dimension, the collected members,
            // referenced properties and function-referenced dimensions.
            final List<FixMember> fixMemberList = AlgoCalcUtils.genFixMembers(calcDimNumber, cubeIncludeMemberMap, refPropMap,needAllQueryDimension);  //同级维度也纳入固定维
            final Set<String> fixDimSet = fixMemberList.stream().map(FixMember::getDimNumber).collect(Collectors.toSet());
            // After this removal cubeIncludeMemberMap holds only the non-fixed dimensions that the
            // calculation iterates over.
            cubeIncludeMemberMap.entrySet().removeIf(entry -> fixDimSet.contains(entry.getKey())); //剔除固定维
            // Keeps the business model's dimension order while restricting to the remaining
            // dimensions, so the MDX query and the fill-in maps agree on the order.
            List<String> bizModelSelectDim = bizModelDimList.stream().map(BaseCache::getNumber).filter(cubeIncludeMemberMap::containsKey).collect(Collectors.toList());
            Map<Long, Map<String, Member>> fillInDefaultMap = new HashMap<>();
            // One fill-in map per dataset: the main dataset first, then each right-side dataset.
            // computeIfAbsent computes a dataset only once even when several right items share it.
            fillInDefaultMap.computeIfAbsent(dataSet.getId(), k-> getDefaultFillIn(modelCache, dataSet.getId(), bizModelSelectDim).apply(k));
            rightRefMemberMap.forEach(right->{
                fillInDefaultMap.computeIfAbsent(right.getDatasetId(), k-> getDefaultFillIn(modelCache, right.getDatasetId(), bizModelSelectDim).apply(k));
            });
            // Shared state. convertRule writes the function virtual map into it, and
            // singleOpenConnection reads that map, so conversion must run before the connection is
            // opened.
            Environment env = new Environment();
            List<RuleCalcContext> convertRules = convertRule(request, calcDimNumber, fixDimSet, new HashMap<>(16),
                    modelCache, fillInDefaultMap, false,env);
            AlgoConnection mainAlgoConn = AlgoMdxEngine.getInstance().singleOpenConnection(modelCache, dataSet,
                    request.getViewMap(), cubeIncludeMemberMap, rightRefMemberMap, fixMemberList, refPropMap,
                    bizModelSelectDim,needAllQueryDimension, request.getOptions(),env.getFunctionVirtualMap(), closeableList, convertRules,ruleDto.getViewMap());
            mainConn = mainAlgoConn.getConnection();
            // Applies the model's configured rule timeout to the connection before any expression
            // is added or executed.
            mainConn.setOutTime(CommonUtils.getRuleOutTime(request.getModelId()));
            Set<String> datasetContainsDim = datasetDimList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            // Checked once for all rules; the result only changes the leaf feature of rules marked
            // NOTLEAF.
            boolean fixMemberHasNotLeaf = AlgoCalcUtils.fixMemberHasNotLeaf(fixMemberList,datasetContainsDim,ruleDto.getViewMap(),modelCache);
            MetadataAPI api = mainConn.getMetadataAPI();
            // Must run before addScopedMemberExpression so that custom functions in the right-hand
            // MDX are known to the engine.
            addUserDefineFun(convertRules,api);
            for (RuleCalcContext rule : convertRules) {
                // Null means that some dimension's allowed members and requested members do not
                // overlap, so the rule has nothing to compute and is skipped.
                final MemberScope memberScope = getMemberScope(modelCache, fixDimSet, request.getMemberInfo(), calcDimNumber, rule,request.getOptions());
                if (memberScope == null) {
                    continue;
                }
                kd.epm.eb.algo.olap.LeafFeature leafFeature = rule.getRuleDto().getLeafFeature();
                // A NOTLEAF rule is widened to ALL when some fixed member is not a leaf; otherwise
                // the non-leaf fixed members would fall outside the rule.
                if (rule.getRuleDto().getNewLeafFeature() == LeafFeature.NOTLEAF &&
                        fixMemberHasNotLeaf){   //存在不是叶子成员的固定维成员
                    leafFeature = kd.epm.eb.algo.olap.LeafFeature.ALL;
                }
                // A scope with no expressions arises when every dimension was skipped in
                // getMemberScope. The engine then gets a scope over the single dimension with the
                // fewest requested members.
                if (CollectionUtils.isEmpty(memberScope.getMemberExpressions())) {
                    final MemberScope defaultMemberScope = genDefaultMemberScope(modelCache, request.getMemberInfo(), fixDimSet, calcDimNumber);
                    api.addMemberSope(defaultMemberScope);
                    api.addScopedMemberExpression(rule.getMdxLeft(),
                            defaultMemberScope.getName(),
                            rule.getMdxRight(),leafFeature);
                    continue;
                }
                api.addMemberSope(memberScope);
                api.addScopedMemberExpression(rule.getMdxLeft(), memberScope.getName(),
                        rule.getMdxRight(),leafFeature);
            }
            // The final query covers the request's members, the fixed members and the selected
            // business-model dimensions; its result becomes the returned cells.
            String mdxSql = AlgoCalcUtils.genMdxQuerySql(modelCache, dataSet.getNumber(), request.getMemberInfo(), fixMemberList, bizModelSelectDim);
            MdxResult mdxResult = AlgoMdxEngine.getInstance().executeMdxQuery(mainConn, mdxSql, null);
            return BGCells.of(mdxResult, fixMemberList,datasetDimList);
        }  catch (StackOverflowError error){
                log.error(error);
                throw new KDBizException(new ErrorCode("EB040100",
                        ResManager.loadResFormat("业务规则执行存在迭代依赖导致执行错误，请检查报表关联的业务规则,%s", "KDDataQueryThread_2", "epm-eb-olap",ruleDto.getNumber())));

        } catch (KDBizException exception){
            throw exception;
        } catch (Throwable error) {
            log.error(error);
            throw new KDBizException(ResManager.loadResFormat("业务规则%1执行失败，失败原因：%2", "KDDataQueryThread_4",
                    "epm-eb-olap", ruleDto.getNumber(),error.getMessage()));
        } finally {
            // The main connection closes first, then every registered closeable. Only
            // OlapException and IOException are caught and logged, so one failing close does not
            // stop the others.
            try {
                if (mainConn != null) {
                    mainConn.close();
                }
            } catch (OlapException ex) {
                log.error("budget-olap-log : ", ex);
            }
            for (Closeable closeable : closeableList) {
                try {
                    if (closeable != null) {
                        closeable.close();
                    }
                } catch (IOException e) {
                    log.error("budget-olap-log : ", e);
                }
            }
        }
    }

    private void addUserDefineFun(List<RuleCalcContext> convertRules,MetadataAPI api) {
        // Nothing is registered when there are no rules or no API.
        if(CollectionUtils.isEmpty(convertRules) || api == null){
            return;
        }
        // The search stops at the first fragment found anywhere in any rule's right-hand MDX; the
        // flag then stays true.
        boolean isUserDefineFun = false;
        for (String userDefineFun : NEED_ADD_ALGO_USER_DEFINE_FUN) {
             isUserDefineFun = convertRules.stream().anyMatch(e->e.getMdxRight().contains(userDefineFun));
             if(isUserDefineFun){
                 break;
             }
        }
        if (!isUserDefineFun) {
            return;
        }
        try {
            // The method is looked up on the runtime class with getDeclaredMethod, which finds
            // only methods declared by that class itself. If it is missing, or invoke cannot reach
            // it, the error is logged and reported as a platform calculation package that is too
            // old.
            Class<? extends MetadataAPI> aClass = api.getClass();
            Method addFunDef = aClass.getDeclaredMethod("addFunDef", FunDef.class);
            for (FunDefBase funDefBase : USER_DEFINED_FUN_LIST) {
                addFunDef.invoke(api,funDefBase);
            }
        } catch (Exception e) {
            log.error("addFunDef_error:",e);
            throw new  KDBizException(ResManager.loadKDString("平台计算包版本过低，请联系管理员升级。",
                    "AbstractOlapServiceCaller_17", "epm-eb-olap", new Object[0]));
        }

    }

    private Function<Long, Map<String, Member>> getDefaultFillIn(IModelCacheHelper modelCache, Long datasetId, List<String> bizModelSelectDim) {

        // The returned function ignores its argument; datasetId and bizModelSelectDim are
        // captured. For example, with selected dimensions [Entity, Project] and a dataset holding
        // only Entity, the result maps Project to its none member, found through any view of the
        // dataset's business model.
        return v -> {
            Map<String, Member> res = new HashMap<>();
            Set<String> datasetAllDims = modelCache.getDimensionMap(datasetId).keySet();
            Long busModelByDataSet = modelCache.getBusModelByDataSet(datasetId);
            for(String dimNumber : bizModelSelectDim) {
                // Only dimensions the dataset lacks get a fill-in; dimensions the dataset has are
                // left out of the map.
                if (!datasetAllDims.contains(dimNumber)){
                    Dimension dimension = modelCache.getDimension(dimNumber);
                    // 如果方案里没这个维度，则用none填补
                    res.put(dimNumber, modelCache.getMemberByAnyView(busModelByDataSet, dimNumber, dimension.getNoneNumber()));
                }
            }
            return res;
        };
    }

    /**
     * 分析报表请求的成员，同时将右侧引用请求并构造同级维度
     *
     */
    private void analyzeConnectionMember(AlgoCalcRequest request, RuleDto rule,
                                         Map<String, Set<String>> cubeIncludeMemberMap,
                                         List<QueryRequest> rightQueryRequest,
                                         IModelCacheHelper modelCache, Options options) {
        // Requested members are merged first, so every dimension of the request appears in the
        // include map.
        final Map<String, Set<String>> queryInfo = request.getMemberInfo();
        queryInfo.forEach((k, v) -> cubeIncludeMemberMap.get(k).addAll(v));
        Map<String, Map<String, Set<String>>> rightPageMembers = rule.getRightPageMembers();
        List<RuleRightItemDto> ruleRightItemDtoList = rule.getRuleRightItemDto();
        // True when any right item shifts periods; it then widens budget-period sets for every
        // right-side request built below.
        boolean periodShift = rule.getRuleRightItemDto().stream().anyMatch(x -> x.isPeriodshift());
        // The finance-function and calcRefMember merges below also sit inside this check, so a
        // rule without right-side page members adds nothing beyond the request's own members.
        if (MapUtils.isNotEmpty(rightPageMembers)) {
            for (Map.Entry<String, Map<String, Set<String>>> entry : rightPageMembers.entrySet()) {
                Map<String, Set<String>> rightItem = entry.getValue();
                rightItem.forEach((k,v)->cubeIncludeMemberMap.get(k).addAll(v));

                // The right item dto with the same member key must exist; otherwise Optional.get
                // throws NoSuchElementException.
                RuleRightItemDto ruleRightItemDto = ruleRightItemDtoList.stream()
                        .filter(item -> entry.getKey().equals(item.getMemberKey())).findFirst().get();
                QueryRequest queryRequest = new QueryRequest();
                // Added to the caller's list before it is filled; the memberInfo map set on it is
                // populated below.
                rightQueryRequest.add(queryRequest);
                String memberKey = entry.getKey();
                final Set<String> acc = rightItem.get(SysDimensionEnum.Account.getNumber());
                // The right side reads from the dataset of its first account member, looked up
                // without a view. With no account in the right item, the request's dataset is
                // used.
                Long rDataset = CollectionUtils.isEmpty(acc) ?
                        request.getDatasetId() : modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, acc.iterator().next()).getDatasetId();

                queryRequest.setDatasetId(rDataset);      //右侧方案
                HashMap<String, Set<String>> memberInfo = new HashMap<>();
                queryRequest.setMemberInfo(memberInfo);
                // Every dimension of the right-side dataset gets an entry, so the resulting
                // request covers the full dataset.
                String[] dimensionNums = modelCache.getDimensionNums(rDataset);
                for (String dimensionNum : dimensionNums) {
                    if (rightItem.containsKey(dimensionNum)) {
                        // With period shift, an explicitly referenced budget period goes through
                        // calcBp with the bounds -120 and 120.
                        if (periodShift && SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNum)){
                            Integer min = -120;Integer max = 120;
                            Set<String> bpSet = AlgoCalcUtils.calcBp(modelCache,rightItem.get(dimensionNum),min,max);
                            memberInfo.put(dimensionNum, bpSet);
                        } else {
                            memberInfo.put(dimensionNum, rightItem.get(dimensionNum));
                        }
                    } else {
                        // Dimensions the right item does not reference take the requested members,
                        // adjusted for budget period, or the dimension's none member when the
                        // request lacks them too.
                        if (queryInfo.containsKey(dimensionNum)) {
                            if (periodShift && SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNum)) {
                                Set<String> bpSet;
                                // A known offset gives a range between the offset and 0. For
                                // example, offset -12 gives min -12 and max 0, and offset 3 gives
                                // min 0 and max 3. The result is then passed through calcBp again
                                // with -120 and 120.
                                if(rule.getOffsetMap().containsKey(memberKey)){
                                    Integer offset = rule.getOffsetMap().get(memberKey);
                                    Integer min = Math.min(offset,0);
                                    Integer max = Math.max(offset,0);
                                    bpSet = AlgoCalcUtils.calcBp(modelCache,queryInfo.get(SysDimensionEnum.BudgetPeriod.getNumber()),min,max);
                                    min = -120;max = 120;
                                    bpSet = AlgoCalcUtils.calcBp(modelCache,bpSet,min,max);//报表年份过滤
                                } else {
                                    Integer min = -120;Integer max = 120;
                                    bpSet = AlgoCalcUtils.calcBp(modelCache,queryInfo.get(SysDimensionEnum.BudgetPeriod.getNumber()),min,max);//报表年份过滤
                                }

                                memberInfo.put(dimensionNum, bpSet);
                            } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNum) && rule.getOffsetMap().containsKey(memberKey)) {
                                Integer offset = rule.getOffsetMap().get(memberKey);
                                Integer min = Math.min(offset, 0);
                                Integer max = Math.max(offset, 0);
                                Set<String> bpSet = AlgoCalcUtils.calcBp(modelCache, queryInfo.get(SysDimensionEnum.BudgetPeriod.getNumber()), min, max);
                                memberInfo.put(dimensionNum, bpSet);
                            } else {
                                memberInfo.put(dimensionNum, queryInfo.get(dimensionNum));
                            }
                        }else {
                            // A dimension present in neither the right item nor the request is
                            // pinned to its none member.
                            memberInfo.put(dimensionNum, Sets.newHashSet(modelCache.getDimension(dimensionNum).getNoneNumber()));
                        }
                    }
                }
            }
            // For the functions RecognitionP, RecognitionPC and RecognitionSP, budget periods in
            // the range -24..0 around the requested ones are added to the include map and to each
            // right-side request.
            if (haveFinanceFun(rule)) {  //规则存在财务结构函数 将报表年份纳入计算维
                final Set<String> bpSet = AlgoCalcUtils.calcBp(modelCache, queryInfo.get(SysDimensionEnum.BudgetPeriod.getNumber()), -24, 0);
                cubeIncludeMemberMap.get(SysDimensionEnum.BudgetPeriod.getNumber()).addAll(bpSet);
                rightQueryRequest.forEach(queryRequest1 ->{
                    final Set<String> reqBpSet = queryRequest1.getMemberInfo().get(SysDimensionEnum.BudgetPeriod.getNumber());
                    // Sets.union returns an unmodifiable view of both sets, not a copy. Each
                    // right-side request must already hold a budget-period set for the view to be
                    // built.
                    queryRequest1.getMemberInfo().put(SysDimensionEnum.BudgetPeriod.getNumber(),Sets.union(reqBpSet,bpSet));
                });
            }
            // Members referenced by calculation functions are merged last, into dimensions that
            // must already exist in the include map.
            final Map<String, Set<String>> calcRefMember = rule.getCalcRefMember();
            if (MapUtils.isNotEmpty(calcRefMember)) {
                calcRefMember.forEach((k, v) -> cubeIncludeMemberMap.get(k).addAll(v));
            }
        }
    }

    /**
     * 获取成员属性依赖的维度已经依赖属性
     */
    private Map<String, Set<String>> getRefProp(List<RuleDto> convertRules) {
        // Merges the dimension-to-properties maps of all rules. For example, {Entity:{p1}} and
        // {Entity:{p2}, Project:{p3}} give {Entity:{p1,p2}, Project:{p3}}.
        Map<String, Set<String>> allDimRefProp = Maps.newHashMapWithExpectedSize(1);
        for (RuleDto rule : convertRules) {
            Map<String, Set<String>> dimRefProp = rule.getDimRefProp();
            if (MapUtils.isNotEmpty(dimRefProp)) {
                for (Map.Entry<String, Set<String>> entry : dimRefProp.entrySet()) {
                    allDimRefProp.computeIfAbsent(entry.getKey(), v -> new HashSet<>(1)).addAll(entry.getValue());
                }
            }
        }
        return allDimRefProp;
    }

    /**
     * 得到公式使用函数引用维度
     */
    private List<String> getFunRefDim(List<RuleDto> rules) {
        // Function-referenced dimensions are appended as they come, so repeats are possible. Keys
        // of calcRefMember are added only when not already listed.
        List<String> funRefDimList = Lists.newArrayListWithExpectedSize(1);
        for (RuleDto convertRule : rules) {
            for (RuleRightItemDto ruleRightItemDto : convertRule.getRuleRightItemDto()) {
                List<String> skipDimList = ruleRightItemDto.getFunctionRefDimList();
                if (CollectionUtils.isNotEmpty(skipDimList)) {
                    funRefDimList.addAll(skipDimList);
                }
            }
            final Map<String, Set<String>> calcRefMember = convertRule.getCalcRefMember();
            if (MapUtils.isNotEmpty(calcRefMember)) {
                final Set<String> refDimSet = calcRefMember.keySet();
                for (String refDim : refDimSet) {
                    if (!funRefDimList.contains(refDim)) {
                        funRefDimList.add(refDim);
                    }
                }
            }
        }
        return funRefDimList;
    }

    /**
     * 当left 或者right无表达式MemberScope时，在方案缓存中将最小成员集维度取出一个维度生成MemberScope
     */
    private MemberScope genDefaultMemberScope(final IModelCacheHelper modelCache, Map<String, Set<String>> memberInfo,
                                              Set<String> fixDimension, String calcDimNumber) {
        final ScopeBuilderImpl scopeBuilder = new ScopeBuilderImpl();
        // Sorted by the number of requested members, smallest first, so the first dimension that
        // is neither the calculation dimension nor fixed produces the narrowest default scope. For
        // example, with {Entity:{a,b,c}, Period:{p1}} and neither excluded, Period is chosen.
        List<Map.Entry<String, Set<String>>> collect = memberInfo.entrySet().stream().sorted(Comparator.comparingInt(c -> c.getValue().size())).collect(Collectors.toList());
        for (Map.Entry<String, Set<String>> entry : collect) {
            String dimNumber = entry.getKey();
            if (!calcDimNumber.equals(dimNumber) && !fixDimension.contains(dimNumber)) {
                final Dimension dimension = modelCache.getDimension(dimNumber);
                final String memberScope = genMemberScope(entry.getValue(), dimension);
                scopeBuilder.addExpression(dimension.getShortNumber(), memberScope);
                break;
            }
        }
        // If every dimension is excluded, the scope has no expressions; it is still named
        // "defaultMemberScope".
        scopeBuilder.setName("defaultMemberScope");
        return scopeBuilder.build();
    }

    /**
     * Matches only the three exact function names; null or empty function lists return false.
     */
    public boolean haveFinanceFun(RuleDto rule) {
        if (rule.getFunctions() == null || rule.getFunctions().isEmpty()) {
            return false;
        }
        for (RuleFunction function : rule.getFunctions()) {
            if ("RecognitionP".equals(function.getFunctionName())
                    || "RecognitionPC".equals(function.getFunctionName())
                    || "RecognitionSP".equals(function.getFunctionName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 将所有公式转mdx表达式
     */
    private List<RuleCalcContext> convertRule(AlgoCalcRequest request, String calcDimNumber,
                                              Set<String> fixDimension, Map<Long, Set<String>> otherCubeFixDimension,
                                              final IModelCacheHelper modelCache,
                                              Map<Long, Map<String, Member>> fillInDefaultMap, boolean needLink, Environment env) {
        // The rule's calculation-dimension members come from the request; the account branch below
        // reads this set.
        final Set<String> calcMemberSet = request.getMemberInfo().get(calcDimNumber);
        // Settings shared by all rules are written once. Per-rule fields such as the rule, main
        // dimension, left members and function map are overwritten on each pass of the loop.
        env.setBizModelId(request.getDatasetId());
        env.setCalcDimNumber(calcDimNumber);
        env.setModelCache(modelCache);
        env.setFixDimension(fixDimension);
        env.setAnalyzeViewMap(request.getViewMap());
        env.setOtherCubeFixDimension(otherCubeFixDimension);
        env.setFillInDefaultMap(fillInDefaultMap);
        env.setNeedLink(needLink);
        List<RuleCalcContext> ruleList = Lists.newArrayListWithExpectedSize(request.getRules().size());
        for (RuleDto ruleDto : request.getRules()) {
            env.setRuleDto(ruleDto);
            Long mainDimensionId = ruleDto.getMainDimensionId();
            String mainDimNumber = modelCache.getDimension(mainDimensionId).getNumber();
            env.setMainDimNumber(mainDimNumber);
            env.setLeftMembers(ruleDto.getLeftMembers());
            List<RuleRightItemDto> ruleRightItemDto = ruleDto.getRuleRightItemDto();
            // Collectors.toMap throws IllegalStateException on a duplicate key, so member keys
            // must be unique within a rule.
            Map<String, RuleRightItemDto> ruleRightItemDtoMap = ruleRightItemDto.stream().collect(Collectors.toMap(RuleRightItemDto::getMemberKey, v -> v));
            env.setRuleRightItemDtoMap(ruleRightItemDtoMap);
            final List<RuleFunction> functions = ruleDto.getFunctions();
            // Function keys must be unique as well. Nested child functions are then added to a
            // copy, because adding to the map being iterated would break the iteration.
            Map<String, RuleFunction> functionMap = functions.stream().collect(Collectors.toMap(RuleFunction::getFunctionKey, v -> v));
            Map<String, RuleFunction> newFunctionMap = Maps.newHashMap(functionMap);
            for (Map.Entry<String, RuleFunction> entry : functionMap.entrySet()) {
                RuleFunction value = entry.getValue();
                RuleFunctionUtils.putInChildFun(newFunctionMap, value);
            }
            env.setFunctionMap(newFunctionMap);
            // 左=函数
            Parse2RPN parse2RPN = new Parse2RPN(ruleDto.getFormulaString());
            parse2RPN.parse();
            BinaryExpr binaryExpr = (BinaryExpr) parse2RPN.getExpr();
            MdxMemberExpr left = (MdxMemberExpr) binaryExpr.getLeft();
            String leftMdx = left.toLeftMdx(env);
            // Cleared after the left side is rendered, so the flag stored on the context
            // afterwards reflects what rendering the right side set.
            env.setHasVirMember(false);
            String rightMdx = binaryExpr.getRight().toMdx(env);
            boolean rightHasNumber = binaryExpr.getRight().checkRightHasNumber();
            boolean rightHasCalcFuncValue = binaryExpr.getRight().checkRightHasCalcFuncValue();

            // When the calculation dimension is Account but the rule's main dimension is not, one
            // context is built per account member that is both requested and in the rule's left
            // members. The ${account} placeholder in both MDX strings becomes that member's
            // dimension-and-member MDX. If no member qualifies, the rule yields no context.
            if (SysDimensionEnum.Account.getNumber().equals(calcDimNumber) && !mainDimNumber.equals(calcDimNumber)) {
                // 计算维度是账户 且 主维度不是账户时，会单独拎出来 计算维度成员单独做calc expr
                final Set<String> ruleCalcMembers = ruleDto.getLeftMembers().get(calcDimNumber);
                // Both the request and the rule's left members must hold the Account dimension
                // here, since neither set is null-checked.
                final Set<String> tempSet = calcMemberSet.stream().filter(ruleCalcMembers::contains).collect(Collectors.toSet());
                int index = 0;
                final String conPre = "cvt";//convert
                for (String tempMember : tempSet) {
                    String mdxString = getMdxString(modelCache, calcDimNumber, null, tempMember);
                    final RuleDto obj = new RuleDto();
                    try {
                        // The copy only serves to read the number for the suffix; a failed copy is
                        // logged and conversion continues. The context keeps the original rule
                        // dto.
                        BeanUtils.copyProperties(obj, ruleDto);
                    } catch (Exception e) {
                        log.error("对象复制异常", e);
                    }
                    // Numbers become, for example, R01cvt0 and R01cvt1 for two accounts, in the
                    // set's iteration order. The distinct names later serve as distinct member
                    // scope names.
                    String number = obj.getNumber() + conPre + index++;
                    String mdxLeft = StringUtils.replace(leftMdx, "${account}", mdxString);
                    String mdxRight = StringUtils.replace(rightMdx, "${account}", mdxString);
                    RuleCalcContext ruleCalcContext = new RuleCalcContext(ruleDto, number, mdxLeft, mdxRight, rightHasNumber, rightHasCalcFuncValue);
                    ruleCalcContext.setHasVirMember(env.isHasVirMember());
                    ruleList.add(ruleCalcContext);
                }
            } else {
                RuleCalcContext ruleCalcContext = new RuleCalcContext(ruleDto, ruleDto.getNumber(),
                        leftMdx, rightMdx, rightHasNumber, rightHasCalcFuncValue);
                ruleCalcContext.setHasVirMember(env.isHasVirMember());
                ruleList.add(ruleCalcContext);
            }
        }
        return ruleList;
    }

    /**
     * 获取 ‘维度编码.成员编码’ mdx字符串
     */
    private String getMdxString(final IModelCacheHelper modelCache, String calcDimNumber, Long viewId, String calcMember) {
        // Builds the "dimension.member" text from the dimension's processed short number and the
        // member's long number converted to MDX. The member is looked up with a null view id.
        final Dimension dimension = modelCache.getDimension(calcDimNumber);
        String dimHeadStr = OlapUtils.handlerDimShortNum(dimension.getShortNumber());
        Member member = modelCache.getMember(calcDimNumber, viewId, calcMember);
        String mdxLongNumber = MemberServiceHelper.getMdx(member.getLongNumber());
        return dimHeadStr + '.' + mdxLongNumber;
    }

    /**
     * 保存
     */
    public List<BGCell> saveList(SaveRequest request) {
        // Uses a default write option.
        return saveList(request,new OlapWriteOption());
    }

    /**
     * 保存
     */
    public List<BGCell> saveList(SaveRequest request, OlapWriteOption writeOption) {
        try {
            List<BGCell> datas = request.getDatas();
            // A null or empty list is returned as given, without touching the model cache.
            if (CollectionUtils.isEmpty(datas)) {
                log.warn("保存的数据为空");
                return datas;
            }
            final IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
            Long datasetId = request.getDatasetId();
            Long busModelByDataSet = modelCache.getBusModelByDataSet(datasetId);
            // Only the first cell's dimensions are checked against the dataset, through the
            // Collection overload, which throws on the first missing dimension. The other cells
            // are assumed to have the same dimensions.
            BGCell luckyCell = datas.get(0);
            List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
            checkDimension(luckyCell.getMemberMap().keySet(), dimensionList);
            // Re-reads request.getDatas(), so the check above and this filter see the same list.
            // Cells with an aggregating metric that are not leaves on every dimension are dropped
            // here.
            datas = excludeAggUnLeaf(request, modelCache);
            if (CollectionUtils.isEmpty(datas)) {
                log.warn("保存的数据为空");
                return datas;
            }
            List<String> writeDims = dimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
            List<BGCell> saveList = Lists.newArrayListWithExpectedSize(datas.size());
            // Each batch of 20000 cells opens its own writer, and try-with-resources closes it.
            // For example, 45000 cells write two full batches inside the loop and the remaining
            // 5000 after it.
            int batchSize = 20000; 
            List<BGCell> batchList = Lists.newArrayListWithExpectedSize(batchSize);
            for (int i = 0; i < datas.size(); i++) {
                batchList.add(datas.get(i));
                if ((i + 1) % batchSize == 0) {
                    try (BgmdOlapWriter writer = BgmdShrekDao.getInstance().save(modelCache, AlgoCalcUtils.getCubeNumber(datasetId),
                            writeDims, request.getFixMemberList(),writeOption)) {
                        for (BGCell cell : batchList) {
                            // The returned list holds only cells whose addValue returned true, so
                            // it may be shorter than the input.
                            boolean saveSuccess = writer.addValue(cell,busModelByDataSet);
                            if (saveSuccess) 
                                saveList.add(cell);
                        }
                    }
                    batchList.clear();
                }
            }
            if (!batchList.isEmpty()) {
                try (BgmdOlapWriter writer = BgmdShrekDao.getInstance().save(modelCache, AlgoCalcUtils.getCubeNumber(datasetId),
                        writeDims, request.getFixMemberList(),writeOption)) {
                    for (BGCell cell : batchList) {
                        boolean saveSuccess = writer.addValue(cell,busModelByDataSet);
                        if (saveSuccess) 
                            saveList.add(cell);
                    }
                }
                batchList.clear();
            }
            return saveList;
        }catch (Exception ex){
            log.error(ex);
            throw new KDBizException(ex.getMessage());
        } finally {
            // Runs on every exit, including the early returns for empty data.
            OlapContext.clearSaveDataContext();
        }
    }

    /**
     * saveWriter.
     */
    public BgmdOlapWriter saveWriter(SaveRequest request) {
        // Unlike saveList, no dimension check, leaf filtering or write option is applied, and the
        // caller must close the returned writer.
        final IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        List<Dimension> dimensionList = modelCache.getDimensionList(request.getDatasetId());
        List<String> writeDims = dimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        return BgmdShrekDao.getInstance().save(modelCache, AlgoCalcUtils.getCubeNumber(request.getDatasetId()),
                writeDims, request.getFixMemberList());
    }

    /**
     * 查询或保存时，检查参数包括的维度与方案中的是否一致
     * @param dimMemberMap 参数
     * @param dimensions 方案
     */
    public void checkDimension(final Map<String, Set<String>> dimMemberMap, List<Dimension> dimensions) {
        // Names are gathered for every failing dimension before throwing, so one message lists all
        // of them, joined with "、". A dimension fails when it is absent or holds no non-empty
        // member.
        List<String> errorDimNames = new ArrayList<>(16);
        for (Dimension dim : dimensions) {
            String dimNumber = dim.getNumber();
            Set<String> members = dimMemberMap.get(dimNumber);
            if (members == null) {
                errorDimNames.add(dim.getName());
                continue;
            }
            try {
                // Empty strings are removed from the caller's set in place. For an immutable set
                // the removal is skipped, so any empty strings remain and count as members.
                members.removeIf(StringUtils::isEmpty);
            } catch (UnsupportedOperationException ignore) {
                //不可变集合不能remove
            }
            if (CollectionUtils.isEmpty(members)) {
                errorDimNames.add(dim.getName());
            }
        }

        if (CollectionUtils.isNotEmpty(errorDimNames)) {
            throw new KDBizException(ResManager.loadResFormat("用户无“%1”维度成员的权限或者被维度成员关系限制，请联系管理员。",
                    "AbstractOlapServiceCaller_14", "epm-eb-olap",String.join("、",errorDimNames)));
        }
    }
    /**
     * 查询或保存时，检查参数包括的维度与方案中的是否一致,无错误返回false
     * @param dimensions 方案
     * @param dimMemberMap 参数
     * @return
     */
    public boolean checkDimensionNoError( List<Dimension> dimensions,final Map<String, Set<String>> dimMemberMap) {
        // Returns true as soon as one dataset dimension is absent or holds no non-empty member,
        // and false when all pass. It trims empty strings in place like checkDimension but
        // collects no names.
        for (Dimension dim : dimensions) {
            String dimNumber = dim.getNumber();
            Set<String> members = dimMemberMap.get(dimNumber);
            if (members == null) {
                return true;
            }
            try {
                members.removeIf(StringUtils::isEmpty);
            } catch (UnsupportedOperationException ignore) {
                //不可变集合不能remove
            }
            if (CollectionUtils.isEmpty(members)) {
                return true;
            }
        }
        return false;
    }
    /**
     * 检查，确保是否包括所有维度
     * @param dimList 参数
     * @param dimensions  方案
     */
    private void checkDimension(Collection<String> dimList, List<Dimension> dimensions) {
        // Throws on the first dataset dimension missing from dimList; extra entries in dimList are
        // allowed.
        for (Dimension dim : dimensions) {
            String dimNumber = dim.getNumber();
            boolean contains = dimList.contains(dimNumber);
            if (!contains) {
                throw new KDBizException(ResManager
                        .loadResFormat("数据查询错误，参数缺少“%1”维度。", "AbstractOlapServiceCaller_10", "epm-eb-olap",dim.getName(),dim.getNumber()));
            }
        }
    }

    /**
     * 获取当前公式的计算范围
     */
    private MemberScope getMemberScope(final IModelCacheHelper modelCache, Set<String> fixDimension,
                                       Map<String, Set<String>> tempQueryInfo, String calcDimNumber,
                                       RuleCalcContext ruleCalcContext, Options options) {
        final ScopeBuilderImpl scopeBuilder = new ScopeBuilderImpl();
        final Map<String, Set<String>> leftMembers = ruleCalcContext.getRuleDto().getLeftMembers();
        final Map<String, Set<String>> unionRightMembers = ruleCalcContext.getRuleDto().getUnionPageRightMembers();

        // 存在偏移量,需要考虑年份范围
        boolean hasOffset = MapUtils.isNotEmpty(ruleCalcContext.getRuleDto().getOffsetMap()) ||
                ruleCalcContext.getRuleDto().getFormulaString().contains("PeriodShift");

        // hasOffset is true when the rule has offsets or its formula text contains "PeriodShift".
        // Only non-calculation, non-fixed dimensions of the request are considered; the others
        // never enter the scope.
        for (Map.Entry<String, Set<String>> entry : tempQueryInfo.entrySet()) {
            String dimNumber = entry.getKey();
            if (!calcDimNumber.equals(dimNumber) && !fixDimension.contains(dimNumber)) {
                final Set<String> leftMember = leftMembers.get(dimNumber);
                final Set<String> rightMember = unionRightMembers.get(dimNumber);
                final Set<String> queryMember = entry.getValue();
                Set<String> filteredMember;
                // When the right side needs values across members (a literal number, a
                // calculation-function value, right-side members on this dimension, or a shifted
                // budget period), the scope is the requested members, narrowed to the left members
                // when the rule has any.
                if (ruleCalcContext.isRightHasNumber() || ruleCalcContext.isRightHasCalcFuncValue()
                        || CollectionUtils.isNotEmpty(rightMember)
                        || (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber) && hasOffset)) {
                    if (CollectionUtils.isEmpty(leftMember)) {
                        filteredMember = queryMember;
                    } else {
                        filteredMember =  leftMember.stream().filter(queryMember::contains).collect(Collectors.toSet());
                    }
                } else  {
                    // Otherwise the dimension is left unrestricted when only calculation is
                    // requested or the rule has no left members here; if not, it is restricted to
                    // left ∩ requested.
                    if (options.getOnlyCalc() || CollectionUtils.isEmpty(leftMember)) {
                        continue;
                    } else {
                        //右侧没有纯数字且 左侧有范围，右侧没有其他公式，左侧范围取交集
                        filteredMember =  leftMember.stream().filter(queryMember::contains).collect(Collectors.toSet());
                    }
                }
                // An empty overlap ends the whole scope. For example, left Entity {E1} with
                // requested {E3} returns null, while left {E1,E2} with requested {E2,E3} gives
                // {E2}.
                if (CollectionUtils.isEmpty(filteredMember)) {
                    return null;
                }
                Dimension dimension = modelCache.getDimension(dimNumber);
                final String memberScope = genMemberScope(filteredMember, dimension);
                scopeBuilder.addExpression(dimension.getShortNumber(), memberScope);
            }
        }
        // Named after the context number, which carries the cvt suffix for split account rules, so
        // each scope registered with the engine has its own name.
        scopeBuilder.setName(ruleCalcContext.getNumber());
        return scopeBuilder.build();
    }

    private String genMemberScope(Set<String> filteredMember, Dimension dimension) {
        // For short number EN and members E1, E2 this gives {`EN`->`E1`,`EN`->`E2`}, in set
        // iteration order. The trailing comma is overwritten by '}'; with an empty set the lone
        // '{' is overwritten instead, giving "}".
        final StringBuilder mdxStr = new StringBuilder();
        mdxStr.append('{');
        for (String number : filteredMember) {
            mdxStr.append("`").append(dimension.getShortNumber()).append("`").append("->").append("`").append(number).append("`").append(',');
        }
        mdxStr.setCharAt(mdxStr.length() - 1, '}');
        return mdxStr.toString();
    }

    /**
     * datas中排除带有聚合方式的非叶节点
     */
    public List<BGCell> excludeAggUnLeaf(SaveRequest request, final IModelCacheHelper modelCache) {
        Long datasetId = request.getDatasetId();
        List<BGCell> datas = request.getDatas();
        List<BGCell> cells = Lists.newArrayListWithExpectedSize(datas.size());
        Long busModelByDataSet = modelCache.getBusModelByDataSet(datasetId);
        for (BGCell cell : datas) {
            // Each cell must carry a Metric member that the cache can resolve with a null view,
            // since hasAgg is called on the result directly.
            String metMemberNumber = cell.getMemberMap().get(SysDimensionEnum.Metric.getNumber());
            Member metMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metMemberNumber);
            // Cells with a non-aggregating metric are always kept; cells with an aggregating
            // metric are kept only when every member is a leaf.
            if (metMember.hasAgg()) {
                boolean isLeaf = isLeaf(modelCache, busModelByDataSet, cell);
                if (isLeaf) {
                    cells.add(cell);
                }
            } else {
                cells.add(cell);
            }
        }
        return cells;
    }


    /**
     * 过滤掉非叶节点
     */
    public List<BGCell> filterUnLeaf(SaveRequest request, final IModelCacheHelper modelCache, Map<String, Long> viewMap) {
        Long datasetId = request.getDatasetId();
        if (viewMap == null || viewMap.isEmpty()) {
            viewMap = modelCache.getViewsByDataSet(datasetId);
        }
        List<BGCell> datas = request.getDatas();
        List<BGCell> cells = Lists.newArrayListWithExpectedSize(datas.size());
        Long busModelByDataSet = modelCache.getBusModelByDataSet(datasetId);
        // Keeps the cells that have at least one non-leaf member and drops the cells that are
        // leaves on every dimension.
        for (BGCell cell : datas) {
            boolean isLeaf = isLeaf(modelCache, busModelByDataSet, cell);
            if (!isLeaf) {
                cells.add(cell);
            }
        }
        return cells;
    }

    private boolean isLeaf(final IModelCacheHelper modelCache, Long busModelByDataSet, BGCell cell) {
        boolean isLeaf = true;
        // Members are resolved through any view of the business model. An unknown member throws,
        // and the scan stops at the first non-leaf.
        for (Map.Entry<String, String> entry : cell.getMemberMap().entrySet()) {
            String dimNumber = entry.getKey();
            Member member = modelCache.getMemberByAnyView(busModelByDataSet, dimNumber, entry.getValue());
            if (member == null) {
                throw new KDBizException(ResManager.loadResFormat("成员不存在[%1]:", "CalcBizTemplate_5", "epm-eb-olap", entry.getValue()));
            }
            if (!member.isLeaf()) {
                isLeaf = false;
                break;
            }
        }
        return isLeaf;
    }


    private List<String> getSelectDims(QueryRequest request,IModelCacheHelper modelCache) {
        // Arrays.asList yields a fixed-size list in the cache's dimension order; an explicit list
        // from the request is returned as is.
        if (CollectionUtils.isEmpty(request.getSelectDims())){
            return Arrays.asList(modelCache.getDimensionNums(request.getDatasetId()));
        } else {
            return request.getSelectDims();
        }
    }

    /**
     * 升级老的条件或成员的视图
     *  业务规则控制范围下，公式左右、业务规则公式条件、业务规则公式有一个不为空时，
     *  所有公式左右是否有视图片段，展开时存在视图取交集
     */
    public void checkRuleViewNeedUpgrade(AlgoCalcRequest request) {
        // A null request or one without rules returns without any check.
        if (request == null){
            return;
        }
        Long modelId = request.getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, Set<String>> allRuleViewMap = new HashMap<>(16);
        List<RuleDto> rules = request.getRules();
        if (CollectionUtils.isEmpty(rules)){
            return;
        }
        boolean needUpdateRule = false;
        for (RuleDto rule : rules) {
            // 判断规则主维度成员是否有占用执行维度
            if (rule.isLeftMainMemContainCtControl()){
                throw new KDBizException(ResManager.loadResFormat("规则[%1]的主维度成员是变动类型的占用、执行成员，请修改对应规则。",
                        "CalcBizTemplate_3", "epm-eb-olap", rule.getNumber()));
            }

            // Once an upgrade is needed, the loop ends at the start of the next rule, after that
            // rule's control check. Later rules are neither examined nor add their views to
            // allRuleViewMap.
            if (needUpdateRule) {
                break;
            }
            Long mainDimensionId = rule.getMainDimensionId();
            Dimension mainDimension = modelCacheHelper.getDimension(mainDimensionId);
            Long mainDimensionViewId = rule.getMainDimensionViewId();
            String ruleView = rule.getRuleView();
            // A rule that has a view map but no ruleView text is treated as old data.
            if (!rule.getViewMap().isEmpty() && ruleView == null){
                // 老数据处理
                needUpdateRule = true;
            }
            // 默认使用none维度,或者没有使用视图片段都视为老数据做升级处理
            if (!View.NoViewDimNums.contains(mainDimension.getNumber()) && IDUtils.isEmptyLong(mainDimensionViewId)){
                // A main dimension that supports views but has no view id also marks the rule as
                // old.
                needUpdateRule = true;
            }

            // 判断公式使用条件
            String useScope = rule.getUseScope();
            // Conditions are parsed from JSON. For a condition on a view-capable dimension, only
            // the first member's view id is checked.
            if (StringUtils.isNotBlank(useScope)){
                List<FormulaCondition> useScopeList = JSON.parseArray(useScope, FormulaCondition.class);
                for (FormulaCondition formulaCondition : useScopeList) {
                    String dimensionNumber = formulaCondition.getDimensionNumber();
                    if (View.NoViewDimNums.contains(dimensionNumber)){
                        continue;
                    }
                    List<MemberCondition> memberList = formulaCondition.getMemberList();
                    if (CollectionUtils.isEmpty(memberList)){
                        continue;
                    }
                    Long viewIdLong = memberList.get(0).getViewIdLong();
                    if (IDUtils.isEmptyLong(viewIdLong)){
                        needUpdateRule = true;
                    }
                }
                // View-capable dimensions of the rule's dataset, minus the main dimension, minus
                // those named in conditions. Any left over means a condition lacks a dimension and
                // forces an upgrade. For example, {Entity, Project} with main Entity and
                // conditions on Entity leaves {Project}.
                Set<String> hasViewDimSet = modelCacheHelper.getDimensionList(rule.getDataSetId()).stream().map(BaseCache::getNumber).filter(number -> !View.NoViewDimNums.contains(number)).collect(Collectors.toSet());
                Set<String> useScopeDimSet = useScopeList.stream().map(FormulaCondition::getDimensionNumber).collect(Collectors.toSet());
                hasViewDimSet.remove(mainDimension.getNumber());
                hasViewDimSet.removeAll(useScopeDimSet);
                if (CollectionUtils.isNotEmpty(hasViewDimSet)){
                    // 有视图的维度没有在公式条件中找到
                    needUpdateRule = true;
                }
            }

            // 判断公式右侧成员是否缺少视图
            List<RuleRightItemDto> ruleRightItemDto = rule.getRuleRightItemDto();
            // A right-side formula member on a view-capable dimension without a view id forces an
            // upgrade. The break leaves only the inner loop.
            if (CollectionUtils.isNotEmpty(ruleRightItemDto)){
                for (RuleRightItemDto rightItemDto : ruleRightItemDto) {
                    List<FormulaMemberDto> formulaMemberList = rightItemDto.getFormulaMemberList();
                    if (CollectionUtils.isEmpty(formulaMemberList)){
                        continue;
                    }
                    for (FormulaMemberDto formulaMemberDto : formulaMemberList) {
                        if (!View.NoViewDimNums.contains(formulaMemberDto.getDimNumber()) &&
                                IDUtils.isEmptyLong(formulaMemberDto.getViewId())) {
                            needUpdateRule = true;
                            break;
                        }
                    }
                }
            }
            // 判断函数是否使用了视角
            List<RuleFunction> functions = rule.getFunctions();
            // Each function is checked recursively; the flag is passed in and returned, so an
            // earlier true is never reset.
            if (CollectionUtils.isNotEmpty(functions)){
                for (RuleFunction function : functions) {
                    needUpdateRule  = checkRuleFunctionViewNeedUpgrade(function, needUpdateRule);
                }
            }

            // 收集规则使用的视图
            if (StringUtils.isNotBlank(ruleView)){
                // ruleView is parsed as a map from dimension number to view number and merged
                // across the rules visited.
                Map<String, String> ruleViewMap = JsonUtils.readValue(ruleView, Map.class);
                for (Map.Entry<String, String> entry : ruleViewMap.entrySet()) {
                    String dimNum = entry.getKey();
                    String viewNum = entry.getValue();
                    Set<String> viewNumSet = allRuleViewMap.computeIfAbsent(dimNum, k -> Sets.newHashSetWithExpectedSize(16));
                    viewNumSet.add(viewNum);
                }
            }
        }

        if (needUpdateRule){
            // The remote service upgrades the model's old rules. The rules are then reloaded from
            // the local cache of the first rule's control range; rules missing there are dropped,
            // and the request order is kept.
            DispatchServiceHelper.invokeBizService("epm", "eb", "UpdateOldRuleService",
                    "autoUpdateOldRule", new Object[]{modelId,true});
            Long bizCtrlRangeId = rules.get(0).getBizCtrlRangeId();
            // On duplicate ids in the cache, the first entry wins.
            Map<Long, RuleDto> allRuleMap = RuleCacheService.getInstance()
                    .listRuleFromLocalCache(bizCtrlRangeId).getRuleDtoList()
                    .stream().collect(Collectors.toMap(RuleDto::getId, v -> v, (v1,v2) -> v1));
            List<RuleDto> newRules = new ArrayList<>(16);
            for (RuleDto rule : rules) {
                if (allRuleMap.containsKey(rule.getId())){
                    newRules.add(allRuleMap.get(rule.getId()));
                }
            }
            request.setRules(newRules);
        }

        // 取当前规则使用的视图数量大于1时
        for (Map.Entry<String, Set<String>> entry : allRuleViewMap.entrySet()) {
            // Uses the views collected before any reload. A dimension seen with more than one view
            // number fails the whole request, and the message lists every original rule number.
            String dimNum = entry.getKey();
            Set<String> _viewNumSet = entry.getValue();
            if (CollectionUtils.isNotEmpty(_viewNumSet)){
                if (_viewNumSet.size() > 1){
                    Dimension dimension = modelCacheHelper.getDimension(dimNum);
                    Set<String> ruleNumSet = rules.stream().map(RuleDto::getNumber).collect(Collectors.toSet());
                    throw new KDBizException(ResManager.loadResFormat("规则%1的%2维度存在不同视图，请检查。",
                            "CalcBizTemplate_2", "epm-eb-olap", StringUtils.join(ruleNumSet,","), dimension.getNumber()));
                }
            }
        }

    }

    /**
     * 判断函数是否需要进行视图升级
     *
     * @param function
     * @param needUpdateRule
     * @return
     */
    private boolean checkRuleFunctionViewNeedUpgrade(RuleFunction function, boolean needUpdateRule) {
        String functionName = function.getFunctionName();
        // CurrMBR functions never change the flag.
        if (RuleFunctionEnum.CurrMBR.getName().equals(functionName)) {
            return needUpdateRule;
        }
        Map<String, Object> allValues = function.getAllValues();
        // When the member argument is itself a function, its JSON is parsed and checked
        // recursively, taking DIMEMBER before DIMEMBERRANGE.
        if (allValues.containsKey("childIsFun")) {
            if (allValues.containsKey(FunctionItemEnum.DIMEMBER.getKey())) {
                String dimMemberStr = (String) allValues.get(FunctionItemEnum.DIMEMBER.getKey());
                RuleFunction childFunction = RuleFunctionFactory.fromJsonString(dimMemberStr);
                needUpdateRule = checkRuleFunctionViewNeedUpgrade(childFunction, needUpdateRule);
            } else if (allValues.containsKey(FunctionItemEnum.DIMEMBERRANGE.getKey())) {
                String dimMemberRangeStr = (String) allValues.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
                RuleFunction childFunction = RuleFunctionFactory.fromJsonString(dimMemberRangeStr);
                needUpdateRule = checkRuleFunctionViewNeedUpgrade(childFunction, needUpdateRule);
            }
        } else {
            // Blank dimension numbers and dimensions without views leave the flag as passed in.
            String dimNumber = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
            if (StringUtils.isBlank(dimNumber)) {
                return needUpdateRule;
            }
            if (View.NoViewDimNums.contains(dimNumber)) {
                return needUpdateRule;
            }
            // With a member or member range present, an empty or missing "allvals_view_id" sets
            // the flag to true; nothing here sets it back to false.
            if (allValues.containsKey(FunctionItemEnum.DIMEMBER.getKey()) || allValues.containsKey(FunctionItemEnum.DIMEMBERRANGE.getKey())) {
                String viewIdStr = (String) allValues.get("allvals_view_id");
                Long viewId = IDUtils.toLong(viewIdStr);
                if (IDUtils.isEmptyLong(viewId)) {
                    needUpdateRule = true;
                }
            }
        }
        return needUpdateRule;
    }

    /**
     * 取规则的成员范围交集,过滤不在规则成员范围的成员，并写回查询入参
     *
     * @return true 表示过滤后的成员有变化
     */
    public boolean filterRulesRangeMember(AlgoCalcRequest request, IModelCacheHelper modelCache){
        // Returns false and leaves the request unchanged when there are no rules or no member
        // info.
        List<RuleDto> rules = request.getRules();
        Map<String, Set<String>> memberInfo = request.getMemberInfo();
        boolean change = false;
        Map<String, Set<String>> resultMemberInfo = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(rules) && memberInfo != null){
            Map<String,Set<String>> ruleLeftMembers = new HashMap<>(16);
            Set<String> execDims = memberInfo.keySet();
            // Only view-capable dimensions and the budget period get a range. The range is the
            // union over all rules, so a member allowed by any rule is kept.
            for (String execDim : execDims) {
                if(View.NoViewDimNums.contains(execDim) && !SysDimensionEnum.BudgetPeriod.getNumber().equals(execDim)){
                    continue;
                }
                for (RuleDto rule : rules) {
                    final Map<String, Set<String>> leftMembers = rule.getLeftMembers();
                    Set<String> rangeMemberSet = leftMembers.get(execDim);
                    // A rule without left members on this dimension contributes every member of
                    // its view for that dimension (view id 0 when unset) or, if that view is not
                    // found, every member of the dimension.
                    if (CollectionUtils.isEmpty(rangeMemberSet)){
                        Dimension dimension = modelCache.getDimension(execDim);
                        View view = dimension.getView(rule.getViewMap().getOrDefault(execDim, 0L));
                        if (view != null){
                            rangeMemberSet =  view.getAllMembers().stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                        } else {
                            rangeMemberSet =  dimension.getAllMembers().stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                        }
                    }

                    Set<String> memberSet = ruleLeftMembers.computeIfAbsent(execDim,f->Sets.newHashSetWithExpectedSize(16));
                    memberSet.addAll(rangeMemberSet);
                }
            }

            for (Map.Entry<String, Set<String>> entry : memberInfo.entrySet()) {
                String dim = entry.getKey();
                Set<String> members = entry.getValue();
                if(View.NoViewDimNums.contains(dim) && !SysDimensionEnum.BudgetPeriod.getNumber().equals(dim)){
                    // 不需要取规则范围交集的维度直接放入结果集
                    resultMemberInfo.put(dim,members);
                    continue;
                }

                Set<String> ruleRanges = ruleLeftMembers.get(dim);
                // For example, requested {P1,P2,P3} with range {P2,P3,P9} becomes {P2,P3} and sets
                // change to true. An empty overlap keeps the requested members and does not flag a
                // change.
                if (CollectionUtils.isNotEmpty(members) && CollectionUtils.isNotEmpty(ruleRanges)){
                    Sets.SetView<String> intersection = Sets.intersection(members, ruleRanges);
                    if (CollectionUtils.isNotEmpty(intersection)){
                        if (intersection.size() != members.size()){
                            change = true;
                        }
                        resultMemberInfo.put(dim,new HashSet<>(intersection));
                    }else {
                        resultMemberInfo.put(dim,members);
                    }
                } else {
                    resultMemberInfo.put(dim,members);
                }
            }
            // The request's member info is replaced by a new map containing every original
            // dimension, filtered or not.
            request.setMemberInfo(resultMemberInfo);
        }
        return change;
    }
}
