/*
 * Turns one right-hand member reference of a rule formula into its outputs: an MDX value
 * expression, a Shrek v() or cube() string, a display panel and the left-side target, all keyed by
 * the name field. During checking, doCheck and getReturnType validate the reference against the
 * parsed formula and the metric's data type. At run time, analyzeRange narrows the left range to
 * cells whose right-hand space exists, and checkRuleEnlarge reports dimensions whose left side is
 * not a single member. The MDX, Shrek, panel and check paths throw when their map has no entry for
 * the key. The instance also keeps a per-dimension leaf-member cache that persists between
 * analyzeRange calls.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.common.shrek.service.ShrekExecuteServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class MdxMemberExpr implements IExpress {
	/**
	 * Key used to look this reference up in the right-item map, the panel member map, the formula
	 * pojo map and the evaluator's collected ranges.
	 */
	private String name = null;

	public MdxMemberExpr() {
		;
	}

	public MdxMemberExpr(String name) {
		this.name = name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
	
	@Override
	public FunReturnType getReturnType() {
		// Fixed answer without an environment; the checked overload also falls back to it when no
		// metric member can be resolved.
		return FunReturnType.Numeric;
	}

	/**
	 * Builds the MDX in a fixed order: prefix, account member, period expression, remaining
	 * formula members, then fill-in defaults. When memberCollectionBoolean is true, members are
	 * joined with "*" inside plain parentheses; otherwise they are joined with "," inside Value,
	 * ToNumber or LinkValue. A trailing separator is dropped at the end, and the closer is chosen
	 * from the prefix.
	 */
	public String toMdx(Environment env, boolean memberCollectionBoolean) {
		RuleRightItemDto rightItemDto = getRightItemDto(env);
		Set<String> fixDimension = env.getFixDimension();
		IModelCacheHelper modelCache = env.getModelCache();
		Long currentMemberBizModelId = rightItemDto.getDataSetId();
		Map<String, Long> ruleViewMap = env.getRuleDto().getViewMap();
		Map<String, FormulaMemberDto> formulaMemberMap = rightItemDto.getFormulaMemberList().stream().collect(Collectors.toMap(x -> x.getDimNumber(), x -> x));
		StringBuilder mdxSb = new StringBuilder();
		if (currentMemberBizModelId != null) {
			// Cross-cube only when the right item's dataset differs from the environment's model
			// and linking is requested. The fixed-dimension set is then swapped for the other
			// cube's, so the account and member filters below test against that cube.
			if (!currentMemberBizModelId.equals(env.getBizModelId()) && env.getNeedLink()) {
				fixDimension = env.getOtherCubeFixDimension().get(currentMemberBizModelId);
				//linkvalue
				mdxSb.append("LinkValue(\"").append(currentMemberBizModelId).append("\",\"");
			} else if (memberCollectionBoolean) {
				mdxSb.append("(");
			} else if (env.getToNumber()) {
				mdxSb.append("ToNumber((");
			} else {
				//value
				mdxSb.append("Value(");
			}
			//判断fixDimension是否包含‘科目’，不包含就拼接右侧的科目成员
            if (!fixDimension.contains(SysDimensionEnum.Account.getNumber())) {
                // The account is emitted first because the member loop below always skips it; it
                // is resolved without a view, unlike the other members.
                FormulaMemberDto accountMemberDto = formulaMemberMap.get(SysDimensionEnum.Account.getNumber());
                if (accountMemberDto != null) {
                    String dimShortNumber = accountMemberDto.getDimShortNumber();
                    Member accountMember = modelCache.getMember(accountMemberDto.getDimNumber(), null,
                            accountMemberDto.getNumber());
                    String longNumber = accountMember.getLongNumber();
                    mdxSb.append(ParseUtils.genLongNumberMdx(dimShortNumber, longNumber));
                    if (memberCollectionBoolean) {
                        mdxSb.append("*");
                    } else {
                        mdxSb.append(",");
                    }
                }
            }
			

		} else {
			// Without a dataset id, a placeholder is written only when the account is not fixed,
			// the calculated dimension is the account and ToNumber is off. Example trace:
			// "Value(${account}," followed by the other members.
			if (fixDimension.contains(SysDimensionEnum.Account.getNumber())) {
				mdxSb.append("Value(");
			} else if (!SysDimensionEnum.Account.getNumber().equals(env.getCalcDimNumber())) {
				mdxSb.append("Value(");
			} else if (env.getToNumber()) {
				mdxSb.append("ToNumber((");
			} else {
				mdxSb.append("Value(");
				// The placeholder is written once. Later substitution is
				// expected to fill in the account member.
				mdxSb.append("${account}" +"");
				if (memberCollectionBoolean) {
					mdxSb.append("*");
				} else {
					mdxSb.append(",");
				}
			}
		}

		// With a period shift, a non-zero item offset gives
		// `<period>`.CurrentMember.Lead(2).Lag(1) for offset 2 and shift 1.
		if (env.getPeriodShift() != null) {
			if (rightItemDto.getPeriodOffset() != null && rightItemDto.getPeriodOffset() != 0) {
				mdxSb.append('`').append(SysDimensionEnum.BudgetPeriod.getShortNumber()).append('`').append('.')
				.append("CurrentMember.Lead(").append(rightItemDto.getPeriodOffset()).append(")").append(".Lag(")
						.append(env.getPeriodShift()).append(")");
			} else {
				// Without an offset, a period member named in the formula is lagged from its
				// long-number path rather than from the current member.
				FormulaMemberDto formulaMemberDto = formulaMemberMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
				if(formulaMemberDto != null){
					mdxSb.append(ParseUtils.genLongNumberMdx(SysDimensionEnum.BudgetPeriod.getShortNumber(), formulaMemberDto.getLongNumber())).append(".Lag(").append(env.getPeriodShift()).append(")");
				}else{
					mdxSb.append('`').append(SysDimensionEnum.BudgetPeriod.getShortNumber()).append('`').append('.')
					.append("CurrentMember.Lag(").append(env.getPeriodShift()).append(")");
				}
			}
			if (memberCollectionBoolean) {
				mdxSb.append("*");
			} else {
				mdxSb.append(",");
			}
		} else if (rightItemDto.getPeriodOffset() != null && rightItemDto.getPeriodOffset() != 0) {
			mdxSb.append('`').append(SysDimensionEnum.BudgetPeriod.getShortNumber()).append('`').append('.')
					.append("CurrentMember.Lead(").append(rightItemDto.getPeriodOffset()).append(")");

			if (memberCollectionBoolean) {
				mdxSb.append("*");
			} else {
				mdxSb.append(",");
			}
		}

		for (FormulaMemberDto formulaMemberDto : rightItemDto.getFormulaMemberList()) {
			String dimNumber = formulaMemberDto.getDimNumber();
			// && binds tighter than ||, so a member is skipped if its dimension is fixed, if it is
			// a period already written as Lead or Lag, or if it is the account, which was written
			// earlier or stands in as the placeholder.
			if (fixDimension.contains(dimNumber)
					|| (rightItemDto.getPeriodOffset() != null
							&& rightItemDto.getPeriodOffset() != 0) && SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)
					|| (env.getPeriodShift() != null && SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber))
					|| SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
				continue;
			}

			Dimension dimension = modelCache.getDimension(dimNumber);
			// Members resolve through the rule's view for their dimension; an unknown member fails
			// with the DTO text in the message.
			Member member = modelCache.getMember(dimNumber, ruleViewMap.get(dimNumber),
					formulaMemberDto.getNumber());
			if (member == null) {
				throw new KDBizException("member not found" + formulaMemberDto);
			}
			mdxSb.append(genLongNumberMdx(dimension.getShortNumber(), member.getLongNumber()));
			if (memberCollectionBoolean) {
				mdxSb.append("*");
			} else {
				mdxSb.append(",");
			}
		}

		// Defaults are keyed by the right item's dataset id, which may be null, and are appended
		// as given after the formula members.
		if (MapUtils.isNotEmpty(env.getFillInDefaultMap()) && MapUtils.isNotEmpty(env.getFillInDefaultMap().get(currentMemberBizModelId))) {
			Map<String, Member> defaultMemberMap = env.getFillInDefaultMap().get(currentMemberBizModelId);
			for (Map.Entry<String, Member> entry : defaultMemberMap.entrySet()) {
				String dimNumber = entry.getKey();
				Dimension dimension = modelCache.getDimension(dimNumber);
				Member member = entry.getValue();
				mdxSb.append(genLongNumberMdx(dimension.getShortNumber(), member.getLongNumber()));
				if (memberCollectionBoolean) {
					mdxSb.append("*");
				} else {
					mdxSb.append(",");
				}
			}
		}

		// Removes the separator left by the last appended member.
		mdxSb.setLength(mdxSb.length() - 1);
		if (mdxSb.length() > 0) {
			// The first character identifies the prefix. LinkValue closes its quoted member list
			// with "\")", giving LinkValue("<id>","`Acct`.`A`,`Ent`.`E`"). ToNumber closes both of
			// its parentheses, and Value or a bare "(" close one.
			if (mdxSb.charAt(0) == 'L') {
				mdxSb.append("\")");
			} else if (mdxSb.charAt(0) == 'T') {
				mdxSb.append("))");
			} else {
				mdxSb.append(")");
			}
		}
		return mdxSb.toString();
	}
	
	@Override
	public String toMdx(Environment env) {
		// Plain, non-collection form: members are separated by commas inside Value, ToNumber or
		// LinkValue.
		return toMdx(env, false);
	}

	@Override
	public List<ExprPanel> toPanel(PanelEnvironment env) {
		List<ExprPanel> panels = Lists.newLinkedList();
		Map<String, ReportShowBizRuleMemberBo> ruleMemberMap = env.getRuleMemberMap();
		// Fails with the rule key in the message when no stored member matches this reference.
		ReportShowBizRuleMemberBo ruleMemberBo = ruleMemberMap.get(getName());
		if (ruleMemberBo==null) {
            throw new KDBizException(ResManager.loadResFormat("规则解析错误，无法找到key[%1]对应的数据库对象，请重新编制该规则[%2]",
                    "", "epm-eb-formplugin",
                    getName(), env.getRuleKey()));
        }
		ExprPanel panel = new ExprPanel(getName(), ExprPanelType.Member, true);
		// A missing value stays null rather than becoming the string "null".
		String val = ruleMemberBo.getValue() == null ? null : ruleMemberBo.getValue().toString();
		panel.addShowStringAndValue(ruleMemberBo.getName(), val);
		panels.add(panel);
		return panels;
	}

	/**
	 * Returns the left-hand target: either the account placeholder or the main dimension's left
	 * member in MDX form.
	 */
	public String toLeftMdx(Environment env) {
		Map<String, Set<String>> leftMembers = env.getLeftMembers();
		IModelCacheHelper modelCache = env.getModelCache();
		Map<String, Long> ruleViewMap = env.getRuleDto().getViewMap();
		Set<String> leftMember = leftMembers.get(env.getMainDimNumber());
		//计算维度为科目且主维度不是科目时返回科目占位符，否则用主维度的左侧成员
		if(SysDimensionEnum.Account.getNumber().equals(env.getCalcDimNumber()) && !env.getMainDimNumber().equals(env.getCalcDimNumber())){
			return "${account}";
		} else{
			Dimension dimension = modelCache.getDimension(env.getMainDimNumber());
			Member member = modelCache.getMember(env.getMainDimNumber(), ruleViewMap.get(env.getMainDimNumber()),
					leftMember.iterator().next());
			if (member == null) {
				throw new KDBizException("member not found" + leftMember.iterator().next());
			}
			// Keep-tree dimensions get the full path; for example, long number "A!B" gives
			// `<dim>`.`A`.`B`. Other dimensions get `<dim>`.`<number>` alone.
			if (dimension.isKeepTree()) {
				return ParseUtils.genLongNumberMdx(dimension.getShortNumber(), member.getLongNumber());
			} else {
				return ParseUtils.genLongNumberMdx(dimension.getShortNumber(), member.getNumber());
			}
		}
	}

	/**
	 * Gives "<mainDim>@<member>" from the first left member of the main dimension, with no view or
	 * dimension lookup.
	 */
	public String toLeftShrekString(Environment env) {
		Map<String, Set<String>> leftMembers = env.getLeftMembers();
		String dimNumber = env.getMainDimNumber();
		Set<String> leftMember = leftMembers.get(dimNumber);
		String memberNumber = leftMember.iterator().next();
		return dimNumber + "@" + memberNumber;
	}

	@Override
	public String toShrekString(Environment env) {
		RuleRightItemDto rightItemDto = getRightItemDto(env);
		Long datasetId = rightItemDto.getDataSetId();
		StringBuilder mdxSb = new StringBuilder();
		// Unlike toMdx, the cross-cube test here ignores the need-link flag and compares only the
		// dataset id with the model id.
		boolean kuaCube = datasetId != null && !datasetId.equals(env.getBizModelId());
		if(kuaCube) {
			AnalysisContext analysisContext = OlapContext.getAnalysisContext();
			// Inside an analysis context, the sandbox cube name for this dataset is required. The
			// call then carries the cube number, the sandbox name and an empty argument before the
			// member list.
			if (analysisContext != null) {
				Map<Long, String> analysisCubeMap = analysisContext.getAnalysisCubeMap();
				String sanBoxCubeName = MapUtils.getString(analysisCubeMap, datasetId);
				if (StringUtils.isBlank(sanBoxCubeName)) {
					throw new KDBizException("sanBox cubeName cannot be null");
				}
				mdxSb.append("cube('").append(env.getModelCache().getDataSet(datasetId).getCubeNumber()).append("','").append(sanBoxCubeName).append("','").append("','");
			} else {
				mdxSb.append("cube('").append(env.getModelCache().getDataSet(datasetId).getCubeNumber()).append("','");
			}
		}else{
			mdxSb.append("v('");
		}
		// Every formula member is written with its raw dimension and member numbers, including the
		// account and fixed dimensions, which toMdx would skip.
		for (FormulaMemberDto formulaMemberDto : rightItemDto.getFormulaMemberList()) {
			String dimNumber = formulaMemberDto.getDimNumber();
			mdxSb.append(dimNumber).append("@").append(formulaMemberDto.getNumber()).append(",");
		}

		// Replaces the final comma with the closing "')", giving for example
		// v('Account@A1,Entity@E1').
		mdxSb.setLength(mdxSb.length() - 1);
		mdxSb.append("')");
		return mdxSb.toString();
	}
	

	/**
	 * Shared by toMdx and toShrekString; fails with the rule number when the environment has no
	 * right item for this key.
	 */
	private RuleRightItemDto getRightItemDto(Environment env) {
		RuleRightItemDto ruleRightItemDto = env.getRuleRightItemDtoMap().get(name);
		if (ruleRightItemDto==null) {
            throw new KDBizException(ResManager.loadResFormat("规则解析错误，无法找到key[%1]对应的数据库对象，请重新编制该规则[%2]",
                    "", "epm-eb-formplugin",
                    getName(), env.getRuleDto().getNumber()));
        }
		return ruleRightItemDto;
	}
	

	@Override
	public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
		Map<String, Set<String>> newLeftRange = getNewLeftRange(leftRange);

		// A range already collected for this key short-circuits the analysis.
		if (evaluator.hasCollect(name)) {
			return evaluator.getCollect(name);
		}
		Dataset dataSet = evaluator.getDataSet();
		String[] dimensionNum = evaluator.getDimensionNum();
		IModelCacheHelper modelCache = evaluator.getModelCache();
		RuleDto ruleDto = evaluator.getRuleDto();
		List<RuleRightItemDto> rightItems = ruleDto.getRuleRightItemDto();
		Optional<RuleRightItemDto> first = rightItems.stream().filter(item -> item.getMemberKey().equals(name))
				.findFirst();
		Integer offset = ruleDto.getOffsetMap().get(name);
		boolean hasPeriodOffSet = offset != null && offset != 0;
		// With no right item for this key, the left range is trimmed directly against the
		// evaluator's dataset, with no dimensions skipped.
		if (!first.isPresent()) {
			return ShrekExecuteServiceHelper.analyzeRange(modelCache.getModelobj(), dataSet, null, newLeftRange);
		} else {
			RuleRightItemDto ruleRightItemDto = first.get();
			Optional<FormulaMemberDto> accountOptional = ruleRightItemDto.getFormulaMemberList().stream()
					.filter(item -> SysDimensionEnum.Account.getNumber().equals(item.getDimNumber())).findFirst();
			Dataset currentDataSet;
			String[] currentDimensionNum;
			// The referenced account's dataset decides which dataset and dimension list the right
			// side is trimmed against; otherwise the evaluator's are used.
			if (accountOptional.isPresent()) {
				FormulaMemberDto formulaMemberDto = accountOptional.get();
				Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null,
						formulaMemberDto.getNumber());
				Long currentDataSetId = accountMember.getDatasetId();
				if (dataSet.getId().equals(currentDataSetId)) {
					currentDataSet = dataSet;
					currentDimensionNum = dimensionNum;
				} else {
					currentDataSet = DatasetServiceHelper.getInstance().getDataSet(currentDataSetId);
					currentDimensionNum = modelCache.getDimensionNums(currentDataSetId);
				}

			} else {
				currentDataSet = dataSet;
				currentDimensionNum = dimensionNum;
			}

			// 获取此次fx运行的度量是否有聚合
			boolean metricHasAgg = true;
			Member metricMember = null;
			Optional<FormulaMemberDto> metricOptional = ruleRightItemDto.getFormulaMemberList().stream()
					.filter(item -> SysDimensionEnum.Metric.getNumber().equals(item.getDimNumber())).findFirst();
			String metricDimNumber = SysDimensionEnum.Metric.getNumber();
			if (metricOptional.isPresent()) {
				FormulaMemberDto formulaMemberDto = metricOptional.get();
				metricMember = modelCache.getMember(metricDimNumber, null, formulaMemberDto.getNumber());
			} else {
				Set<String> leftR = newLeftRange.get(metricDimNumber);
				if (CollectionUtils.isNotEmpty(leftR)) {
					String number = leftR.iterator().next();
					metricMember = modelCache.getMember(metricDimNumber, null, number);
				}
			}
			if (metricMember != null) {
				metricHasAgg = metricMember.hasAgg();
			}

			Map<String, Set<String>> rightRefMemberMap = ruleRightItemDto.getRefMemberMap();
			Map<String, Set<String>> rightExecuteList = new HashMap<>(16);
			// Dimensions with neither a left range nor a fixed right reference are left out of the
			// right-side space. Fixed references replace the left range for that dimension.
			for (String dimNumber : currentDimensionNum) {
				Set<String> leftR = newLeftRange.get(dimNumber);
				Set<String> rightRefMembers = rightRefMemberMap.get(dimNumber);
				if (CollectionUtils.isEmpty(leftR) && rightRefMembers==null) {
					continue;
				} else {
					if (rightRefMembers != null) {
						// With an aggregating metric, fixed references are expanded to leaf
						// members; otherwise they are used exactly as named.
						if (metricHasAgg) {
							Set<String> leafMembers = getLeafMembers(modelCache, currentDataSet, dimNumber,
									rightRefMembers, evaluator);
							rightExecuteList.put(dimNumber, leafMembers);
						} else {
							rightExecuteList.put(dimNumber, rightRefMembers);
						}
					} else {
						rightExecuteList.put(dimNumber, leftR);
					}
				}
			}

			Set<String> skipDim = null;
			// With a period offset, the period dimension is excluded from trimming and each left
			// period is replaced by its offset counterpart, so the right space covers the periods
			// actually read.
			if (hasPeriodOffSet) {
				skipDim = Sets.newHashSet(SysDimensionEnum.BudgetPeriod.getNumber());
				Set<String> leftBps = rightExecuteList.get(SysDimensionEnum.BudgetPeriod.getNumber());
				// 此处期间维度的成员可能为空
				if (CollectionUtils.isNotEmpty(leftBps)) {
					Set<String> offSetMembers = getOffSetDimMembers(leftBps, modelCache, offset);
					rightExecuteList.put(SysDimensionEnum.BudgetPeriod.getNumber(), offSetMembers);
				}
			}

			Map<String, Set<String>> hasTrimRightMap = ShrekExecuteServiceHelper
					.analyzeRange(modelCache.getModelobj(), currentDataSet, skipDim, rightExecuteList);
			// An empty trimmed right space means no right-hand cell exists, so the left range
			// comes back empty.
			if (hasTrimRightMap.isEmpty()) {
				// 右侧求出的空间为0的情况下
				return new HashMap<>(1);
			}
			Map<String, Set<String>> returnBackLeftTrimRange = Maps.newHashMapWithExpectedSize(dimensionNum.length);
			// The mapping back runs over the evaluator's dimensions, not the right dataset's, so
			// the result matches the left cube.
			for (String dimNumber : dimensionNum) {
				Set<String> rightRefMembers = rightRefMemberMap.get(dimNumber);
				// Trimmed periods are shifted ones and do not name left cells, so the left periods
				// are kept.
				if (hasPeriodOffSet && SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
					// 有期间偏移时，期间直接用左侧的
					returnBackLeftTrimRange.put(dimNumber, newLeftRange.get(dimNumber));
					continue;
				}
				// 右侧使用固定成员，直接不裁剪
				if (rightRefMembers != null) {
					// A fixed right reference says nothing about which left members apply, so that
					// dimension is not trimmed.
					returnBackLeftTrimRange.put(dimNumber, newLeftRange.get(dimNumber));
				} else {
					Set<String> value = hasTrimRightMap.get(dimNumber);
					// Dimensions absent from the trimmed result fall back to the left range; if
					// both are missing, the rule is reported as needing re-editing.
					if (value == null) {
						value = newLeftRange.get(dimNumber);
					}
					if (value == null) {
						throw new KDBizException("rule(" + ruleDto.getNumber() + ")'s dim(" + dimNumber
								+ "is null ,please reedit this rule.");
					}
					returnBackLeftTrimRange.put(dimNumber, value);
				}
			}

			if (rightRefMemberMap.containsKey(evaluator.getPartDimension())) {
			}
			return returnBackLeftTrimRange;
		}
	}

	/**
	 * Periods with no member at the given offset are dropped, so the result may be smaller than
	 * the input or empty.
	 */
	private Set<String> getOffSetDimMembers(Set<String> cellMembers, IModelCacheHelper modelCache, int offset) {
		Set<String> realMembers = Sets.newHashSet();
		for (String member : cellMembers) {
			Member offsetMember = modelCache.getMemberOffset(SysDimensionEnum.BudgetPeriod.getNumber(), member, offset);
			if (offsetMember != null)
				realMembers.add(offsetMember.getNumber());
		}
		return realMembers;
	}

	/**
	 * Leaf expansions cached per dimension number for this instance, shared across analyzeRange
	 * calls.
	 */
	private Map<String, Set<String>> leafRightRefMemberMap = Maps.newHashMapWithExpectedSize(4);

	private Set<String> getLeafMembers(IModelCacheHelper modelCache, Dataset currentDataSet, String dimNumber,
			Set<String> rightRefMembers, Evaluator evaluator) {

		// Keyed by dimension number only, so later calls for the same dimension return the cached
		// set without reading their member set or view.
		return leafRightRefMemberMap.computeIfAbsent(dimNumber, v -> {
			Set<String> leafMembers = new HashSet<>(16);
			// 0L is passed as the view when the rule defines none for this dimension.
			Long viewId = evaluator.getRuleDto().getViewMap().getOrDefault(dimNumber, 0L);
			for (String rightRefMember : rightRefMembers) {
				Member member = modelCache.getMember(dimNumber, viewId, rightRefMember);
				if (member.isLeaf()) {
					leafMembers.add(member.getNumber());
				} else {
					leafMembers.addAll(modelCache.getLeafOfNumbers(member));
				}
			}
			return leafMembers;
		});
	}

	/**
	 * Lists, in formula order, the dimensions checked by the evaluator where this right item names
	 * a member but the left side is empty or has more than one member. For example, left Entity
	 * {E1,E2} with a right Entity reference yields Entity. An empty set is returned when no right
	 * item matches.
	 */
	@Override
	public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
		Set<String> dimNumbers = evaluator.getDimNumbers();
		RuleDto ruleDto = evaluator.getRuleDto();
		Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();

		List<RuleRightItemDto> rightItems = ruleDto.getRuleRightItemDto();
		Optional<RuleRightItemDto> first = rightItems.stream().filter(item -> item.getMemberKey().equals(name))
				.findFirst();
		Set<String> collect = Sets.newLinkedHashSet();
		if (first.isPresent()) {
			RuleRightItemDto ruleRightItemDto = first.get();
			List<FormulaMemberDto> formulaMemberList = ruleRightItemDto.getFormulaMemberList();
			for (FormulaMemberDto formulaMemberDto : formulaMemberList) {
				String dimNumber = formulaMemberDto.getDimNumber();
				if (dimNumbers.contains(dimNumber)) {
					Set<String> leftMember = leftMembers.get(dimNumber);
					if (CollectionUtils.isEmpty(leftMember) || leftMember.size() > 1) {
						collect.add(dimNumber);
					}
				}
			}
		}
		return collect;
	}

	/**
	 * Checks the reference during formula validation and records which dimensions and key it uses.
	 */
	@Override
	public void doCheck(CheckEnvironment env) {
		FormulaPojo formulaPojo = env.getFormulaPojoMap().get(getName());
		if (formulaPojo == null) {
			throw new ParseException(ResManager.loadKDString("输入的公式有错误。", "RuleManagePlugin2_98", "epm-eb-formplugin"));
		}
		IModelCacheHelper modelCache = env.getModelCache();
		// The main dimension and each non-main member's dimension are registered as referenced by
		// this key.
		env.addMemberRefDimension(name, env.getMainDimNumber());
		List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
		if (notMainMemberList != null) {
			for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
				env.addMemberRefDimension(name, formulaMembPojo.getDimNumber());
			}
		}
		env.addRightMemberKeys(getName());
		// Inside a range function, the account member must belong to the dataset being checked. It
		// is looked up by number when the account is the main dimension, and by id among the
		// non-main members otherwise.
		if (ToolEnum.rangeFunctionBoolean(env.getParentToolEnum())) {
			if (SysDimensionEnum.Account.getNumber().equals(env.getMainDimNumber())) {
				Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null,
						formulaPojo.getNumberString());
				if (member == null || !member.getDatasetId().equals(env.getDataSetId())) {
					throw new ParseException(ParseExceptionCatcher.loadNotDataSetString());
				}
			} else if (notMainMemberList != null) {
				for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
					String dimNumber = formulaMembPojo.getDimNumber();
					if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
						String memberIdString = formulaMembPojo.getMemberIdString();
						Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null,
								Long.valueOf(memberIdString));
						if (member == null || !member.getDatasetId().equals(env.getDataSetId())) {
							throw new ParseException(ParseExceptionCatcher.loadNotDataSetString());
						}
					}
				}
			}
		}
		// Dates are allowed in an if condition or a year/month context; any other non-numeric type
		// only in an if condition. Numeric always passes.
		if (!env.isIfCondition() && !env.isYearOrMonth() && FunReturnType.Date == getReturnType(env)) {
			throw new ParseException(ResManager.loadKDString("日期类型的度量只能用于if函数的条件判断或者month、year、DateDif函数中",
					"RuleManagePlugin2_92", "epm-eb-formplugin"));
		} else if (!env.isIfCondition() && FunReturnType.Numeric != getReturnType(env)
				&& FunReturnType.Date != getReturnType(env)) {
			throw new ParseException(ResManager.loadKDString("文本和枚举类型的度量只能用于if函数的条件判断中",
					"RuleManagePlugin2_91", "epm-eb-formplugin"));
		}
	}

	/**
	 * Resolves the metric member from the main number when the metric is the main dimension,
	 * otherwise from the first metric among the non-main members. It falls back to Numeric when
	 * there is none.
	 */
	@Override
	public FunReturnType getReturnType(CheckEnvironment env) {
		FormulaPojo formulaPojo = env.getFormulaPojoMap().get(getName());
		if (formulaPojo == null) {
			throw new ParseException(ResManager.loadKDString("输入的公式有错误。", "RuleManagePlugin2_98", "epm-eb-formplugin"));
		}
		Member member;
		if (SysDimensionEnum.Metric.getNumber().equals(env.getMainDimNumber())) {
			IModelCacheHelper modelCache = env.getModelCache();
			member = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null,
					formulaPojo.getNumberString());
		} else {
			List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
			if (notMainMemberList == null || notMainMemberList.isEmpty()) {
				return getReturnType();
			}

			Optional<FormulaMembPojo> optional = notMainMemberList.stream()
					.filter(membPojo -> SysDimensionEnum.Metric.getNumber().equals(membPojo.getDimNumber()))
					.findFirst();
			if (!optional.isPresent()) {
				return getReturnType();
			}

			FormulaMembPojo formulaMembPojo = optional.get();
			String numberString = formulaMembPojo.getNumberString();
			IModelCacheHelper modelCache = env.getModelCache();
			member = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, numberString);

		}

		if (member == null) {
			return getReturnType();
		}
		return FunReturnType.getType(member.getDatatype());

	}

	/**
	 * 生成多层时的mdx
	 */
	private String genLongNumberMdx(String dimShortNumber, String longNumber) {
		// Splits the long number on "!" and quotes each level. For example, ("Ent","A!B") gives
		// `Ent`.`A`.`B`.
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("`").append(dimShortNumber).append("`");
		String[] split = longNumber.split("!");
		for (String number : split) {
			stringBuilder.append(".").append("`").append(number).append("`");
		}
		return stringBuilder.toString();
	}

}
