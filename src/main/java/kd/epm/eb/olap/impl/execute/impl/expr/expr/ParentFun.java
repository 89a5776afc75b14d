/*
 * Resolves the parent of whatever member its inner single-member expression yields, within this
 * function's dimension. The dimension number is copied onto the inner expression when that
 * expression is attached. doCheck validates the dimension against the data set and any enclosing
 * expression before checking the inner one. analyzeRange maps the inner members to their parents
 * in the rule's view.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

public class ParentFun extends SingleMemberExpr {

	private SingleMemberExpr memberExpr;

	public void setMemberExpr(SingleMemberExpr memberExpr) {
		// The dimension is copied at attach time, so setDimNumber must be called on this object
		// first; a later change is not passed on.
		memberExpr.setDimNumber(this.getDimNumber());
		this.memberExpr = memberExpr;
	}

	public SingleMemberExpr getMemberExpr() {
		return this.memberExpr;
	}

	@Override
	public String toMdx(Environment env) {
		return memberExpr.toMdx(env) + ".Parent";
	}

	@Override
	public List<ExprPanel> toPanel(PanelEnvironment env) {
		List<ExprPanel> panels = Lists.newLinkedList();
		int seq = 0;

		ExprPanel panel1 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);

		Dimension dimension = env.getModelCache().getDimension(getDimNumber());
		// The opening panel shows the dimension's display name, for example @Parent(Entity,. The
		// inner panels follow, then a closing panel. The two own panels use keys funKey+0 and
		// funKey+1.
		panel1.addShowStringAndValue("@Parent(" + dimension.getName()+",", null);
		panel1.addBackStageKeyAndSeq(getFunKey(), seq++);
		panels.add(panel1);

		List<ExprPanel> panelExp1 = memberExpr.toPanel(env);
		panels.addAll(panelExp1);

		ExprPanel panel2 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
		panel2.addShowStringAndValue(")", null);
		panel2.addBackStageKeyAndSeq(getFunKey(), seq);
		panels.add(panel2);

		return panels;
	}

	@Override
	public void doCheck(CheckEnvironment env) {
		String funcName = RuleFunctionEnum.Parent.getName();
		checkRangeAndGetNumberGetNameContain(env,funcName);
		String currentFunDimNumber = getDimNumber();
		// The function's dimension must be one of the current data set's dimensions.
		if(!env.getCurrentDataSetDimSet().contains(currentFunDimNumber)){
			ParseExceptionCatcher.throwException4();
		}
		env.addFunRefDimension(getFunKey(), currentFunDimNumber);

		IExpress parentExpress = env.getParentExpress();
		if (parentExpress != null) {
			// an enclosing expression must refer to the same dimension
			String parentDimNumber = ParseUtils.getExpressDimNumber(parentExpress);
			if (!currentFunDimNumber.equals(parentDimNumber)) {
				ParseExceptionCatcher.throwException2(parentDimNumber,getDimNumber());
			}
		}
		// This function becomes the enclosing expression while the inner one is checked, so a
		// nested Parent is compared against this dimension. Afterwards the slot is set to null
		// rather than to its earlier value.
		env.setParentExpress(this);
		memberExpr.doCheck(env);
		env.setParentExpress(null);
	}

	@Override
	public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
		
		Map<String, Set<String>> newLeftRange = getNewLeftRange(leftRange);
		String dimNumber = getDimNumber();
		Map<String, Set<String>> analyzeRange = memberExpr.analyzeRange(newLeftRange, evaluator);
		Set<String> childMembers = analyzeRange.get(dimNumber);
		Set<String> members = Sets.newLinkedHashSet();
		
		IModelCacheHelper modelCache = evaluator.getModelCache();
		// A dimension with no view in the rule uses view id 0.
		Long viewId = evaluator.getRuleDto().getViewMap().getOrDefault(dimNumber, 0L);
		// Each inner member is replaced by its parent. Members with no parent are dropped and
		// shared parents collapse, so children A1 and A2 of A give just {A}.
		for (String memNum : childMembers) {
			Member member = modelCache.getMember(dimNumber, viewId, memNum);
			Member parent = modelCache.getParent(viewId, member);
			if (parent != null) {
				members.add(parent.getNumber());
			}
		}

		// Only this dimension's entry is replaced; the other dimensions from the inner analysis
		// pass through.
		analyzeRange.put(dimNumber, members);
		return analyzeRange;
	}

	@Override
	public List<IExpress> getChildren() {
		return Lists.newArrayList(memberExpr);
	}
}
