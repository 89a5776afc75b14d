/*
 * Builds the trace-back view of a business rule for one report cell and runs the OLAP queries that
 * fill it. The entry point picks the first cached rule whose left-hand members match the cell.
 * createReportShowBizRuleBo then records the left cell's value and, for each right-hand item of
 * the formula, a resolved member scope and its values. A value comes from a direct query
 * (queryList), a rule-driven query (queryByRule), or a one-rule trial calculation (singleCalc) on
 * a formula cut down to the relevant sub-expression. For analysis canvases, a per-dataset
 * AnalysisContext is put into OlapContext before each such query and cleared in a finally block.
 * The file also expands aggregated metric cells into leaf-member queries and filters rules by
 * query scope.
 */
package kd.epm.eb.olap.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.AggType;
import kd.epm.eb.common.enums.RealDataType;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.pojo.CellPojo;
import kd.epm.eb.common.pojo.OlapPojo;
import kd.epm.eb.common.rule.ruleFunction.MemberRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OlapUtils;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AbstractFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IfExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.OtherFun;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisit;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisitContext;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisitResult;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Holds only static methods and no fields, so calls share nothing except the model caches and the
 * OlapContext analysis state they set and clear.
 */
public class ShowBizRuleUtils {

	/**
	 * Finds the dataset from the cell's account member, then requires the cell to name exactly as
	 * many dimensions as that dataset has before delegating. For example, an 8-dimension dataset
	 * with a 7-entry map returns null without looking at any rule. The map must hold an account
	 * entry that resolves in the model cache.
	 */
	public static ReportShowBizRuleBo getReportShowBizRuleBo(Map<String, String> dimensionAndMemberNumberMap,
												             Long modelIdLong,
												             AnalysisContext analysisContext) {
		//报表单元格科目维成员
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
		Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, dimensionAndMemberNumberMap.get(SysDimensionEnum.Account.getNumber()));
		//算法数据集下的所有维度
		List<Dimension> dimensionList = modelCacheHelper.getDimensionList(accountMember.getDatasetId());
		// Only the counts are compared, not the dimension numbers themselves.
		if (dimensionList.size() != dimensionAndMemberNumberMap.size()) {
			//维度规则校验，数据集下的维度与已维值下的维度数量不一致，不执行取数规则
			return null;
		}
		return getReportShowBizRuleBo(dimensionAndMemberNumberMap, accountMember.getDatasetId(), modelIdLong, analysisContext);
	}

	/**
	 * Scans the business model's cached rules in list order and returns the bo for the first one
	 * that matches, so rule order decides which rule is shown when several match. It returns null
	 * when no rule matches or when the budget period member is "_".
	 */
	public static ReportShowBizRuleBo getReportShowBizRuleBo(Map<String, String> dimensionAndMemberNumberMap, Long dataSetIdLong, Long modelIdLong, AnalysisContext analysisContext) {
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
		String budgetPeriodMemberNumberString = dimensionAndMemberNumberMap.get(SysDimensionEnum.BudgetPeriod.getNumber());

		if (StringUtils.isNotBlank(budgetPeriodMemberNumberString)
				&&budgetPeriodMemberNumberString.equals("_")) {
			return null;
		}

		// The business model is looked up from the dataset, so rules of other datasets in the same
		// model are also scanned.
		Long busModelIdLong = modelCacheHelper.getBusModelByDataSet(dataSetIdLong);
		//该业务模型下所有的公式信息
		List<RuleDto> ruleDtoList = RuleCacheService.getInstance().listRuleFromLocalCache(busModelIdLong).getRuleDtoList();
		// Computed once per cell and reused for every rule, because it depends only on the cell's
		// members.
		boolean leafBoolean = ShowBizRuleUtils.leafBoolean(dimensionAndMemberNumberMap, modelCacheHelper, busModelIdLong);
		//循环校验公式左值，判定单元格是否与公式相关
		for (RuleDto ruleDto : ruleDtoList) {
			LeafFeature leafFeature = ruleDto.getLeafFeature();
			Map<String, Set<String>> leftDimensionAndMemberNumberMap = ruleDto.getLeftMembers();
			// A rule matches when its leaf feature is compatible with the cell and, on each
			// dimension it constrains, the cell's member is in the rule's left set.
			if (hasRelationBoolean(dimensionAndMemberNumberMap, leftDimensionAndMemberNumberMap, leafBoolean, leafFeature)) {
				// A LEAF rule that fails here does not end the search; the loop moves on so that a
				// later rule can still match the same cell.
				if (ruleDto.getLeafFeature() == LeafFeature.LEAF && ShowBizRuleUtils.containVirtualMemberBoolean(dimensionAndMemberNumberMap, modelCacheHelper)) {
					//公式只能作用于全部是基础成员的环境
					continue;
				}
				//有公式信息，则返回对应的反查bo
				return createReportShowBizRuleBo(modelIdLong, null,dimensionAndMemberNumberMap, ruleDto , analysisContext);
			}
		}
		//校验不通过，则无反查公式
		return null;
	}

	/**
	 * 判定是否包含虚拟成员
	 * @param dimensionAndMemberNumberMap 维度非加载方案维度已维值
	 * @param modelCacheHelper 模型级别算法缓存
	 * @return 包含虚拟成员，返回true，不包含反之。
	 */
	public static boolean containVirtualMemberBoolean(Map<String, String> dimensionAndMemberNumberMap, IModelCacheHelper modelCacheHelper) {
		// The set of view-member numbers is rebuilt for each dimension, and the method stops at
		// the first dimension whose cell member is one of them. An empty map returns false.
		for (Map.Entry<String, String> entry: dimensionAndMemberNumberMap.entrySet()) {
			Set<String> virtualMemberNumberStringSet = modelCacheHelper.getDimension(entry.getKey()).getViewMember()
					.stream()
					.map(BaseCache::getNumber)
					.collect(Collectors.toSet());
			if (virtualMemberNumberStringSet.contains(entry.getValue())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the rule's identity, formula and functions into a new bo and resolves the main
	 * dimension number. The left member key is read from the database, and the left dataset comes
	 * from the account member, with a KDBizException if that member is unknown. The dataset's
	 * views are loaded, and appendInMemberBo then fills the left and right members. templateId is
	 * passed through to the trial query and is null on the single-cell path above.
	 */
	public static ReportShowBizRuleBo createReportShowBizRuleBo(Long modelId,
																Long templateId ,
																Map<String, String> leftMemberMap,
													        RuleDto ruleDto, AnalysisContext analysisContext) {

		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		ReportShowBizRuleBo reportShowBizRuleBo = new ReportShowBizRuleBo();
		reportShowBizRuleBo.setId(ruleDto.getId());
		reportShowBizRuleBo.setName(ruleDto.getName());
		reportShowBizRuleBo.setFormulaString(ruleDto.getFormulaString());
		reportShowBizRuleBo.setNumber(ruleDto.getNumber());
		reportShowBizRuleBo.setMainDimensionNum(modelCache.getDimension(ruleDto.getMainDimensionId()).getNumber());
		reportShowBizRuleBo.setFunction(ruleDto.getFunctions());
		String leftMemberKey = getLeftMemberKey(ruleDto);
		Long leftDataSetId = getCurrentDataSetId(modelCache, leftMemberMap);
		Map<String, Long> viewMap = modelCache.getViewsByDataSet(leftDataSetId);
		appendInMemberBo(ruleDto, reportShowBizRuleBo, templateId, modelCache, leftMemberKey, leftDataSetId, viewMap, leftMemberMap, analysisContext);
		return reportShowBizRuleBo;
	}

	/**
	 * 添加入参成员信息
	 */
	private static void appendInMemberBo(RuleDto ruleDto, ReportShowBizRuleBo reportShowBizRuleBo,
										 Long templateId , IModelCacheHelper modelCache
			, String leftMemberKey, Long leftDataSetId, Map<String, Long> viewMap,
										 Map<String, String> leftMemberMap, AnalysisContext analysisContext ) {
		//左边成员维度与成员维度对集合
		Map<String, Set<String>> leftMemberCollect = leftMemberMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, v -> Sets.newHashSet(v.getValue())));
		reportShowBizRuleBo.setLeftMemberCollect(leftMemberCollect);
		reportShowBizRuleBo.setLeftDataSetId(leftDataSetId);
		reportShowBizRuleBo.setViewMap(viewMap);
		//增加透视分析的入参
		reportShowBizRuleBo.setAnalysisContext(analysisContext);
		//左边成员
		ReportShowBizRuleMemberBo leftMemberBo = convertToBo(leftDataSetId
				, reportShowBizRuleBo.getMainDimensionNum()
				, modelCache
				, leftMemberKey, leftMemberCollect, null);

		// The model id is read back from the cache object rather than passed in, so every query
		// below uses the cache's model.
		Long modelId = modelCache.getModelobj().getId();
		Long bizCtrlRangeId = ruleDto.getBizCtrlRangeId();

		// The leaf check looks members up under the rule's control-range id. A non-leaf or unknown
		// member means no stored cell exists, so the value is computed through the template's
		// rules; otherwise the stored cell is read. Either way only the first returned cell's
		// value is kept for the left side.
		if (!ShowBizRuleUtils.leafBoolean(modelId, leftMemberBo.getDimNumberToMemberNumber(), bizCtrlRangeId)) {
			//存在非叶子成员，按规则试算，执行结果写出一条金额信息
			List<CellPojo> cellPojo = ShowBizRuleUtils.getCellPojo(modelId, templateId, ruleDto, viewMap
					, leftMemberBo.getDimToMemMap(), analysisContext);
			if (!cellPojo.isEmpty()) {
				leftMemberBo.addValue(cellPojo.get(0).getValueString());
			}
		} else {
			//传入维度成员全是叶子成员，直接查询入参（左边）单元格，写出一条金额信息
			List<CellPojo> cellPojo = ShowBizRuleUtils.getCellPojo(leftMemberBo.getDimToMemMap(), modelId, leftMemberBo.getDataSetId(), analysisContext);
			if (!cellPojo.isEmpty()) {
				leftMemberBo.addValue(cellPojo.get(0).getValueString());
			}
		}
		reportShowBizRuleBo.setLeftMember(leftMemberBo);
		// Right members are appended below in the same order as ruleDto.getRuleRightItemDto().
		reportShowBizRuleBo.setRightMembers(new ArrayList<>(16));
		//公式右值，循环右边成员
		List<RuleRightItemDto> ruleRightItemDtoList = ruleDto.getRuleRightItemDto();
		Map<String, Integer> offsetMap = ruleDto.getOffsetMap();
		// Collectors.toMap throws IllegalStateException if two functions share a function key.
		Map<String,RuleFunction> functionMap = ruleDto.getFunctions().stream().collect(Collectors.toMap(RuleFunction::getFunctionKey,v->v));
		for (RuleRightItemDto itemDto : ruleRightItemDtoList) {
			// The filtered reference map takes priority; the raw reference map is the fallback
			// only when the filtered one is null.
			Map<String, Set<String>> dimToMemberPair = itemDto.getFilterRefMemberMap();
			if (dimToMemberPair == null) {
				dimToMemberPair = itemDto.getRefMemberMap();
			}
			// Falls back to the left dataset when the item names no account member, so items that
			// reference other datasets are queried there.
			Long currDataSetId = getCurrentDataSetId(modelCache, dimToMemberPair, leftDataSetId);
			//上期数等公式，需要根据分析的维度做二次处理。 还有是否是取数公式都在此处统一处理。
			Map<String, Set<String>> currMemberMap = analyzeRealMemberMap(modelCache, itemDto, offsetMap, functionMap, currDataSetId, leftMemberMap, dimToMemberPair, leftDataSetId, ruleDto.getViewMap());
			ReportShowBizRuleMemberBo rightMemberBo = convertToBo(currDataSetId
					,reportShowBizRuleBo.getMainDimensionNum()
					,modelCache
					,itemDto.getMemberKey(), currMemberMap, itemDto);
			//作为右值的成员包含聚合分析则执行试算（包括维度列表成员，展示到子级）
			boolean aggBoolean = AggType.needAlgoCalc(rightMemberBo.getAggType());

			if (aggBoolean) {
				// The finally block always clears OlapContext, even when no analysis context was
				// set or singleCalc throws, so no analysis state leaks into later queries on the
				// same thread.
				try {
					AlgoCalcRequest request = new AlgoCalcRequest();
					request.setModelId(modelId);
					request.setDatasetId(leftDataSetId);
					// The formula is rewritten to "left = parent expression of this item", so
					// singleCalc yields the value that this right item alone contributes at the
					// left cell.
					String mockFormulaStr = getMockFormulaString(ruleDto.getFormulaString(), itemDto.getMemberKey(), functionMap);
					RuleDto mockRuleDto = (RuleDto)new FormulaStrProxyHandler(ruleDto, mockFormulaStr).bind();
					request.setRules(Lists.newArrayList(mockRuleDto));
					// Member info is the left scope and the dataset is the left dataset, so the
					// trial result is addressed at the left cell, not at the right item's cells.
					request.setMemberInfo(leftMemberCollect);
					request.setViewMap(ruleDto.getViewMap());
					//增加透视分析的入参
					if(analysisContext != null) {
						Options options = new Options();
						options.setUseAnalysis(true);
						options.setUseAlgoAgg(false);
						request.setOptions(options);
						// This can be null when the canvas has no dataset for the left dataset,
						// and the null is then stored in OlapContext as it is.
						AnalysisContext newAnalysisContext = getAnalysisContext(analysisContext, leftDataSetId);

						OlapContext.setAnalysisContext(newAnalysisContext);
					}
					// Runs before singleCalc so that the request's rules are narrowed against the
					// model cache first.
					OlapManager.getInstance().filterRulesRangeMember(request, modelCache);
					// singleCalc
					List<BGCell> bgCells = OlapManager.getInstance().singleCalc(request);
					List<CellPojo> cellPojo = trans(bgCells);
					if (!cellPojo.isEmpty()) {
						rightMemberBo.addValue(cellPojo.get(0).getValueString());
					}
				}finally {
					OlapContext.clearAnalysisContext();
				}
			} else {
				//不包含则查询已维值单元格（包括维度列表成员，不展示到子级）
				List<CellPojo> cellPojo = ShowBizRuleUtils.getCellPojo(rightMemberBo.getDimToMemMap(), modelId, rightMemberBo.getDataSetId(), analysisContext);
				if (!cellPojo.isEmpty()) {
					for (CellPojo pojo : cellPojo) {
						// Only the first metric member of the item is checked. When it has a date
						// data type, each raw value is converted to a date string; otherwise
						// values are kept as returned.
						Optional<String> first = rightMemberBo.getDimToMemMap().get(SysDimensionEnum.Metric.getNumber()).stream().findFirst();
						if (first.isPresent()) {
							Member member = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, first.get());
							if (MetricDataTypeEnum.isDate(member.getDatatype())) {
								rightMemberBo.addValue(ConvertUtils.toDateString(ConvertUtils.from(pojo.getValueString())));
							} else {
								rightMemberBo.addValue(pojo.getValueString());
							}
						} else {
							rightMemberBo.addValue(pojo.getValueString());
						}
					}
				}
			}
			reportShowBizRuleBo.getRightMembers().add(rightMemberBo);
		}
	}

	/**
	 * Expects the parsed formula's top node to be a BinaryExpr with the target on the left and the
	 * expression on the right, since both casts rely on it. If the key is missing, the formula is
	 * null or the match has no parent, the formula is returned unchanged. Example: for "A = B + C
	 * * D" with the key on C, the match's parent is C * D and the result is "A = C * D". For "A =
	 * C", the match is the whole right side, no parent is found, and "A = C" comes back.
	 */
	private static String getMockFormulaString(String formulaString, String funKey,
											   Map<String, RuleFunction> functionMap) {

		if (formulaString == null || funKey == null) {
			return formulaString;
		}
		Parse2RPN parse2RPN = new Parse2RPN(formulaString);
		parse2RPN.parse();
		IExpress expr = parse2RPN.getExpr();
		final IExpress right = ((BinaryExpr) expr).getRight();
		IExpress currExpress = dfs(right, funKey, functionMap);
		if (currExpress == null) {
			return formulaString;
		}
		List<IExpress> parent = new ArrayList<>();
		// An OtherFun match is kept whole instead of being replaced by its parent, so the mock
		// formula keeps that function call itself.
		if (currExpress instanceof OtherFun) {
			parent.add(currExpress);
		} else {
			getParent(right, currExpress, parent);
		}

		if (parent.isEmpty()) {
			return formulaString;
		}

		FormulaVisit formulaVisit = new FormulaVisit();
		FormulaVisitResult leftResult = formulaVisit.visit(((BinaryExpr) expr).getLeft(), new FormulaVisitContext());
		// Only parent.get(0) is rendered. Because getParent adds just the direct parent of the
		// match, the list never grows past one node.
		FormulaVisitResult rightResult = formulaVisit.visit(parent.get(0), new FormulaVisitContext());
		return leftResult.getFormulaStr() + " = " + rightResult.getFormulaStr();
	}

	/**
	 * With an empty function map, OtherFun nodes can never match, so only AbstractFun keys and
	 * MdxMemberExpr names are searched.
	 */
	public static String getMockFormulaString(String formulaString, String funKey) {
		return getMockFormulaString(formulaString, funKey, new HashMap<>(16));
	}

	/**
	 * Compares nodes by reference and returns true only when express is the sought node itself.
	 * The node just above the match therefore adds itself, but its own call still returns false,
	 * so higher ancestors are never added.
	 */
	private static boolean getParent(IExpress express, IExpress needFindExpr, List<IExpress> parent) {
		if (needFindExpr == express) {
			return true;
		}
		if (express instanceof BinaryExpr) {
			if (getParent(((BinaryExpr) express).getLeft(), needFindExpr, parent)
					|| getParent(((BinaryExpr) express).getRight(), needFindExpr, parent)) {
				parent.add(express);
			}
		} else if (express instanceof IfExpr) {
			if (getParent(((IfExpr)express).getCondition(), needFindExpr, parent)
					|| getParent(((IfExpr)express).getLeft(), needFindExpr, parent)
			  || getParent(((IfExpr)express).getRight(), needFindExpr, parent)) {
				parent.add(express);
			}
		}
		else if (express instanceof AbstractFun
			&& ((AbstractFun) express).getChildren() != null) {
			for (IExpress child : ((AbstractFun) express).getChildren()) {
				boolean is = getParent(child, needFindExpr, parent);
				if (is) {
					parent.add(express);
					break;
				}
			}
		}
		return false;
	}

	/**
	 * Depth-first search that returns the first match or null. It visits left before right, an
	 * IfExpr's condition before its branches, and function children in order. An AbstractFun is
	 * tested on its own key before its children are searched. An MdxMemberExpr matches on its
	 * name, and an OtherFun matches when its function's "accountmemberkey" value equals funKey.
	 */
	private static IExpress dfs(IExpress express, String funKey, Map<String,RuleFunction> functionMap) {
		if (express instanceof BinaryExpr) {
			return Optional.ofNullable(dfs(((BinaryExpr) express).getLeft(), funKey, functionMap)).orElseGet(
				() -> dfs(((BinaryExpr) express).getRight(), funKey, functionMap));

		}
		else if (express instanceof IfExpr) {
			return Optional.ofNullable(
					Optional.ofNullable(dfs(((IfExpr) express).getCondition(), funKey, functionMap))
						.orElseGet(() -> dfs(((IfExpr) express).getLeft(), funKey, functionMap))
				).orElseGet(() -> dfs(((IfExpr) express).getRight(), funKey, functionMap));
		}
		else if (express instanceof AbstractFun) {
			if (funKey.equals(((AbstractFun) express).getFunKey())) {
				return express;
			} else if (((AbstractFun) express).getChildren() != null) {
				for(IExpress child: ((AbstractFun)express).getChildren()){
					IExpress ex = dfs(child, funKey, functionMap);
					if (ex != null) {
						return ex;
					}
				}
			}
		} else if (express instanceof MdxMemberExpr) {
			if (funKey.equals(((MdxMemberExpr) express).getName())) {
				return express;
			}
		} else if (express instanceof OtherFun) {
			String functionKey = ((OtherFun) express).getFunctionKey();

			RuleFunction ruleFunction = functionMap.get(functionKey);
			// An OtherFun whose key is absent from functionMap is treated as no match, not as an
			// error.
			if (ruleFunction != null) {
				Map<String, Object> allVal = ruleFunction.getAllValues();
				String memberKey = (String)allVal.get("accountmemberkey");
				if (funKey.equals(memberKey)) {
					return express;
				}
			}
		}

		return null;
	}

	/**
	 * Builds the member scope of one right item over every dimension of its dataset. In the first
	 * pass, an offset budget period becomes the left period shifted by the offset, and other
	 * dimensions outside the skip list copy the item's reference members. The remaining dimensions
	 * take the left cell's member, or the dimension's none member when the left cell has none. In
	 * the second pass, each skip dimension is recomputed from the item's reference function when
	 * that function exists.
	 */
	private static Map<String, Set<String>> analyzeRealMemberMap(IModelCacheHelper modelCache, RuleRightItemDto itemDto, Map<String, Integer> offsetMap, Map<String, RuleFunction> functionMap,Long currDataSetId,
		Map<String, String> leftMemberMap, Map<String, Set<String>> dimToMemberPair, Long leftDataSetId,Map<String, Long> viewMap) {
		String memberKey = itemDto.getMemberKey();
		Integer offsetSize = offsetMap.get(memberKey);
		List<Dimension> currentDimensionList = modelCache.getDimensionList(currDataSetId);
		Map<String, Set<String>> currMemberMap = new HashMap<>(16);
		// 优化点：公式右值涉及的查询维度：1.当前维度本身ref维值 2.跳过维度列表集合
		//    当前维度本身无ref维值：if 无跳过查询维度 应用左值源成员， else 应用ref公式以及跳过查询维度处理
		List<String> needAnalyzeDim = LambdaUtils.get(() -> {
			// A null skip list is treated as empty, so every dimension with reference members uses
			// them directly.
			if (itemDto.getSkipDimList() == null) {
				return Collections.emptyList();
			} else {
				return itemDto.getSkipDimList();
			}
		});

		for (Dimension dimension : currentDimensionList) {
			//若当前年份维度，且实际年份有偏移，则先按照当前年份-偏移年计算结果
			if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber()) && (offsetSize != null && offsetSize != 0)) {
				String memberNumber = leftMemberMap.get(dimension.getNumber());
				Member memberOffset = modelCache.getMemberOffset(SysDimensionEnum.BudgetPeriod.getNumber(), memberNumber, offsetSize);
				if (memberOffset != null) {
					currMemberMap.put(dimension.getNumber(), Sets.newHashSet(memberOffset.getNumber()));
				}

				continue;
			}

			Set<String> memberNumber = dimToMemberPair.get(dimension.getNumber());
			// A skip dimension's reference members are never copied here. It starts from the left
			// member and is replaced in the second pass only if a reference function is found.
			if (!needAnalyzeDim.contains(dimension.getNumber())) {
				if (memberNumber != null) {
					// Copied into a new set so that later changes to the scope cannot change the
					// rule's own reference map.
					currMemberMap.put(dimension.getNumber(), new HashSet<>(memberNumber));
					continue;
				}
			}
			String leftMember = leftMemberMap.get(dimension.getNumber());
			//左边维度没有值，默认对应维度的“无”成员。
			if (StringUtils.isBlank(leftMember)) {
				leftMember = dimension.getNoneNumber();
			}
			currMemberMap.put(dimension.getNumber(), Sets.newHashSet(leftMember));
		}
		//跳过维度集合需要特殊处理
		for (Dimension dimension : currentDimensionList) {
			if (!needAnalyzeDim.contains(dimension.getNumber())) {
				continue;
			}
			String refFunctionKey = itemDto.getRefFunctionKey();
			//dimension.getNumber() 有refFunctionKey解析处理
			RuleFunction ruleFunction = functionMap.get(refFunctionKey);

			if (ruleFunction != null) {
				Map<String, Long> currViewMap;
				// The rule's view map applies only to its own dataset; any other dataset uses the
				// views cached for that dataset.
				if (currDataSetId.equals(leftDataSetId)) {
					currViewMap = viewMap;
				} else {
					currViewMap = modelCache.getViewsByDataSet(currDataSetId);
				}
				String dimensionNumber = dimension.getNumber();
				//成员函数：维度与当前维度不同，且嵌套函数的维度与当前维度相同
				if (checkMemberChildFunctionDimNum(ruleFunction, dimensionNumber)) {
					//右值公式取数维度可能带有特殊公式，如当期/当年特殊公式等函数，这些默认按照左边成员进行处理。
					//若函数公式有成员，则按照成员处理，否则按照左边成员处理
					Map<String, FormulaMemberDto> formulaMemberMap = itemDto.getFormulaMemberList()
							.stream()
							.collect(Collectors.toMap(FormulaMemberDto::getDimNumber, x -> x));
					FormulaMemberDto formulaMemberDto = formulaMemberMap.get(dimensionNumber);
					if (formulaMemberDto != null) {
						currMemberMap.put(dimensionNumber, Sets.newHashSet(formulaMemberDto.getNumber()));
					}else {
						String leftMember = leftMemberMap.get(dimensionNumber);
						//左边维度没有值，默认对应维度的“无”成员。
						if (StringUtils.isBlank(leftMember)) {
							leftMember = dimension.getNoneNumber();
						}
						currMemberMap.put(dimensionNumber, Sets.newHashSet(leftMember));
					}
					continue;
				}

				// Receives the partly built scope, so the result can depend on first-pass values
				// and on skip dimensions handled earlier in this loop.
				Set<String> analyzeRealMember = ruleFunction.analyzeRealMember(modelCache, currViewMap, dimensionNumber, currMemberMap, leftMemberMap, currDataSetId, itemDto.isYvRelationHasMem());
				//ref函数分析不到对应成员，则移出该维度
				if (analyzeRealMember.isEmpty()) {
					// Removing the dimension leaves it without members, which convertToBo later
					// reports by setting canTraceBack to false.
					currMemberMap.remove(dimensionNumber);
				} else {
					currMemberMap.put(dimensionNumber, analyzeRealMember);
				}
			}

		}
		return currMemberMap;
	}

	/**
	 * 成员函数的维度与当前维度不同，且嵌套函数的维度与当前维度相同时返回true
	 */
	private static boolean checkMemberChildFunctionDimNum(RuleFunction ruleFunction, String dimNumber) {
		if (ruleFunction instanceof MemberRuleFunction) {
			Map<String, Object> allVals = ruleFunction.getAllVals();
			String memFuncDimNum = (String) allVals.get(FunctionItemEnum.DIMENSIONLIST.getKey());
			if (dimNumber.equals(memFuncDimNum)) {
				return false;
			}
			if (allVals.containsKey(FunctionItemEnum.STRINGFUN.getKey())) {
				String funStr = (String) allVals.get(FunctionItemEnum.STRINGFUN.getKey());
				RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
				Map<String, Object> _allVals = childFun.getAllVals();
				String _childFuncDimNum = (String) _allVals.get(FunctionItemEnum.DIMENSIONLIST.getKey());
				if (memFuncDimNum.equals(_childFuncDimNum)) {
					return false;
				}
				if (dimNumber.equals(_childFuncDimNum)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Walks the dataset's dimensions in cache order. The main dimension's first member gives the
	 * display name, and the account member gives the account name only when the account is not the
	 * main dimension. Each dimension with exactly one member goes into the single-member map, and
	 * any dimension with zero or several members sets canTraceBack to false. A null right item
	 * marks the bo as the left side, with SUM aggregation and BigDecimal data type.
	 */
	private static ReportShowBizRuleMemberBo convertToBo(Long dataSetId, String mainDimensionNum, IModelCacheHelper modelCache, String memberKey, Map<String, Set<String>> memberMap,
			RuleRightItemDto ruleRightItemDto) {
		ReportShowBizRuleMemberBo reportShowBizRuleMemberBo = new ReportShowBizRuleMemberBo();
		reportShowBizRuleMemberBo.setDataSetId(dataSetId);
		// query order : dimension number
		reportShowBizRuleMemberBo.setDimensionNums(modelCache.getDimensionNums(dataSetId));
		//各维度对应的源成员，查询源成员
		HashMap<String, String> dimNumberToMemberNumber = new HashMap<>(16);
		Long busModelByDataSet = modelCache.getBusModelByDataSet(dataSetId);
		for (String dimensionNum : reportShowBizRuleMemberBo.getDimensionNums()) {
			Set<String> currentMemberNumberSet = memberMap.get(dimensionNum);
			if (mainDimensionNum.equals(dimensionNum)) {
				// The name is looked up in any view of the dataset's business model, because the
				// main dimension member may come from a view.
				String memberName = modelCache.getMemberByAnyView(busModelByDataSet,dimensionNum,currentMemberNumberSet.iterator().next()).getName();
				reportShowBizRuleMemberBo.setName(memberName);
			} else if (SysDimensionEnum.Account.getNumber().equals(dimensionNum) && currentMemberNumberSet != null) {
				String memberName = modelCache.getMember(dimensionNum,null,currentMemberNumberSet.iterator().next()).getName();
				reportShowBizRuleMemberBo.setAccountName(memberName);
			}
			if (currentMemberNumberSet != null && currentMemberNumberSet.size() == 1) {
				dimNumberToMemberNumber.put(dimensionNum, currentMemberNumberSet.iterator().next());
			} else {
				reportShowBizRuleMemberBo.setCanTraceBack(false);
			}
		}
		reportShowBizRuleMemberBo.setDimNumberToMemberNumber(dimNumberToMemberNumber);
		reportShowBizRuleMemberBo.setDimToMemMap(memberMap);
		reportShowBizRuleMemberBo.setMemberKey(memberKey);
		if (ruleRightItemDto != null) {
			reportShowBizRuleMemberBo.setAggType(AggType.getByIndex(ruleRightItemDto.getAggType()));
			reportShowBizRuleMemberBo.setDataType(ruleRightItemDto.getDataType());
			reportShowBizRuleMemberBo.setRefFunctionKey(ruleRightItemDto.getRefFunctionKey());
		} else {
			reportShowBizRuleMemberBo.setLeft(true);
			reportShowBizRuleMemberBo.setAggType(AggType.SUM);
			reportShowBizRuleMemberBo.setDataType(RealDataType.BigDecimal);
		}
		return reportShowBizRuleMemberBo;
	}

	/**
	 * Throws a localized KDBizException naming the account number when that account member is not
	 * in the cache.
	 */
	private static Long getCurrentDataSetId(IModelCacheHelper modelCache, Map<String, String> dimensionAndMemberNumberMap) {

		Member accountMemb = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null
				, dimensionAndMemberNumberMap.get(SysDimensionEnum.Account.getNumber()));
		if (accountMemb == null) {
			throw new KDBizException(ResManager.loadResFormat("获取科目成员%1失败。", "BizRuleOptimizePlugin_2"
					, "epm-eb-formplugin", dimensionAndMemberNumberMap.get(SysDimensionEnum.Account.getNumber())));
		}
		return accountMemb.getDatasetId();
	}

	/**
	 * When the scope has several account members, the dataset of whichever one the set iterates
	 * first is used.
	 */
	private static Long getCurrentDataSetId(IModelCacheHelper modelCache, Map<String, Set<String>> cellScope,Long leftDataSetId ) {
		// 科目成员为空时沿用左边数据集
		Long currentDataSetId = leftDataSetId;
		Set<String> accountMembers = cellScope.get(SysDimensionEnum.Account.getNumber());
		if (CollectionUtils.isNotEmpty(accountMembers)) {
			Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, accountMembers.iterator().next());
			currentDataSetId = accountMember.getDatasetId();
		}
		return currentDataSetId;
	}



	/**
	 * Reads the memberkey column of the rule's row in eb_bizrulesetacc where isleft is true.
	 */
	private static String getLeftMemberKey(RuleDto ruleDto) {
		DynamicObject leftObj = QueryServiceHelper.queryOne("eb_bizrulesetacc", "memberkey"
				, new QFilter[] { new QFilter("isleft", "=", true), new QFilter("ruleid", "=", ruleDto.getId()) });
		return leftObj.getString("memberkey");
	}

	/**
	 * 判定维度成员是否全部存在且为叶子成员
	 *
	 * @param allDimensionAndMemberNumberMap 维度非加载方案维度已维值
	 * @param modelCacheHelper 模型级别算法缓存
	 * @param busModelIdLong 业务模型id
	 * @return 成员不存在、非叶子成员或来源为不可见成员时返回false，否则返回true
	 */
	public static boolean leafBoolean(Map<String, String> allDimensionAndMemberNumberMap
			, IModelCacheHelper modelCacheHelper, Long busModelIdLong) {
		for (Map.Entry<String, String> entry: allDimensionAndMemberNumberMap.entrySet()) {
			Member member = modelCacheHelper.getMemberByAnyView(busModelIdLong,entry.getKey(), entry.getValue());
			if (member == null) {
				return false;
			}
			if (!member.isLeaf() || MemberSourceEnum.COSMIC_INVISIBLE.getIndex().equals(member.getSource())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Unlike the overload above, this one looks members up under the given control-range id and
	 * does not check member source. An empty map also returns true.
	 */
	public static boolean leafBoolean(Long modelIdLong, Map<String, String> allDimensionAndMemberNumberMap,Long bizCtrlRangeId) {
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
		for (Map.Entry<String, String> entry : allDimensionAndMemberNumberMap.entrySet()) {
			Member member = modelCacheHelper.getMemberByAnyView(bizCtrlRangeId, entry.getKey(), entry.getValue());
			if (member == null || !member.isLeaf()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 判定左边表格单元格成员是否和业务控制角度实例单元格成员有关系
	 *
	 * @param allDimensionAndMemberNumberMap 维度非加载方案维度已维值
	 * @param leftDimensionAndMemberNumberMap 业务控制角度实例左边维度成员
	 * @param leafBoolean false 表格成员存在非叶子成员或不可见成员，则左表公式对象必为非叶子或全部
	 * 						true 表格成员均为叶子成员，业务角度对象存在 叶子和全部的情况，则均可满足
	 * @param leafFeature 公式对象特征 叶子、非叶子、全部
	 * @return 左值单元格成员和业务控制角度实例左边维度，对应关系含义是否相同
	 */
	public static boolean hasRelationBoolean(Map<String, String> allDimensionAndMemberNumberMap
			, Map<String, Set<String>> leftDimensionAndMemberNumberMap
			, Boolean leafBoolean, LeafFeature leafFeature) {
		for (Map.Entry<String, String> entry: allDimensionAndMemberNumberMap.entrySet()) {
			if (!leafBoolean && leafFeature == LeafFeature.LEAF) {
				return false;
			}
			if (leafBoolean && leafFeature == LeafFeature.NOTLEAF) {
				return false;
			}
			Set<String> formulaMemberStringSet = leftDimensionAndMemberNumberMap.get(entry.getKey());
			// A dimension the rule leaves empty or unset places no constraint on the cell.
			if (CollectionUtils.isNotEmpty(formulaMemberStringSet) && !formulaMemberStringSet.contains(entry.getValue())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads stored cells for the given scope. It returns an empty list when checkDimensionNoError
	 * reports true for the dataset's dimensions. Without an analysis context it uses queryList;
	 * otherwise it uses a rule query with no rules and no views under a dataset-specific analysis
	 * context.
	 */
	private static List<CellPojo> getCellPojo(Map<String, Set<String>> dimensionAndMemberStringSetMap, Long modelIdLong, Long dataSetId, AnalysisContext analysisContext) {
		QueryRequest request = new QueryRequest();
		request.setModelId(modelIdLong);
		request.setDatasetId(dataSetId);
		request.setMemberInfo(dimensionAndMemberStringSetMap);
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelIdLong);
		List<Dimension> dimensionList = modelCache.getDimensionList(dataSetId);
		if(OlapManager.getInstance().checkDimensionNoError(dimensionList,dimensionAndMemberStringSetMap)){
			return Collections.emptyList();
		}
		List<BGCell> bgCellList;
		if(analysisContext == null) {
			bgCellList = OlapCommService.getInstance().queryList(request);
		}else{
			try {
				AnalysisContext newAnalysisContext = getAnalysisContext(analysisContext, dataSetId);
				OlapContext.setAnalysisContext(newAnalysisContext);
				AlgoCalcRequest request1 = buildAnalysisRequest(newAnalysisContext, modelIdLong, dataSetId
						, Collections.emptyMap(), dimensionAndMemberStringSetMap, Collections.emptyList());
				bgCellList = OlapCommService.getInstance().queryByRule(request1);
			}finally {
				OlapContext.clearAnalysisContext();
			}
		}
		return trans(bgCellList);
	}

	/**
	 * The argument must be non-null. The returned context carries the canvas dataset's cube id and
	 * sequence for the given dataset, or null when the canvas box has no such dataset.
	 */
	public static AnalysisContext getAnalysisContext( AnalysisContext analysisContext, long datasetId) {
		AnalysisContext newAnalysisContext = null;
		Long canvasId = analysisContext.getAnalysisCanvasId();
		Long boxId = analysisContext.getAnalysisBoxId();
		AnalysisCanvasDataset canvasDataset = AnalysisCubeService.getInstance().getAnalysisDataset(canvasId, boxId, datasetId);
		if(canvasDataset != null){
			newAnalysisContext = new AnalysisContext(canvasDataset.getAnalysisCubeId(), canvasId, boxId , canvasDataset.getSeq());
		}
		return newAnalysisContext;
	}

	/**
	 * Options that enable analysis and turn off algorithm aggregation are set only for a non-null
	 * context. A request built from a null context therefore keeps its default options.
	 */
	private static AlgoCalcRequest buildAnalysisRequest(AnalysisContext analysisContext
			, long modelId, long datasetId, Map<String,Long> viewMap
			, Map<String, Set<String>> queryDim, List<RuleDto> requestRules) {
		AlgoCalcRequest request = new AlgoCalcRequest();
		request.setModelId(modelId);
		request.setDatasetId(datasetId);
		request.setRules(requestRules);
		request.setMemberInfo(queryDim);
		request.setViewMap(viewMap);
		//增加透视分析的入参
		if(analysisContext != null) {
			Options options = new Options();
			options.setUseAnalysis(true);
			options.setUseAlgoAgg(false);
			request.setOptions(options);
		}
		return request;
	}


	/**
	 * Computes values through rules instead of reading stored cells. The dataset comes from the
	 * first account member, and an empty account set gives an empty list. The rules directly
	 * attached to the template are narrowed to those whose left members overlap the scope. A
	 * view-aware request is used only when viewMap is non-empty.
	 */
	public static List<CellPojo> getCellPojo(Long modelIdLong, Long templateIdLong, RuleDto ruleDto, Map<String, Long> viewMap, Map<String, Set<String>> dimensionAndMemberStringSetMap, AnalysisContext analysisContext) {
		Set<String> accountNums = dimensionAndMemberStringSetMap.get(SysDimensionEnum.Account.getNumber());
		if(CollectionUtils.isEmpty(accountNums)){
			return Collections.emptyList();
		}
		Dataset dataset = OlapUtils.getDatasetByAccountMember(modelIdLong, accountNums.iterator().next());
		Long datasetId = dataset.getId();
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelIdLong);
		List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
		if(OlapManager.getInstance().checkDimensionNoError(dimensionList,dimensionAndMemberStringSetMap)){
			return Collections.emptyList();
		}
		RuleService ruleService = RuleService.getInstance();
		Set<Long> templateRuleIdLongSet = ruleService.getDirectRuleByTempId(templateIdLong);
		List<RuleDto> ruleDtoList = ruleService.listRule(null, true, templateRuleIdLongSet);
		ruleDtoList = filterRuleByScope(dimensionAndMemberStringSetMap, ruleDtoList);
		// Adds the traced rule by id after filtering, so it still takes part even if its left
		// members miss the scope. This works because filterRuleByScope returns a new mutable list.
		if (ruleDtoList.stream().noneMatch(r -> Objects.equals(r.getId(), ruleDto.getId()))) {
			ruleDtoList.add(ruleDto);
		}
		List<BGCell> bgCellList;
		if(analysisContext == null) {
			AlgoCalcRequest algoCalcRequest;
			if (MapUtils.isNotEmpty(viewMap)) {
				algoCalcRequest = new AlgoCalcRequest(modelIdLong, datasetId, viewMap, dimensionAndMemberStringSetMap, ruleDtoList);
			}else{
				algoCalcRequest = new AlgoCalcRequest(modelIdLong, datasetId, dimensionAndMemberStringSetMap, ruleDtoList);
			}
			bgCellList = OlapCommService.getInstance().queryByRule(algoCalcRequest);
		}else{
			try {
				AnalysisContext newAnalysisContext = getAnalysisContext(analysisContext, datasetId);
				OlapContext.setAnalysisContext(newAnalysisContext);
				AlgoCalcRequest request1 = buildAnalysisRequest(newAnalysisContext, modelIdLong, datasetId
						, viewMap,dimensionAndMemberStringSetMap, ruleDtoList);
				bgCellList = OlapCommService.getInstance().queryByRule(request1);
			}finally {
				OlapContext.clearAnalysisContext();
			}
		}
		return trans(bgCellList);
	}

	/**
	 * 查询单元格成员对应的单元格信息
	 * @param olapPojo 当有算法设计器参数时，会用聚合的维度会有多个；没有算法设计器参数时只会有一个；
	 * @return  多个数集的数据排列成一列多行
	 */

	public static List<CellPojo> getCellPojoList(OlapPojo olapPojo, AnalysisContext analysisContext) {
		Long modelIdLong = olapPojo.getModelIdLong();
		Map<String, Set<String>> dimensionAndMemberNumberSetMap = olapPojo.getDimensionAndMemberNumberSetMap();
		if (dimensionAndMemberNumberSetMap == null) {
			dimensionAndMemberNumberSetMap = new LinkedHashMap<>(16);
			olapPojo.setDimensionAndMemberNumberSetMap(dimensionAndMemberNumberSetMap);
			Map<String, String> dimensionAndMemberNumberMap = olapPojo.getDimensionAndMemberNumberMap();
			for (Map.Entry<String, String> entry: dimensionAndMemberNumberMap.entrySet()) {
				Set<String> memberNumberStringSet = new LinkedHashSet<>(1);
				memberNumberStringSet.add(entry.getValue());
				dimensionAndMemberNumberSetMap.put(entry.getKey(), memberNumberStringSet);
			}
		}
		//科目维只会传入一个
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
		String oneAccountMember = dimensionAndMemberNumberSetMap.get(SysDimensionEnum.Account.getNumber()).iterator().next();
		Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, oneAccountMember);
		if (accountMember == null) {
			return Collections.emptyList();
		}
		String oneMetricMember = dimensionAndMemberNumberSetMap.get(SysDimensionEnum.Metric.getNumber()).iterator().next();
		Member metricMember  = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), null, oneMetricMember);
		if(metricMember != null &&  metricMember.hasAgg()) {
			Long dataSetId = accountMember.getDatasetId();
			List<Dimension> dimensionList = modelCacheHelper.getDimensionList(dataSetId);
			// Every dimension of the account's dataset must have at least one member; otherwise
			// nothing is queried.
			for (Dimension dimension : dimensionList) {
				Set<String> strings = dimensionAndMemberNumberSetMap.get(dimension.getNumber());
				if (CollectionUtils.isEmpty(strings)) {
					return Collections.emptyList();
				}
			}
			Map<String, Set<String>> memberInfo = new HashMap<>(dimensionList.size());
			Long busModelByDataSet = modelCacheHelper.getBusModelByDataSet(dataSetId);
			dimensionAndMemberNumberSetMap.forEach((dimensionNumberString, memberNumberStringSet1) -> {
				Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
				// With the leaf flag set, each member is replaced by leaf members. Weighted
				// dimensions use the skip-aware walk; others keep the leaves returned by
				// getAllMembers. Members not found in any view are dropped.
				if (Boolean.TRUE.equals(olapPojo.getLeafMemberBoolean())) {
					Set<String> finalMemberNumberStringSet = new LinkedHashSet<>(16);
					for (String memberNumberString : memberNumberStringSet1) {
						Member member = modelCacheHelper.getMemberByAnyView(busModelByDataSet,dimensionNumberString,
								memberNumberString);
						if (member == null) {
							continue;
						}
						if (dimension.hasWeight()) {
							getLeafExcludeSkipAggType(finalMemberNumberStringSet, member, member.getNumber());
						} else {
							addLeafMember(finalMemberNumberStringSet, member);
						}
					}
					if (CollectionUtils.isNotEmpty(finalMemberNumberStringSet)) {
						memberInfo.put(dimensionNumberString, finalMemberNumberStringSet);
					}
				} else {
					if (CollectionUtils.isNotEmpty(memberNumberStringSet1)) {
						memberInfo.put(dimensionNumberString, memberNumberStringSet1);
					}
				}
			});
			// A dimension that lost all its members, or a map entry that no leaf produced, makes
			// the sizes differ, and the result is then an empty list instead of a partial query.
			if (memberInfo.size() != dimensionAndMemberNumberSetMap.size()) {
				return Collections.emptyList();
			}
			QueryRequest request = new QueryRequest();
			request.setModelId(modelIdLong);
			request.setDatasetId(dataSetId);
			request.setMemberInfo(memberInfo);
			if(OlapManager.getInstance().checkDimensionNoError(dimensionList,memberInfo)){
				return Collections.emptyList();
			}
			List<BGCell> bgCellList;
			if(analysisContext == null) {
				bgCellList = OlapCommService.getInstance().queryList(request);
			}else{
				try {
					AnalysisContext newAnalysisContext = getAnalysisContext(analysisContext, dataSetId);
					OlapContext.setAnalysisContext(newAnalysisContext);
					AlgoCalcRequest request1 = buildAnalysisRequest(newAnalysisContext, modelIdLong, dataSetId
							, Collections.emptyMap(), memberInfo, Collections.emptyList());
					bgCellList = OlapCommService.getInstance().queryByRule(request1);
				}finally {
					OlapContext.clearAnalysisContext();
				}
			}
			return trans(bgCellList);
		}
		return Collections.emptyList();
	}

	/**
	 * Adds the leaf members found in member.getAllMembers(). A null or empty list adds nothing.
	 */
	private static void addLeafMember(Set<String> finalMemberNumberStringSet, Member member) {
		List<Member> memberList = member.getAllMembers();
		if (CollectionUtils.isEmpty(memberList)) {
			return;
		}
		for (Member itemMember:memberList) {
			if (itemMember.isLeaf()) {
				finalMemberNumberStringSet.add(itemMember.getNumber());
			}
		}
	}

	/**
	 * 获取支持参与下钻的叶子成员集合
	 */
	public static void getLeafExcludeSkipAggType(Set<String> finalMemberNumberStringSet, Member member, String number) {
		//当前成员是设定成员 或者 当前成员不是跳过状态
		if ((number.equals(member.getNumber())) || (!AggOprtEnum.SKIP.getSign().equals(member.getAggType()))) {
			if (member.isLeaf()) {
				finalMemberNumberStringSet.add(member.getNumber());
			} else {
				for (Member child : member.getChildren()) {
					getLeafExcludeSkipAggType(finalMemberNumberStringSet, child, number);
				}
			}
		}
	}

	/**
	 * Produces one CellPojo per BGCell, in input order, with the value turned into a string by
	 * ObjUtils.getString. An empty input gives an empty, mutable list.
	 */
	@NotNull
	public static List<CellPojo> trans(List<BGCell> bgCellList) {
		List<CellPojo> cellPojoList = new ArrayList<>(16);
		for (BGCell bgCell : bgCellList) {
			CellPojo cellPojo = new CellPojo();
			cellPojo.setDimensionAndMemberStringMap(bgCell.getMemberMap());
			cellPojo.setValueString(ObjUtils.getString(bgCell.getValue()));
			cellPojoList.add(cellPojo);
		}
		return cellPojoList;
	}

	/**
	 * Keeps a rule only when, on every dimension named in its left members, those members overlap
	 * the query scope. A dimension missing from the scope drops the rule, while a rule with no
	 * left members is always kept. Example: a rule whose left account set is A1 and A2, queried
	 * with account A2, is kept; queried with account A3, it is dropped.
	 */
	public static  List<RuleDto> filterRuleByScope(Map<String, Set<String>> queryInfoScope, List<RuleDto> rules) {
		List<RuleDto> newRules = Lists.newArrayListWithExpectedSize(rules.size());
		for (RuleDto rule : rules) {
			boolean checked = true;
			Map<String, Set<String>> leftRefMembers = rule.getLeftMembers();
			for (Map.Entry<String, Set<String>> entry : leftRefMembers.entrySet()) {
				String dimNumber = entry.getKey();
				Set<String> leftMembers = entry.getValue();
				Set<String> queryMembers = queryInfoScope.get(dimNumber);
				Set<String> intersection = Sets.newHashSet();
				if (queryMembers != null) {
					// Sets.intersection returns a view and is only tested for emptiness here, so
					// no copy of either set is made.
					intersection = Sets.intersection(leftMembers, queryMembers);
				}
				if (intersection.isEmpty()) {
					checked = false;
					break;
				}
			}
			if (checked) {
				newRules.add(rule);
			}
		}
		return newRules;
	}
}
