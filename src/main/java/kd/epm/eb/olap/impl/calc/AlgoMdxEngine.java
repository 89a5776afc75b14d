/*
 * Builds in-memory OLAP connections for rule calculation. createXml describes every cube dimension
 * and one cube whose fact table is the "cubeInput" table parameter. The parameter map then gets
 * one DimensionInput per dimension, holding member rows, and a list of cube inputs that read cell
 * values through BgmdShrekDao readers. Driver.openConnection takes the XML and the parameter map,
 * and the result is wrapped in an AlgoConnection. Metrics are split by value type into separate
 * cube inputs, and openConnection also splits them by aggregation flag. Parameter names and column
 * names must agree between the XML and the map, so both sides must change together.
 */
package kd.epm.eb.olap.impl.calc;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.algo.olap.Connection;
import kd.epm.eb.algo.olap.Driver;
import kd.epm.eb.algo.olap.MdxResult;
import kd.epm.eb.algo.olap.OlapConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.olapdao.FixMember;
import kd.epm.eb.common.olapdao.valueConverter.FillDefaultValueConverter;
import kd.epm.eb.common.olapdao.valueConverter.TypeDateValueConverter;
import kd.epm.eb.olap.impl.bizrule.entity.RuleCalcContext;
import kd.epm.eb.olap.impl.utils.OlapUtils;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Singleton reached through getInstance. The class has no instance fields, so one instance serves
 * every caller; the only shared state is the static type map.
 */
public class AlgoMdxEngine {
    private static final Log log = LogFactory.getLog(AlgoMdxEngine.class);
    /**
     * Maps each cube value column type to the metric data types stored in it. DATE metrics go with
     * the decimal types. It is used to pick one column type for a fixed metric and to split a
     * metric set into one cube input per type. HashMap iteration order decides the order of those
     * inputs. A metric whose type is in neither set matches no entry.
     */
    private static Map<DataType, Set<MetricDataTypeEnum>> dataTypeSetMap = new HashMap<>();

    static {
        dataTypeSetMap.put(DataType.BigDecimalType, Sets.newHashSet(MetricDataTypeEnum.CURRENCY,
                MetricDataTypeEnum.NONMONETARY, MetricDataTypeEnum.RATE, MetricDataTypeEnum.DATE));
        dataTypeSetMap.put(DataType.StringType, Sets.newHashSet(MetricDataTypeEnum.TEXT,
                MetricDataTypeEnum.ENUM));
    }

    /**
     * Holder class: the JVM initializes it once, on the first getInstance call, so every thread
     * gets the same lazily created instance.
     */
    private static class InnerClass {
        private static AlgoMdxEngine instance = new AlgoMdxEngine();
    }

    public static AlgoMdxEngine getInstance() {
        return InnerClass.instance;
    }

    private AlgoMdxEngine() {
    }

    /**
     * Passes the query and the member relation array straight to the connection and returns its
     * result unchanged.
     */
    public MdxResult executeMdxQuery(Connection conn, String mdxSql, List<String[]>[] dimMemberRelation) {
        return conn.executeMdxQuery(mdxSql, dimMemberRelation);
    }

    /**
     * 单独处理 rightSet 中传入的特殊维度成员
     *
     * @param cubeMemberMap  全量的维度成员
     * @param selectDim      需要 select 的维度
     */
    public AlgoConnection singleOpenConnection(IModelCacheHelper modelCache, Dataset dataset,
            Map<String, Long> viewMap,
            Map<String, Set<String>> cubeMemberMap,
            List<QueryRequest> rightRefMemberList,
            List<FixMember> fixMembers, Map<String, Set<String>> refPropMap,
            List<String> selectDim, List<String> needAllQueryDimension,
            Options options, Map<String, Map<String, String>> functionVirtualMap,
            List<Closeable> closeableList, List<RuleCalcContext> convertRules, Map<String, Long> ruleViewMap) {
        // Keyed by dimension number; each inner map pairs a source member number with its virtual
        // member number, as appendDimMemberToParamMap reads it.
        if (functionVirtualMap == null) {
            functionVirtualMap = new HashMap<>(16);
        }
        // An empty needPreDims set is passed, so the only fixed step in the cube's DimensionUsage
        // order is placing BudgetPeriod before the remaining dimensions.
        String xml = createXml(modelCache, dataset, cubeMemberMap, new HashSet<>(), refPropMap);

        // Driver.openConnection reads the schema from a stream, so the XML string is encoded as
        // UTF-8 bytes.
        ByteArrayInputStream inputStream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
        // appendDimMemberToParamMap fills this map with every number, show number, name and
        // datatype string written into a dimension table, and the map is returned inside the
        // AlgoConnection.
        Map<String, Set<String>> connectionMemberMap = new HashMap<>(16);
        Map<String, Long> baseViewMap = modelCache.getViewsByDataSet(dataset.getId());
        Map<String, Object> paramMap = new HashMap<>(8);
        List<Input> cubeInputArr = new LinkedList<>();
        Map<String, Map<String, String>> finalFunctionVirtualMap = functionVirtualMap;
        // Left members of the first rule only, handed to every cube input built below.
        // Precondition: convertRules is non-null and non-empty, or get(0) throws.
        Map<String, Set<String>> leftMembers = convertRules.get(0).getRuleDto().getLeftMembers();
        // Each right-side request adds its own cube inputs to the shared list, so the single
        // cubeInput table combines the reads of all requests.
        rightRefMemberList.forEach(queryRequest -> {
            Map<String, Set<String>> memberInfo = queryRequest.getMemberInfo();
            Map<String, Set<String>> memberInfoNew;
            Long datasetId = dataset.getId();
            // For a request on the connection's own dataset, each member set is copied, so adding
            // virtual members leaves the request untouched. A null set is kept as null, and
            // computeIfAbsent below replaces it because HashMap treats a null value as absent. For
            // another dataset, the request's own map is used, so the later writes below land in
            // it.
            if (datasetId.equals(queryRequest.getDatasetId())) {
                memberInfoNew = new HashMap<>(memberInfo.size());
                for (Map.Entry<String, Set<String>> entry : memberInfo.entrySet()) {
                    Set<String> memberSet = entry.getValue() == null ? null : new HashSet<>(entry.getValue());
                    memberInfoNew.put(entry.getKey(), memberSet);
                }
                for (Map.Entry<String, Map<String, String>> entry : finalFunctionVirtualMap.entrySet()) {
                    String dimNumber = entry.getKey();
                    Map<String, String> memberRelation = entry.getValue();
                    // Adds every virtual member number of the dimension. Example: {Account: {A1 ->
                    // A1v}} adds A1v to the Account set.
                    Set<String> memberSet = memberInfoNew.computeIfAbsent(dimNumber, k -> new HashSet<>(16));
                    memberSet.addAll(memberRelation.values());
                }
            } else {
                memberInfoNew = memberInfo;
            }

            // 含虚拟成员的规则：将规则左侧成员（为空时取 cubeMemberMap 中的成员）加入成员集合
            for (RuleCalcContext convertRule : convertRules) {

                // Compares the rule's dataset with the connection's dataset, not with the
                // request's, so a matching rule widens every request. For each cube dimension it
                // adds the rule's left members, or all cube members when the rule names none.
                // Example: cube Entity {E1, E2} and left Entity {E1} adds E1; with no left Entity
                // set, both are added.
                if (datasetId.equals(convertRule.getRuleDto().getDataSetId()) && convertRule.isHasVirMember()) {
                    Map<String, Set<String>> _leftMembers = convertRule.getRuleDto().getLeftMembers();
                    cubeMemberMap.forEach((k, v) -> {
                        Set<String> leftMemberSet = _leftMembers.get(k);
                        Set<String> tempMemberSet = memberInfoNew.computeIfAbsent(k, e -> new HashSet<>(16));
                        if (CollectionUtils.isEmpty(leftMemberSet)) {
                            tempMemberSet.addAll(v);
                        }else{
                            tempMemberSet.addAll(leftMemberSet);
                        }
                    });
                }
            }

            // 成员为空的维度：在 cubeMemberMap 中时取其中一个成员，否则取指定维度成员
            Set<String> emptyDimNumSet = new HashSet<>(16);
            // Empty dimensions are collected first and filled in a second loop, so the map is not
            // written while it is being iterated.
            memberInfoNew.forEach((dimNum, memberNumSet) -> {
                if (CollectionUtils.isEmpty(memberNumSet)) {
                    emptyDimNumSet.add(dimNum);
                }
            });
            for (String emptyDimNum : emptyDimNumSet) {
                if (cubeMemberMap.containsKey(emptyDimNum)) {
                    // Narrows the dimension to a single member, the first one the cube set's
                    // iterator returns. Precondition: that cube set is not empty.
                    memberInfoNew.put(emptyDimNum, Sets.newHashSet(cubeMemberMap.get(emptyDimNum).iterator().next()));
                } else {
                    FixMember fixMember = fixMembers.stream().filter(e -> e.getDimNumber().equals(emptyDimNum))
                            .findFirst().get();
                    memberInfoNew.put(emptyDimNum, Sets.newHashSet(fixMember.getMemberNumber()));
                }
            }
            // The request's dataset id chooses which cube is read. selectDim fixes the output
            // columns, so inputs from different datasets line up in one table.
            List<Input> cubeInput = createCubeInput(modelCache, queryRequest.getDatasetId(), memberInfoNew, fixMembers,
                    selectDim, dataset, finalFunctionVirtualMap, closeableList, leftMembers);
            cubeInputArr.addAll(cubeInput);
        });

        // With no right-side requests but at least one rule holding virtual members, a single cube
        // input is still built from the virtual and left members.
        if (CollectionUtils.isEmpty(rightRefMemberList) && convertRules.stream().anyMatch(RuleCalcContext::isHasVirMember)) {
            handleRightRefMemEmptyByFunVirMember(modelCache, dataset, cubeMemberMap, fixMembers,
                    selectDim,closeableList, convertRules, cubeInputArr, finalFunctionVirtualMap, leftMembers);
        }

        // The schema always declares cubeInput, so an empty placeholder is supplied when no
        // request produced an input.
        if (cubeInputArr.isEmpty()) {
            cubeInputArr.add(new EmptyCubeInput());
        }
        // The key must equal the Parameter name and the Cube table attribute written by createXml.
        paramMap.put("cubeInput", cubeInputArr.toArray(new Input[0]));
        // Called with no main connection and no function dimensions; a dimension table is built
        // for every key of cubeMemberMap.
        appendDimMemberToParamMap(modelCache, dataset, viewMap, baseViewMap, cubeMemberMap, null, refPropMap,
                null, needAllQueryDimension, connectionMemberMap, paramMap, functionVirtualMap, ruleViewMap);

        OlapConfig config = getOlapConfig(options);
        // useLastData is set only on this single-connection path; openConnection leaves the
        // config's default.
        config.useLastData = true;
        Connection connection = Driver.openConnection(inputStream, paramMap, config);
        // The connection id is the dataset id as text.
        connection.setId(dataset.getId().toString());

        return new AlgoConnection(xml,
                paramMap,
                connectionMemberMap,
                connection);
    }

    /**
     * 处理右侧维度成员为空的问题
     */
    private void handleRightRefMemEmptyByFunVirMember(IModelCacheHelper modelCache, Dataset dataset,
                                                      Map<String, Set<String>> cubeMemberMap,
                                                      List<FixMember> fixMembers, List<String> selectDim,
                                                      List<Closeable> closeableList, List<RuleCalcContext> convertRules,
                                                      List<Input> cubeInputArr, Map<String, Map<String, String>> finalFunctionVirtualMap,
                                                      Map<String, Set<String>> leftMembers) {
        // 校验入参
        if (modelCache == null || dataset == null
                || cubeMemberMap == null
                || CollectionUtils.isEmpty(convertRules)
                || cubeInputArr == null
                || finalFunctionVirtualMap == null){
            // Any missing input leaves cubeInputArr unchanged; the caller then adds an
            // EmptyCubeInput if the list is still empty.
            return;
        }

        // 筛选当前数据集下含虚拟成员的规则
        Long datasetId = dataset.getId();
        // The caller only checked that some rule has virtual members, so this list can be empty
        // when those rules belong to another dataset. Only virtual members and the filled-in
        // dimensions are then used.
        List<RuleCalcContext> filterRules = convertRules.stream()
                .filter(e -> datasetId.equals(e.getRuleDto().getDataSetId())
                        && e.isHasVirMember())
                .collect(Collectors.toList());
        // Starts from an empty scope, since there is no request to copy from, and collects virtual
        // members first.
        Map<String, Set<String>> memberInfo = new HashMap<>(16);
        // 加入虚拟成员
        for (Map.Entry<String, Map<String, String>> entry : finalFunctionVirtualMap.entrySet()) {
            String dimNumber = entry.getKey();
            Map<String, String> memberRelation = entry.getValue();
            Set<String> memberSet = memberInfo.computeIfAbsent(dimNumber, k -> new HashSet<>(16));
            memberSet.addAll(memberRelation.values());
        }
        // 合并规则左侧成员，为空时取 cubeMemberMap 中的成员
        for (RuleCalcContext filterRule : filterRules) {
            // Same merge as in singleOpenConnection: the rule's left members per cube dimension,
            // or the whole cube set when the rule leaves that dimension empty.
            Map<String, Set<String>> _leftMembers = filterRule.getRuleDto().getLeftMembers();
            cubeMemberMap.forEach((k, v) -> {
                Set<String> leftMemberSet = _leftMembers.get(k);
                Set<String> tempMemberSet = memberInfo.computeIfAbsent(k, e -> new HashSet<>(16));
                if (CollectionUtils.isEmpty(leftMemberSet)) {
                    tempMemberSet.addAll(v);
                } else{
                    tempMemberSet.addAll(leftMemberSet);
                }
            });
        }

        // 获取所有维度编号，如果维度编号不在memberInfo中，补全值
        // 如果存在指定维度，其他维度采用指定维度成员。
        // 不存在指定维度，采用none成员
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        // Every dataset dimension not yet in the scope gets exactly one member: the fix member for
        // that dimension if one exists, else the dimension's none member. Example: dimensions
        // Entity, Account, Metric; scope has Account; a fix member exists for Metric; Entity gets
        // its none member and Metric the fix member.
        if (CollectionUtils.isNotEmpty(fixMembers)){
            Map<String, FixMember> fixMemberMap =
                    fixMembers.stream().collect(Collectors.toMap(FixMember::getDimNumber, v -> v, (v1, v2) -> v1));
            for (Dimension dimension : dimensionList) {
                String dimensionNumber = dimension.getNumber();
                if (memberInfo.containsKey(dimensionNumber)) {
                    continue;
                }
                FixMember fixMember = fixMemberMap.get(dimensionNumber);
                if (fixMember != null) {
                    memberInfo.put(fixMember.getDimNumber(), Sets.newHashSet(fixMember.getMemberNumber()));
                } else {
                    memberInfo.put(dimensionNumber,
                            Sets.newHashSet(modelCache.getDimension(dimensionNumber).getNoneNumber()));
                }
            }
        } else {
            // Without fix members, every missing dimension gets its none member.
            for (Dimension dimension : dimensionList) {
                String dimensionNumber = dimension.getNumber();
                if (memberInfo.containsKey(dimensionNumber)){
                    continue;
                }
                memberInfo.put(dimensionNumber,
                        Sets.newHashSet(modelCache.getDimension(dimensionNumber).getNoneNumber()));
            }
        }

        // The dataset id here is always the connection's, so createSingleCubeInput configures the
        // reader with the virtual map, single-calc mode and left members.
        List<Input> cubeInput = createCubeInput(modelCache, datasetId, memberInfo, fixMembers,
                selectDim, dataset, finalFunctionVirtualMap, closeableList, leftMembers);
        cubeInputArr.addAll(cubeInput);

    }

    /**
     * BUILD_AUTOJOINFACTSQL is always off and FOREAS always on. useSelfData is turned on only when
     * the options say not to use algo aggregation. Precondition: options is non-null.
     */
    private OlapConfig getOlapConfig(Options options) {
        OlapConfig config = new OlapConfig();
        config.BUILD_AUTOJOINFACTSQL = false;
        if (!options.getUseAlgoAgg()) {
            config.useSelfData = true;
        }
        config.FOREAS = true;
        return config;
    }

    /**
     * calc单次开启连接，args时需拿到所有的公式需要的维度成员
     *
     * @param viewMap              多视图信息
     * @param cubeMemberMap        cube数据表的维度成员
     * @param noLeafMemberNeedToLeaf 父子公式以及show方法需要的特殊维度成员
     * @param mainConnection       父连接
     * @param funRefDim   父子公式以及show方法需要的维度集合
     * @param ignoreDim            需要查询全部成员的维度
     */
    public AlgoConnection openConnection(IModelCacheHelper modelCache, Dataset dataset,
            Map<String, Long> viewMap,
            Map<String, Set<String>> cubeMemberMap,
            Map<String, Map<String, List<String>>> noLeafMemberNeedToLeaf,
            AlgoConnection mainConnection,
            List<FixMember> fixMembers, Map<String, Set<String>> refPropMap,
            List<String> funRefDim, List<String> ignoreDim,
            Options options, Map<String, Map<String, String>> functionVirtualMap,
            List<Closeable> closeableList, List<RuleCalcContext> convertRules, Map<String, Long> ruleViewMap) {
        // Nulls are replaced with empty collections so the steps below can iterate without checks.
        // dataset, cubeMemberMap and options get no default and must be given.
        if (viewMap == null) {
            viewMap = new HashMap<>(1);
        }
        if (noLeafMemberNeedToLeaf == null) {
            noLeafMemberNeedToLeaf = new HashMap<>(1);
        }
        if (fixMembers == null) {
            fixMembers = new ArrayList<>(1);
        }
        if (funRefDim == null) {
            funRefDim = new ArrayList<>(1);
        }
        if (ignoreDim == null) {
            ignoreDim = new ArrayList<>(1);
        }
        if (refPropMap == null) {
            refPropMap = new HashMap<>(1);
        }
        if (functionVirtualMap == null) {
            functionVirtualMap = new HashMap<>(16);
        }
        if (convertRules == null){
            convertRules = new ArrayList<>(16);
        }
        // The keys of noLeafMemberNeedToLeaf become needPreDims, so those dimensions are listed
        // first in the cube's DimensionUsage order.
        String xml = createXml(modelCache, dataset, cubeMemberMap, noLeafMemberNeedToLeaf.keySet(),
                refPropMap);

        ByteArrayInputStream inputStream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
        Map<String, Set<String>> connectionMemberMap = new HashMap<>(16);
        Map<String, Long> baseViewMap = modelCache.getViewsByDataSet(dataset.getId());
        // Builds the cube inputs and dimension tables and fills connectionMemberMap as a side
        // effect.
        Map<String, Object> param = getParam(modelCache, dataset, viewMap,
                baseViewMap, cubeMemberMap, noLeafMemberNeedToLeaf, mainConnection,
                fixMembers, refPropMap, funRefDim, ignoreDim, connectionMemberMap, options, functionVirtualMap,
                closeableList, convertRules, ruleViewMap);

        // Same base config as the single path, but useLastData keeps its default here.
        OlapConfig config = getOlapConfig(options);

        Connection connection = Driver.openConnection(inputStream, param, config);
        connection.setId(dataset.getId().toString());

        return new AlgoConnection(xml,
                param,
                connectionMemberMap,
                connection);
    }

    /**
     * The cube inputs must be built first. createCubeInput swaps the Metric set in cubeMemberMap
     * while it works and restores it before returning, so appendDimMemberToParamMap then sees the
     * caller's original members.
     */
    private Map<String, Object> getParam(IModelCacheHelper modelCache, Dataset dataset,
            Map<String, Long> viewMap,
            Map<String, Long> baseViewMap,
            Map<String, Set<String>> cubeMemberMap,
            Map<String, Map<String, List<String>>> noLeafMemberNeedToLeaf,
            AlgoConnection mainConnection,
            List<FixMember> fixMembers, Map<String, Set<String>> refPropMap,
            List<String> funRefDim, List<String> ignoreDim,
            Map<String, Set<String>> connectionMemberMap,
            Options options,
            Map<String, Map<String, String>> functionVirtualMap,
            List<Closeable> closeableList,
            List<RuleCalcContext> convertRules,
            Map<String, Long> ruleViewMap) {
        Map<String, Object> paramMap = new HashMap<>(8);
        Input[] cubeInputArr;
        cubeInputArr = createCubeInput(modelCache, dataset, viewMap, cubeMemberMap, noLeafMemberNeedToLeaf, fixMembers,
                ignoreDim, options, functionVirtualMap, closeableList, convertRules, ruleViewMap);
        paramMap.put("cubeInput", cubeInputArr);
        appendDimMemberToParamMap(modelCache, dataset, viewMap, baseViewMap, cubeMemberMap, mainConnection, refPropMap,
                funRefDim, ignoreDim, connectionMemberMap, paramMap, functionVirtualMap, ruleViewMap);
        return paramMap;
    }

    /**
     * Adds one DimensionInput per cube dimension, keyed by dimension number so it binds to the
     * Parameter of that name. Each dimension gets all members of its rule view, or of the whole
     * dimension, plus one row per virtual member. The member set in cubeMemberMap is not read;
     * only its key chooses the dimension. Precondition: ruleViewMap is non-null.
     */
    @SuppressWarnings("unchecked")
    private void appendDimMemberToParamMap(IModelCacheHelper modelCache, Dataset dataset,
            Map<String, Long> viewMap,
            Map<String, Long> baseViewMap,
            Map<String, Set<String>> cubeMemberMap,
            AlgoConnection mainConnection,
            Map<String, Set<String>> refPropMap,
            List<String> funRefDim, List<String> ignoreDim,
            Map<String, Set<String>> connectionMemberMap, Map<String, Object> paramMap,
            Map<String, Map<String, String>> functionVirtualMap, Map<String, Long> ruleViewMap) {

        if (functionVirtualMap == null) {
            functionVirtualMap = new HashMap<>(16);
        }

        // Created at most once, when the first dimension with referenced properties is met, and
        // reused for later dimensions.
        MemberPropCache memberPropCache = null;
        for (Map.Entry<String, Set<String>> entry : cubeMemberMap.entrySet()) {
            String dimensionNum = entry.getKey();
            Dimension dimension = modelCache.getDimension(dimensionNum);
            // Collects mixed strings per dimension (numbers, show numbers, names, datatypes) for
            // the connection's member lookup.
            Set<String> memberSet = connectionMemberMap.computeIfAbsent(dimensionNum, v -> new HashSet<>(16));
            // Rows are filled by matching field names, not positions, so a new column needs a
            // field here and a branch in both row loops.
            List<Field> fields = Lists.newArrayListWithCapacity(10);
            fields.add(new Field("fid", DataType.StringType));
            fields.add(new Field("fnumber", DataType.StringType));
            fields.add(new Field("fshownumber", DataType.StringType));
            fields.add(new Field("fmemname", DataType.StringType));
            fields.add(new Field("fdatatype", DataType.StringType));
            // The optional columns line up with the optional Level attributes and Properties
            // written by createXml: fparent feeds parentColumn, and the others back their named
            // properties.
            if (dimension.isKeepTree()) {
                fields.add(new Field("fparent", DataType.StringType));
            }
            if (dimension.hasWeight()) {
                fields.add(new Field("fweight", DataType.IntegerType));
            }
            if (dimension.hasAggregate()) {
                fields.add(new Field("faggregate", DataType.IntegerType));
            }
            if (dimension.hasProperty()) {
                fields.add(new Field("fdate", DataType.LongType));
            }
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                fields.add(new Field("fignore", DataType.BooleanType));
            }
            // Starts as an empty set but is replaced by the refPropMap entry, which may be null
            // for a dimension without referenced properties.
            Set<String> props = new HashSet<>(1);
            if (refPropMap != null) {
                props = refPropMap.get(dimensionNum);
                if (CollectionUtils.isNotEmpty(props)) {
                    memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
                    for (String prop : props) {
                        // Each referenced property becomes an integer column holding the property
                        // value's global order, or -1 when the member has none.
                        fields.add(new Field(prop, DataType.IntegerType));
                    }
                }
            }
            List<Member> allMembers;
            List<Member> members = new ArrayList<>(16);
            // The view comes from ruleViewMap. When no view is found, the dimension's full sorted
            // member list is used.
            View view = dimension.getView(ruleViewMap.get(dimensionNum));
            if (null != view) {
                allMembers = view.getAllMemberSort();
            } else {
                allMembers = dimension.getAllMemberSort();
            }

            members.addAll(allMembers);

            List<Object[]> allMemberRows = Lists.newArrayListWithCapacity(members.size());
            for (Member member : members) {
                Object[] memberRow = new Object[fields.size()];
                for (int i = 0; i < fields.size(); i++) {
                    Field field = fields.get(i);
                    // fid is the primary key in the schema and holds the member number, so keys
                    // and numbers match.
                    if ("fid".equals(field.getName())) {
                        memberRow[i] = member.getNumber();
                    } else if ("fnumber".equals(field.getName())) {
                        memberSet.add(member.getNumber());
                        memberRow[i] = member.getNumber();
                    } else if ("fshownumber".equals(field.getName())) {
                        memberSet.add(member.getShowNumber());
                        memberRow[i] = member.getShowNumber();
                    } else if ("fmemname".equals(field.getName())) {
                        memberSet.add(member.getName());
                        memberRow[i] = member.getName();
                    } else if ("fdatatype".equals(field.getName())) {
                        memberSet.add(member.getDatatype());
                        memberRow[i] = member.getDatatype();
                    } else if ("fparent".equals(field.getName())) {
                        memberRow[i] = member.getParentNumber();
                    } else if ("fweight".equals(field.getName())) {
                        memberRow[i] = OlapUtils.getWeight(member);
                    } else if ("faggregate".equals(field.getName())) {
                        memberRow[i] = OlapUtils.getAggregate(member);
                    } else if ("fdate".equals(field.getName())) {
                        // Epoch milliseconds of the member's period date; members of dimensions
                        // with properties are expected to have one.
                        memberRow[i] = member.getPeriodDate().getTime();
                    } else if ("fignore".equals(field.getName())) {
                        // True only for members whose source is COSMIC_INVISIBLE.
                        memberRow[i] =
                                (MemberSourceEnum.COSMIC_INVISIBLE.getIndex()).equals(member.getSource());
                    } else if (props != null && props.contains(field.getName())) {
                        // Left null when no property cache was created.
                        if (memberPropCache != null) {
                            memberRow[i] = getPropValue(memberPropCache, dimensionNum, field.getName(),
                                    member.getNumber());
                        }
                    }
                }
                allMemberRows.add(memberRow);
            }

            // 虚拟成员按源成员信息追加一行
            Map<String, String> memRelationMap = functionVirtualMap.get(dimensionNum);
            if (memRelationMap != null && !memRelationMap.isEmpty()) {
                Member srcMember = null;
                for (Map.Entry<String,String> memRelEntry : memRelationMap.entrySet()) {
                    String srcMemNum = memRelEntry.getKey();
                    String virMemNum = memRelEntry.getValue();
                    // Falls back to view id 0 when there is no rule view for the dimension, unlike
                    // the view lookup above, which passes a null id.
                    Long viewId = ruleViewMap.getOrDefault(dimensionNum,0L);
                    srcMember = modelCache.getMember(dimensionNum,viewId,srcMemNum);
                    // A virtual member whose source is not in the cache gets no row.
                    if (srcMember == null) {
                        continue;
                    }
                    Object[] memberRow = new Object[fields.size()];
                    for (int i = 0; i < fields.size(); i++) {
                        Field field = fields.get(i);
                        if ("fid".equals(field.getName())) {
                            // Identity columns take the virtual number; name, datatype and parent
                            // come from the source, so the virtual member sits under the source's
                            // parent. Example: {Account: {A1 -> A1v}} gives a row with fid A1v and
                            // A1's name and parent.
                            memberRow[i] = virMemNum;
                        } else if ("fnumber".equals(field.getName())) {
                            memberSet.add(virMemNum);
                            memberRow[i] = virMemNum;
                        } else if ("fshownumber".equals(field.getName())) {
                            memberSet.add(virMemNum);
                            memberRow[i] = virMemNum;
                        } else if ("fmemname".equals(field.getName())) {
                            memberSet.add(srcMember.getName());
                            memberRow[i] = srcMember.getName();
                        } else if ("fdatatype".equals(field.getName())) {
                            memberSet.add(srcMember.getDatatype());
                            memberRow[i] = srcMember.getDatatype();
                        } else if ("fparent".equals(field.getName())) {
                            memberRow[i] = srcMember.getParentNumber();
                        } else if ("fweight".equals(field.getName())) {
                            // The other columns get fixed values: weight 0, aggregate 1, the
                            // current time as date, ignore true, and -1 for property columns.
                            memberRow[i] = 0;
                        } else if ("faggregate".equals(field.getName())) {
                            memberRow[i] = 1;
                        } else if ("fdate".equals(field.getName())) {
                            memberRow[i] = new Date().getTime();
                        } else if ("fignore".equals(field.getName())) {
                            memberRow[i] = true;
                        } else if (props.contains(field.getName())) {
                            memberRow[i] = -1;
                        }
                    }
                    allMemberRows.add(memberRow);
                }
            }

            // Stored under the dimension number, the name of the matching Parameter and the
            // Dimension table attribute in the XML.
            DimensionInput dimensionInput = new DimensionInput();
            dimensionInput.setRowMeta(new RowMeta(fields.toArray(new Field[0])));
            dimensionInput.setMembers(allMemberRows);
            paramMap.put(dimensionNum, dimensionInput);
        }
    }

    /**
     * Looks up the member's value for the property and returns its global order, with -1 standing
     * for no value.
     */
    private Integer getPropValue(MemberPropCache memberPropCache, String dimNum, String propNumber,
            String memNumber) {
        CustomPropertyValue propertyValue = memberPropCache.getPropertyValueByMemNumber(dimNum, propNumber,
                memNumber);
        if (propertyValue == null) {
            return -1;
        }
        return propertyValue.getGlobalOrder();
    }

    /**
     * Builds the cube inputs for one request scope: one input for each value type found among the
     * scope's metrics. When the scope has no metrics, a single input is typed from the fixed
     * Metric member. Every input returns the same selectDim columns.
     */
    private List<Input> createCubeInput(IModelCacheHelper modelCache, Long datasetId, Map<String, Set<String>> memberInfo,
            List<FixMember> fixMembers, List<String> selectDim, Dataset dataset,
            Map<String, Map<String, String>> finalFunctionVirtualMap,
            List<Closeable> closeableList, Map<String, Set<String>> leftMembers) {
        List<Input> cubeInputs = new LinkedList<>();
        Set<String> metricNumbers = memberInfo.get(SysDimensionEnum.Metric.getNumber());
        Map<String, Long> viewsByDataSet = modelCache.getViewsByDataSet(datasetId);
        // Lists the none member of each selected dimension that exists in the dataset's view.
        // CubeInputIterator receives this map as the per-dimension default.
        Map<String, String> defaultMemberMap = new HashMap<>(16);
        for (String dimNumber : selectDim) {
            Dimension dimension = modelCache.getDimension(dimNumber);
            // The view id is null when the dataset has no view for the dimension.
            Long viewId = viewsByDataSet.get(dimNumber);
            if (dimension.getMember(viewId, dimension.getNoneNumber()) != null) {
                defaultMemberMap.put(dimNumber, dimension.getNoneNumber());
            }
        }

        if (!CollectionUtils.isNotEmpty(metricNumbers)) {
            FixMember fixMember = fixMembers.stream().filter(e -> e.getDimNumber().equals(SysDimensionEnum.Metric.getNumber()))
                    .findFirst().get();
            Member member = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, fixMember.getMemberNumber());
            MetricDataTypeEnum metricDataTypeEnum = MetricDataTypeEnum.getByIndex(member.getDatatype());
            DataType dataType = DataType.BigDecimalType;
            for (Map.Entry<DataType, Set<MetricDataTypeEnum>> entry : dataTypeSetMap.entrySet()) {
                if (entry.getValue().contains(metricDataTypeEnum)) {
                    dataType = entry.getKey();
                    break;
                }
            }
            Input input = createSingleCubeInput(modelCache, datasetId, memberInfo, selectDim, defaultMemberMap, dataType, dataset,
                    finalFunctionVirtualMap, closeableList, leftMembers);
            cubeInputs.add(input);
            return cubeInputs;
        }

        // Only numbers found among the cached Metric members (looked up with a null view) take
        // part; unknown numbers drop out of every input.
        Set<Member> memberMembers = modelCache
                .getMembers(null, SysDimensionEnum.Metric.getNumber())
                .stream()
                .filter(mem -> metricNumbers.contains(mem.getNumber()))
                .collect(Collectors.toSet());
        for (Map.Entry<DataType, Set<MetricDataTypeEnum>> entry : dataTypeSetMap.entrySet()) {
            DataType dataType = entry.getKey();
            Set<MetricDataTypeEnum> metricEnums = entry.getValue();
            Set<String> newMetricNumbers = filterByMetricType(memberMembers, metricEnums);
            if (newMetricNumbers.isEmpty()) {
                continue;
            }
            // Swaps in one type's subset for this reader and restores the full set afterwards, so
            // the caller's map, which may be the request's own, ends up unchanged. Example: M1
            // CURRENCY and M2 TEXT give a BigDecimal input over {M1} and a String input over {M2}.
            memberInfo.put(SysDimensionEnum.Metric.getNumber(), newMetricNumbers);
            Input input = createSingleCubeInput(modelCache, datasetId, memberInfo, selectDim, defaultMemberMap, dataType, dataset,
                    finalFunctionVirtualMap, closeableList, leftMembers);
            cubeInputs.add(input);
        }
        memberInfo.put(SysDimensionEnum.Metric.getNumber(), metricNumbers);
        return cubeInputs;
    }

    /**
     * Builds one typed cube input. The row meta is fvalue plus one string column per selected
     * dimension, named by the dimension alias.
     */
    private Input createSingleCubeInput(IModelCacheHelper modelCache, Long datasetId, Map<String, Set<String>> memberInfo,
            List<String> selectDim,
            Map<String, String> defaultMemberMap,
            DataType dataType, Dataset dataset, Map<String, Map<String, String>> finalFunctionVirtualMap,
            List<Closeable> closeableList, Map<String, Set<String>> leftMembers) {
        List<Field> fields = new ArrayList<>(16);
        fields.add(new Field("fvalue", dataType));
        List<String> allDims = Arrays.asList(modelCache.getDimensionNums(datasetId));
        // Maps every dataset dimension to its 1-based position. Example: [Entity, Account] gives
        // Entity 1 and Account 2. Duplicate dimension numbers would make toMap throw.
        Map<String, Integer> indexMap = IntStream.range(0, allDims.size())
                .boxed()
                .collect(Collectors.toMap(allDims::get, i -> i + 1));
        for (String dimNumber : selectDim) {
            Dimension dimension = modelCache.getDimension(dimNumber);
            String aliasDimNumber = this.getDimAlias(dimension);
            fields.add(new Field(aliasDimNumber, dimension.getNumber(), DataType.StringType, false));
        }
        RowMeta cubeRowMeta = new RowMeta(fields.toArray(new Field[0]));
        String cubeNumber = AlgoCalcUtils.getCubeNumber(modelCache.getDataSet(datasetId));
        BgmdOlapReader reader;
        // Reads of the connection's own dataset also get the virtual member map, single-calc mode
        // and left members. Other datasets are read with none of these.
        if (datasetId.equals(dataset.getId())) {
            reader = BgmdShrekDao
                    .getInstance()
                    .read(modelCache.getModelobj(), cubeNumber, memberInfo, allDims,
                            dataset, finalFunctionVirtualMap, closeableList);
            reader.setSelectDims(allDims);
            reader.setFunctionVirtualMap(finalFunctionVirtualMap);
            reader.setSingleCalc(true);
            reader.setLeftMembers(leftMembers);
        } else {
            reader = BgmdShrekDao
                    .getInstance()
                    .read(modelCache.getModelobj(), cubeNumber, memberInfo, allDims,
                            null, null, null);
        }

        // Both branches register the same two value converters, in the same order, before rows are
        // read.
        reader.registerValueConverter(FillDefaultValueConverter.getInstance());
        reader.registerValueConverter(new TypeDateValueConverter(allDims, modelCache));
        // The iterator maps reader rows onto the selectDim columns, using indexMap positions and
        // the default members, and CubeInput2 exposes them under cubeRowMeta.
        CubeInputIterator cubeInputIterator =
                new CubeInputIterator(selectDim, indexMap, defaultMemberMap, reader);
        return new CubeInput2(cubeRowMeta, cubeInputIterator);
    }

    /**
     * Splits the cube metrics by value type, then within each type by aggregation flag, giving up
     * to one input per type and flag. options.agg is set before each append so getQueryMap and the
     * virtual-metric filter see the matching mode. After return it holds the last value set.
     */
    private Input[] createCubeInput(IModelCacheHelper modelCache, Dataset dataset,
            Map<String, Long> viewMap,
            Map<String, Set<String>> cubeMemberMap,
            Map<String, Map<String, List<String>>> noLeafMemberNeedToLeaf,
            List<FixMember> fixMembers, List<String> ignoreDim,
            Options options, Map<String, Map<String, String>> functionVirtualMap,
            List<Closeable> closeableList, List<RuleCalcContext> convertRules, Map<String, Long> ruleViewMap) {
        List<CubeInput> cubeInputs = new ArrayList<>(2);

        Set<String> metricNumbers = cubeMemberMap.get(SysDimensionEnum.Metric.getNumber());
        if (CollectionUtils.isNotEmpty(metricNumbers)) {
            Set<Member> memberMembers = modelCache
                    .getMembers(null, SysDimensionEnum.Metric.getNumber())
                    .stream()
                    .filter(mem -> metricNumbers.contains(mem.getNumber()))
                    .collect(Collectors.toSet());
            for (Map.Entry<DataType, Set<MetricDataTypeEnum>> entry : dataTypeSetMap.entrySet()) {
                DataType dataType = entry.getKey();
                Set<MetricDataTypeEnum> metricEnums = entry.getValue();
                Set<String> newMetricNumbers =
                        filterByMetricType(memberMembers, metricEnums).stream()
                                .collect(Collectors.toSet());
                // Every number here came from cached members, so the lookup by number finds a
                // member.
                Set<String> aggMetSet = newMetricNumbers.stream().filter(metNumber ->
                                modelCache.getMember(SysDimensionEnum.Metric.getNumber(),
                                                null,
                                                metNumber)
                                        .hasAgg())
                        .collect(Collectors.toSet());

                Set<String> unAggMetSet = newMetricNumbers.stream().filter(metNumber ->
                                !aggMetSet.contains(metNumber))
                        .collect(Collectors.toSet());
                if (CollectionUtils.isNotEmpty(aggMetSet)) {
                    options.setAgg(true);
                    // The Metric set is swapped for this subset while the input is built and
                    // restored after the loop.
                    cubeMemberMap.put(SysDimensionEnum.Metric.getNumber(), aggMetSet);
                    appendInCubeInput(modelCache, dataset, viewMap, cubeMemberMap, noLeafMemberNeedToLeaf,
                            fixMembers, ignoreDim, cubeInputs, dataType, options,
                            functionVirtualMap, closeableList, convertRules, ruleViewMap);
                }

                if (CollectionUtils.isNotEmpty(unAggMetSet)) {
                    cubeMemberMap.put(SysDimensionEnum.Metric.getNumber(), unAggMetSet);
                    options.setAgg(false);
                    appendInCubeInput(modelCache, dataset, viewMap, cubeMemberMap, noLeafMemberNeedToLeaf,
                            fixMembers, ignoreDim, cubeInputs, dataType, options,
                            functionVirtualMap, closeableList, convertRules, ruleViewMap);
                }
            }
            cubeMemberMap.put(SysDimensionEnum.Metric.getNumber(), metricNumbers);
        } else {
            FixMember fixMember = fixMembers.stream().filter(e ->
                            e.getDimNumber().equals(SysDimensionEnum.Metric.getNumber()))
                    .findFirst().get();
            boolean hasAgg = modelCache
                    .getMember(SysDimensionEnum.Metric.getNumber(),
                            null,
                            fixMember.getMemberNumber())
                    .hasAgg();
            options.setAgg(hasAgg);
            appendInCubeInput(modelCache, dataset, viewMap, cubeMemberMap, noLeafMemberNeedToLeaf,
                    fixMembers, ignoreDim, cubeInputs, DataType.BigDecimalType, options, functionVirtualMap,
                    closeableList, convertRules, ruleViewMap);
        }

        return cubeInputs.toArray(new CubeInput[0]);
    }

    /**
     * Selected dimensions are the dataset's dimensions present in cubeMemberMap, kept in dataset
     * order. The row meta is fvalue plus one column per selected dimension. An empty query map
     * adds no input, so a type or flag can end up without one.
     */
    private void appendInCubeInput(IModelCacheHelper modelCache, Dataset dataset, Map<String, Long> viewMap,
            Map<String, Set<String>> cubeMemberMap,
            Map<String, Map<String, List<String>>> noLeafMemberNeedToLeaf,
            List<FixMember> fixMembers, List<String> ignoreDim,
            List<CubeInput> cubeInputs, DataType dataType, Options options,
            Map<String, Map<String, String>> functionVirtualMap,
            List<Closeable> closeableList, List<RuleCalcContext> convertRules, Map<String, Long> ruleViewMap) {
        List<Field> fields = new ArrayList<>(16);
        fields.add(new Field("fvalue", dataType));
        List<String> allDims = Arrays.asList(modelCache.getDimensionNums(dataset.getId()));
        List<String> selectDims = Lists.newArrayListWithExpectedSize(allDims.size());
        for (String dimNumber : allDims) {
            if (cubeMemberMap.containsKey(dimNumber)) {
                selectDims.add(dimNumber);
                Dimension dimension = modelCache.getDimension(dimNumber);
                String aliasDimNumber = this.getDimAlias(dimension);
                fields.add(new Field(aliasDimNumber, dimension.getNumber(), DataType.StringType,
                        false));
            }
        }
        RowMeta cubeRowMeta = new RowMeta(fields.toArray(new Field[0]));
        Map<String, Set<String>> shrekQueryMemberMap =
                getQueryMap(modelCache, dataset, viewMap, cubeMemberMap, noLeafMemberNeedToLeaf,
                        fixMembers, ignoreDim, options, ruleViewMap);

        // getQueryMap gives an empty map when cubeMemberMap is empty, and then no input is
        // created.
        if (shrekQueryMemberMap == null || shrekQueryMemberMap.isEmpty()) {
            return;
        }

        if (functionVirtualMap == null) {
            functionVirtualMap = new HashMap<>(16);
        }

        // 将虚拟成员添加到查询范围
        for (Map.Entry<String,Map<String,String>> entry : functionVirtualMap.entrySet()) {
            String dimNumber = entry.getKey();
            Map<String,String> memberRelation = entry.getValue();
            if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
                for (Map.Entry<String,String> memberMapEntry : memberRelation.entrySet()) {
                    String srcMem = memberMapEntry.getKey();
                    Member member = modelCache.getMember(SysDimensionEnum.Metric.getNumber(),null,srcMem);
                    if (member == null) {
                        continue;
                    }
                    if (!options.getAgg().equals(member.hasAgg())) {
                        continue;
                    }
                    Set<String> queryMemSet = shrekQueryMemberMap.computeIfAbsent(dimNumber,k -> new HashSet<>(16));
                    queryMemSet.add(memberMapEntry.getValue());
                }
            } else{
                // 其他维度直接添加到查询范围
                Set<String> queryMemSet = shrekQueryMemberMap.computeIfAbsent(dimNumber,k -> new HashSet<>(16));
                queryMemSet.addAll(memberRelation.values());
            }
        }

        // The reader gets the widened query map, the selected dimensions and the virtual map, and
        // is then given the same two value converters as the single path.
        String cubeNumber = AlgoCalcUtils.getCubeNumber(dataset);
        BgmdOlapReader reader =
                BgmdShrekDao.getInstance()
                        .read(modelCache.getModelobj(), cubeNumber, shrekQueryMemberMap,
                                selectDims, dataset, functionVirtualMap, closeableList);
        reader.setSelectDims(selectDims);
        reader.setFunctionVirtualMap(functionVirtualMap);
        reader.registerValueConverter(FillDefaultValueConverter.getInstance());
        reader.registerValueConverter(new TypeDateValueConverter(selectDims, modelCache));
        // This path wraps the reader directly, without the iterator and default members that
        // CubeInput2 uses.
        CubeInput cubeInput = new CubeInput(cubeRowMeta, reader);
        cubeInputs.add(cubeInput);
    }

    /**
     * Keeps the numbers of members whose datatype index maps to one of the given metric types.
     */
    private Set<String> filterByMetricType(Set<Member> memberMembers, Set<MetricDataTypeEnum> metricEnums) {
        return memberMembers.stream()
                .filter(member -> metricEnums.contains(MetricDataTypeEnum.getByIndex(member.getDatatype())))
                .map(BaseCache::getNumber)
                .collect(Collectors.toSet());
    }

    /**
     * Builds the member scope per dimension for the Shrek read. Dimensions in ignoreDim are
     * widened to all members; budget periods and configured parents are then expanded to leaves
     * according to options.agg; fix members override last. The result holds new sets, so the
     * caller's sets are not changed.
     */
    private Map<String, Set<String>> getQueryMap(IModelCacheHelper modelCache, Dataset dataset,
            Map<String, Long> viewMap, Map<String, Set<String>> cubeMemberMap,
            Map<String, Map<String, List<String>>> noLeafMemberNeedToLeaf,
            List<FixMember> fixMembers, List<String> ignoreDim,
            Options options,
            Map<String, Long> ruleViewMap) {
        Map<String, Set<String>> shrekQueryMemberMap = new HashMap<>(cubeMemberMap.size());
        for (Map.Entry<String, Set<String>> entry : cubeMemberMap.entrySet()) {
            String dimNumber = entry.getKey();
            Set<String> memNumbers;
            if (ignoreDim != null && ignoreDim.contains(dimNumber)) {
                // Account is limited to members of this dataset, plus the member whose number
                // equals the dimension number.
                if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) { //科目维度特殊处理，只取当前数据集的成员
                    List<Member> members = modelCache.getMembers(null, dimNumber);
                    memNumbers = members.stream()
                            .filter(member -> dataset.getId().equals(member.getDatasetId()) || SysDimensionEnum.Account.getNumber().equals(member.getNumber()))
                            .map(BaseCache::getNumber)
                            .collect(Collectors.toSet());
                } else {
                    // Other ignored dimensions take every member of their rule view, with view 0
                    // as the default.
                    Long viewId = ruleViewMap.getOrDefault(dimNumber,0L);
                    memNumbers =
                            modelCache.getMembers(viewId, dimNumber)
                                    .stream()
                                    .map(BaseCache::getNumber)
                                    .collect(Collectors.toSet());
                }
            } else {
                memNumbers = entry.getValue();
            }
            // Copied so the expansions below do not touch the caller's sets. Precondition: a
            // dimension not in ignoreDim has a non-null set.
            shrekQueryMemberMap.put(dimNumber, new HashSet<>(memNumbers));
        }

        // Agg mode keeps only leaves: a parent P with leaves P1 and P2 becomes {P1, P2}. Non-agg
        // mode keeps P and adds its leaves, giving {P, P1, P2}. Precondition: every period number
        // resolves to a cached member.
        Set<String> budgetPeriods = shrekQueryMemberMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
        if (CollectionUtils.isNotEmpty(budgetPeriods)) {
            if (options.getAgg()) {
                Set<String> newBudgetPeriods = new HashSet<>(16);
                for (String budgetPeriod : budgetPeriods) {
                    Member member = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(),
                            null, budgetPeriod);
                    if (member.isLeaf()) {
                        newBudgetPeriods.add(member.getNumber());
                        continue;
                    }
                    List<String> leafOfNumbers = modelCache.getLeafOfNumbers(member);
                    newBudgetPeriods.addAll(leafOfNumbers);
                }
                shrekQueryMemberMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), newBudgetPeriods);
            } else {
                Set<String> newBudgetPeriods = new HashSet<>(16);
                for (String budgetPeriod : budgetPeriods) {
                    Member member = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(),
                            null, budgetPeriod);
                    newBudgetPeriods.add(member.getNumber());
                    if (!member.isLeaf()) {
                        List<String> leafOfNumbers = modelCache.getLeafOfNumbers(member);
                        newBudgetPeriods.addAll(leafOfNumbers);
                    }
                }
                if (newBudgetPeriods.isEmpty()) {
                    return Collections.emptyMap();
                }
                shrekQueryMemberMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), newBudgetPeriods);
            }
        }
        // Agg mode also adds the leaves of each non-leaf member in dimensions listed in
        // noLeafMemberNeedToLeaf, except BudgetPeriod, which was handled above. Parents stay in
        // the set. For Account, only members of this dataset are expanded. Sets are changed in
        // place, which leaves the map's structure untouched during iteration.
        if (options.getAgg()) {
            for (Map.Entry<String, Set<String>> entry : shrekQueryMemberMap.entrySet()) {
                String dimNumber = entry.getKey();
                Set<String> memberSet = entry.getValue();
                if (!SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber) && noLeafMemberNeedToLeaf.containsKey(dimNumber)) {
                    Set<String> leafSet = Sets.newHashSetWithExpectedSize(16);
                    if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                        for (String member : memberSet) {
                            Member cacheMember = modelCache.getMember(dimNumber, null, member);
                            if (cacheMember != null && dataset.getId().equals(cacheMember.getDatasetId()) && !cacheMember.isLeaf()) {
                                leafSet.addAll(modelCache.getLeafOfNumbers(cacheMember));
                            }
                        }
                    } else {
                        Long viewId = ruleViewMap.getOrDefault(dimNumber,0L);
                        for (String member : memberSet) {
                            Member cacheMember = modelCache.getMember(dimNumber, viewId, member);
                            if (cacheMember != null && !cacheMember.isLeaf()) {
                                leafSet.addAll(modelCache.getLeafOfNumbers(cacheMember));
                            }
                        }
                    }
                    memberSet.addAll(leafSet);
                }
            }
        }

        // Applies the configured parent-to-members lists. Agg mode swaps a parent for its list
        // only when the parent is already in the set. Non-agg mode adds the parent and its list.
        // Example: {E: [E1, E2]} with set {E, X} gives {X, E1, E2} in agg mode and {E, X, E1, E2}
        // otherwise.
        for (Map.Entry<String, Set<String>> entry : shrekQueryMemberMap.entrySet()) {
            String key = entry.getKey();
            Set<String> value = entry.getValue();
            Map<String, List<String>> stringListMap = noLeafMemberNeedToLeaf.get(key);
            if (MapUtils.isNotEmpty(stringListMap)) {
                for (Map.Entry<String, List<String>> entry1 : stringListMap.entrySet()) {
                    // An Account parent owned by another dataset is skipped; one not found in the
                    // cache is still applied.
                    if (SysDimensionEnum.Account.getNumber().equals(key)) {
                        String memberNum = entry1.getKey();
                        Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, memberNum);
                        if ((member != null) && !member.getDatasetId().equals(dataset.getId())) {
                            continue;
                        }
                    }
                    if (options.getAgg()) {
                        boolean remove = value.remove(entry1.getKey());
                        if (remove) {
                            value.addAll(entry1.getValue());
                        }
                    } else {
                        value.add(entry1.getKey());
                        value.addAll(entry1.getValue());
                    }
                }
            }
        }

        // Fix members come last, so each fixed dimension is read at exactly its one member, even
        // if it was not in cubeMemberMap or was expanded above.
        for (FixMember fixMember : fixMembers) {
            shrekQueryMemberMap.put(fixMember.getDimNumber(), Sets.newHashSet(fixMember.getMemberNumber()));
        }
        return shrekQueryMemberMap;
    }

    /**
     * Keeps budget period members within two years of the queried years, reading the year from
     * characters 2 to 5 of each number. Example: queried years 2023 and 2024 keep 2021 to 2026.
     * The dimension root is always kept, and members ending in "._inv" are moved to the end.
     */
    private static List<Member> filterBpMember(Dimension dimension, List<Member> allMembers, Collection<String> queryMembers) {
        Set<Integer> periodSet = Sets.newLinkedHashSetWithExpectedSize(10);
        // Querying only the root returns just the root member.
        if (queryMembers.size() == 1 && queryMembers.iterator().next().equals(SysDimensionEnum.BudgetPeriod.getNumber())) {
            return allMembers.stream().filter(member -> SysDimensionEnum.BudgetPeriod.getNumber().equals(member.getNumber())).collect(Collectors.toList());
        } else if (queryMembers.size() == 1 && queryMembers.iterator().next().equals(SysDimensionEnum.BudgetPeriod.getNumber())) {
            return allMembers;
        } else {
            // Precondition: at least one non-root number is queried and all numbers carry digits
            // at those positions, otherwise parseInt or Optional.get throws.
            Set<Integer> years = queryMembers.stream()
                    .filter(s -> !s.equals(SysDimensionEnum.BudgetPeriod.getNumber()))
                    .map(e -> Integer.parseInt(e.substring(2, 6))).collect(Collectors.toSet());
            int maxYear = years.stream().max(Comparator.comparingInt(Integer::intValue)).get();
            int minYear = years.stream().min(Comparator.comparingInt(Integer::intValue)).get();
            for (int i = minYear - 2; i <= maxYear + 2; i++) {
                periodSet.add(i);
            }
        }
        List<Member> filter = Lists.newLinkedList();
        List<Member> vxList = Lists.newLinkedList();
        for (Member member : allMembers) {
            if (dimension.getNumber().equals(member.getNumber())) {
                filter.add(member);
                continue;
            }
            int year = Integer.parseInt(member.getNumber().substring(2, 6));
            if (periodSet.contains(year)) {
                if (member.getNumber().endsWith("._inv")) {
                    vxList.add(member);
                } else {
                    filter.add(member);
                }
            }
        }
        filter.addAll(vxList);
        return filter;
    }

    /**
     * Writes the OLAP schema: a "cubeInput" table parameter, then per cube dimension a table
     * parameter and a Dimension named by short number. Each Dimension reads the table named by the
     * dimension number, keyed on fid, with one Level whose properties point at the columns
     * appendDimMemberToParamMap fills. A Cube over cubeInput then lists the dimension usages and
     * one summed measure.
     */
    private String createXml(IModelCacheHelper modelCache, Dataset dataset,
            Map<String, Set<String>> cubeMemberMap,
            Set<String> needPreDims,
            Map<String, Set<String>> refPropMap) {
        Document doc = DocumentHelper.createDocument();
        Element schema = doc.addElement("Schema").addAttribute("name", "KDOLAP");
        schema.addElement("Parameter")
                .addAttribute("name", "cubeInput")
                .addAttribute("type", "Table");
        for (Map.Entry<String, Set<String>> entry : cubeMemberMap.entrySet()) {
            String dimNum = entry.getKey();
            schema.addElement("Parameter")
                    .addAttribute("name", dimNum)
                    .addAttribute("type", "Table");
            Dimension dimension = modelCache.getDimension(dimNum);
            Element dimensionEle = schema.addElement("Dimension")
                    .addAttribute("name", dimension.getShortNumber())
                    .addAttribute("primaryKey", "fid")
                    .addAttribute("table", dimension.getNumber());
            Element hierarchy = dimensionEle.addElement("Hierarchy")
                    .addAttribute("name",
                            dimension.getShortNumber() + " hierarchy");
            Element level = hierarchy.addElement("Level")
                    .addAttribute("name", dimension.getShortNumber() + " Level")
                    .addAttribute("column", "fid");
            // parentColumn is added only where appendDimMemberToParamMap writes the fparent
            // column, so the hierarchy is built from the member's parent number.
            if (dimension.isKeepTree()) {
                level.addAttribute("parentColumn", "fparent");
            }
            // Ordered dimensions sort their members by member number.
            if (dimension.isOrder()) {
                level.addAttribute("orderBy", "fnumber");
            }
            level.addElement("Property").addAttribute("name", "name").addAttribute("column", "fnumber");
            level.addElement("Property").addAttribute("name", "shownumber").addAttribute("column", "fshownumber");
            level.addElement("Property").addAttribute("name", "memname").addAttribute("column", "fmemname");
            level.addElement("Property").addAttribute("name", "datatype").addAttribute("column", "fdatatype");
            if (dimension.hasWeight()) {
                level.addElement("Property").addAttribute("name", "weight").addAttribute("column", "fweight");
            }
            if (dimension.hasAggregate()) {
                level.addElement("Property").addAttribute("name", "disableAgg").addAttribute("column", "faggregate");
            }
            if (dimension.hasProperty()) {
                level.addElement("Property").addAttribute("name", "date").addAttribute("column", "fdate");
            }
            if (dimension.hasProperty()) {
                level.addElement("Property").addAttribute("name", "ignore").addAttribute("column", "fignore");
            }
            // Each referenced property becomes a Property whose column name equals the property
            // name, the same name used for the integer column in the dimension table.
            if (refPropMap != null) {
                Set<String> props = refPropMap.get(dimNum);
                if (CollectionUtils.isNotEmpty(props)) {
                    for (String prop : props) {
                        level.addElement("Property")
                                .addAttribute("name", prop).addAttribute("column", prop);
                    }
                }
            }
        }

        Element cube = schema.addElement("Cube").addAttribute("name", dataset.getNumber()).addAttribute("table",
                "cubeInput");

        // Order of usages: needPreDims found in the cube, then BudgetPeriod if it is not among
        // them, then the rest. Example: needPreDims {Account}, cube {Entity, Account,
        // BudgetPeriod} gives Account, BudgetPeriod, Entity. needPreDims is a set, so order among
        // those dimensions follows its iteration.
        for (String needPreDim : needPreDims) {
            if (cubeMemberMap.containsKey(needPreDim)) {
                dimPutInXml(modelCache, cube, needPreDim);
            }
        }
        if (!needPreDims.contains(SysDimensionEnum.BudgetPeriod.getNumber())
                && cubeMemberMap.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())) {
            dimPutInXml(modelCache, cube, SysDimensionEnum.BudgetPeriod.getNumber());
        }
        for (Map.Entry<String, Set<String>> entry : cubeMemberMap.entrySet()) {
            String dimNum = entry.getKey();
            if (needPreDims.contains(dimNum) || SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNum)) {
                continue;
            }
            dimPutInXml(modelCache, cube, dimNum);
        }
        // The single measure sums fvalue, the first column of every cube input's row meta.
        cube.addElement("Measure")
                .addAttribute("name", "va")
                .addAttribute("column", "fvalue")
                .addAttribute("aggregator", "sum");
        return doc.asXML();
    }

    /**
     * The foreignKey must match the cube input's column name for the dimension; both come from
     * getDimAlias.
     */
    private void dimPutInXml(IModelCacheHelper modelCache, Element cube, String dimNum) {
        Dimension dimension = modelCache.getDimension(dimNum);
        cube.addElement("DimensionUsage")
                .addAttribute("name", dimension.getShortNumber())
                .addAttribute("foreignKey", this.getDimAlias(dimension));
    }

    /**
     * The alias is the dimension number. It names the cube input columns and the DimensionUsage
     * foreign keys, so both change together.
     */
    private String getDimAlias(Dimension dimension) {
        return dimension.getNumber();
    }
}
