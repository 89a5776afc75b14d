/*
 * Defines a numeric sum of a member expression over a member set, shown as @SumRange(member, set).
 * toMdx emits an MDX Sum over the distinct set crossed with the member. analyzeRange narrows the
 * member's range on the set's dimension to the set's computed members. doCheck first sets the
 * SumRange tool context so nested set functions may appear, checks the member then the set, and
 * records which set, member, parent function and aggregation type belong together.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.AggType;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

public class SumFun extends AbstractFun {

	private MdxMemberExpr memberExpr;
	private SetFun setFun;

	@Override
	public List<IExpress> getChildren() {
		return Lists.newArrayList(memberExpr, setFun);
	}

	public MdxMemberExpr getMemberExpr() {
		return memberExpr;
	}

	public void setMemberExpr(MdxMemberExpr memberExpr) {
		this.memberExpr = memberExpr;
	}

	public SetFun getSetExpr() {
		return setFun;
	}

	public void setSetExpr(SetFun setExpr) {
		this.setFun = setExpr;
	}

	/** 生成 mdx 表达式
	 */
	@Override
	public String toMdx(Environment env) {
		// The member MDX may be empty, in which case only the set is summed.
		String memberMdx = memberExpr.toMdx(env, true);
		String setMdx=setFun.toMdx(env);
		// A lone member is braced into a one-element set before Distinct, so "[X]" becomes
		// "Distinct({[X]})".
		if(setFun instanceof SingleMemberExpr){
			setMdx="{"+setMdx+"}";
		}
		setMdx="Distinct("+setMdx+")";
		// With member MDX "m", the result is "Sum({Distinct({[X]})*m})"; without it,
		// "Sum({Distinct({[X]})})".
		if (memberMdx.isEmpty()) {
			return "Sum({" + setMdx + "})";
		}
		return "Sum({" + setMdx + '*' + memberMdx + "})";
	}

	@Override
	public FunReturnType getReturnType() {
		return FunReturnType.Numeric;
	}

	/** 生成前端显示的面板
	 */
	@Override
	public List<ExprPanel> toPanel(PanelEnvironment env) {
		List<ExprPanel> panels = Lists.newLinkedList();
		int seq = 0;

		// Panel keys run funKey0 for "@SumRange(", funKey1 for "," and funKey2 for ")", with the
		// member's and set's panels in between.
		ExprPanel panel1 = new ExprPanel(this.getFunKey() + seq, ExprPanelType.String, false);
		panel1.addShowStringAndValue("@SumRange(", null);
		panel1.addBackStageKeyAndSeq(getFunKey(), seq++);
		panels.add(panel1);

		List<ExprPanel> exprPanels = memberExpr.toPanel(env);
		panels.addAll(exprPanels);

		ExprPanel panel2 = new ExprPanel(this.getFunKey() + seq, ExprPanelType.String, false);
		panel2.addShowStringAndValue(",", null);
		panel2.addBackStageKeyAndSeq(getFunKey(), seq++);
		panels.add(panel2);

		List<ExprPanel> setFuns = setFun.toPanel(env);
		panels.addAll(setFuns);

		ExprPanel panel3 = new ExprPanel(this.getFunKey() + seq, ExprPanelType.String, false);
		panel3.addShowStringAndValue(")", null);
		panel3.addBackStageKeyAndSeq(getFunKey(), seq);
		panels.add(panel3);

		return panels;
	}

	/**
	 * 获取toshrek 字符串
	 *
	 * @param env 环境对象
	 * @return toshrek 串
	 */
	@Override
	public String toShrekString(Environment env) {
		// This function has no toShrek form and always throws.
		throw new KDBizException("unsupported toShrek");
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
		// 将循环函数的值与sum外部的值传递到成员中
		Map<String, Set<String>> newLeftRange = getNewLeftRange(leftRange);
		// A failure in the set's range analysis is swallowed and leaves setMap null, so the member
		// is then analyzed without any range on the set's dimension.
		Map<String, Set<String>> setMap =null;
		try{
			setMap = setFun.analyzeRange(newLeftRange, evaluator);
		}catch(Exception e){
			// 集合范围分析失败时按无集合范围处理
		}
		
		// 将set函数的值与sum外部的值传递到成员中
		String dimNumber = setFun.getDimNumber();
		// Copies the incoming range without the set's dimension, so the set's own result replaces
		// it rather than merging with it.
		Map<String, Set<String>> leftRange2 = newLeftRange.entrySet().stream()
				.filter(k -> !k.getKey().equals(dimNumber))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (n1, n2) -> n2));
		if(setMap!=null&&setMap.containsKey(dimNumber)){
			leftRange2.put(dimNumber, setMap.get(dimNumber));
		}
		
		Map<String, Set<String>> rangeMap = memberExpr.analyzeRange(leftRange2, evaluator);
		// An empty member range is returned as is; otherwise the set's dimension is reported with
		// the caller's original range for it, not the narrowed set range.
		if (rangeMap.isEmpty()) {
			return rangeMap;
		}
		// 这里使用原始数据
		rangeMap.put(dimNumber, leftRange.get(dimNumber));
		return rangeMap;
	}

	/**
	 * 赋值区域计算
	 *
	 * @return set name
	 */
	@Override
	public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
		Set<String> args0 = memberExpr.checkRuleEnlarge(evaluator);
		Set<String> args1 = setFun.checkRuleEnlarge(evaluator);
		// Combines the enlargement results of the member and of the set through getRuleEnlarge.
		return getRuleEnlarge(args0, args1);
	}

	@Override
	public void doCheck(CheckEnvironment env) {
		// 检测
		env.setParentToolEnum(ToolEnum.SumRange);
		// The member is checked while the parent tool is SumRange.
		memberExpr.doCheck(env);

		// 检测维度取值
		ParseUtils.checkReturnIsNumber(memberExpr, env);

		// The range data set id comes from the member's name and must be set before the set is
		// checked.
		env.setRangeDataSetId(getRangeDatasetId(env,memberExpr.getName()));

		// 检测
		setFun.doCheck(env);

		
		// result
		env.addFunKeyRefMemKey(setFun.getFunKey(), memberExpr.getName());
		env.addFunKeyRefParentFunKey(setFun.getFunKey(), this.getFunKey());
		env.addMemberAggType(memberExpr.getName(), AggType.SUM.getIndex());
		env.checkFunAndMemberRefDim(setFun.getFunKey(), memberExpr.getName());
		// Clears the tool context so later siblings are not checked as if inside SumRange.
		env.setParentToolEnum(null);
	}

}
