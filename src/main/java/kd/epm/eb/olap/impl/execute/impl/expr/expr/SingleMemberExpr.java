/*
 * Represents one named member of a dimension as an expression that returns a Member. The dimension
 * number is set from outside, for example by SiblingFun when it attaches this expression. toMdx
 * resolves the member in the rule's view to its long-number MDX. toPanel shows either a template
 * variable's name or the member's name, doCheck enforces the Account data-set link, and
 * analyzeRange reports just this member.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.var.TemplateVarCommonUtil;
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

public class SingleMemberExpr extends SetFun {
	private String memNumber;

	@Override
	public List<IExpress> getChildren() {
		// A leaf expression with no children, reported as null.
		return null;
	}

	public SingleMemberExpr() {

	}

	public SingleMemberExpr(String memNumber) {
		this.memNumber = memNumber;
	}

	public String getMemNumber() {
		return memNumber;
	}

	public void setMemNumber(String name) {
		this.memNumber = name;
	}

	@Override
	public FunReturnType getReturnType() {
		return FunReturnType.Member;
	}

	@Override
	public String toMdx(Environment env) {
		IModelCacheHelper modelCache = env.getModelCache();
		Dimension dimension = modelCache.getDimension(this.getDimNumber());
		Map<String, Long> viewMap = env.getRuleDto().getViewMap();
		// The view is the one the rule maps to this dimension's number.
		Long viewId = viewMap.get(dimension.getNumber());
		Member member = modelCache.getMember(getDimNumber(), viewId, getMemNumber());
		return ParseUtils.genLongNumberMdx(dimension.getShortNumber(), member.getLongNumber());
	}

	@Override
	public List<ExprPanel> toPanel(PanelEnvironment env) {
		List<ExprPanel> panels = Lists.newLinkedList();
		int seq = 0;

		ExprPanel panel1 = new ExprPanel(this.getFunKey() + seq, ExprPanelType.String, false);
		IModelCacheHelper modelCache = env.getModelCache();
		Dimension dimension = modelCache.getDimension(this.getDimNumber());
		Long bizCtrlRangeId = env.getRuleDto().getBizCtrlRangeId();
		// A member number that the template-variable helper recognises for this dimension is shown
		// by the name of the eb_periodvariable record in the same model, not as a member.
		if (TemplateVarCommonUtil.checkIsVar(getMemNumber(), getDimNumber())) {
			DynamicObject variable = QueryServiceHelper.queryOne("eb_periodvariable", "id,name",
					new QFilter("model", "=", modelCache.getModelobj().getId()).and("number", "=", this.getMemNumber())
							.toArray());
			panel1.addShowStringAndValue(variable.getString("name"), null);
		} else {
			// Ordinary members are found in any view, scoped by the rule's business control range
			// id.
			Member member = modelCache.getMemberByAnyView(bizCtrlRangeId, dimension.getNumber(), getMemNumber());
			panel1.addShowStringAndValue(member.getName(), null);
		}

		// The single panel uses sequence 0, matching the funKey-plus-sequence keys of the other
		// function panels.
		panel1.addBackStageKeyAndSeq(getFunKey(), seq);
		panels.add(panel1);

		return panels;
	}

	

	@Override
	public void doCheck(CheckEnvironment env) {
		// 检测前置条件
		if (SysDimensionEnum.Account.getNumber().equals(getDimNumber())) {
			// For Account members, the member, looked up without a view, must belong to the same
			// data set as the left side of the rule, or a no-link error is thrown.
			IModelCacheHelper modelCache = env.getModelCache();
			Member member = modelCache.getMember(getDimNumber(), null, getMemNumber());
			Long datasetId = member.getDatasetId();
			Long leftDataSetId = env.getDataSetId();
			if (!leftDataSetId.equals(datasetId)) {
				throw new KDBizException(ParseExceptionCatcher.loadNoLink());
			}
		}
	}

	/**
	 * 分析表达式的取值范围
	 *
	 * @param leftRange 表达式的数据依赖范围
	 * @param evaluator 分析环境
	 * @return 表达式的取值范围
	 */
	@Override
	public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
		HashMap<String, Set<String>> map = new HashMap<>(16);
		String dimNumber = this.getDimNumber();
		// The range is only this member's own number under its dimension, whatever leftRange
		// holds; no children or descendants are added.
		map.put(dimNumber, Sets.newHashSet(this.getMemNumber()));
		return map;
	}
}
