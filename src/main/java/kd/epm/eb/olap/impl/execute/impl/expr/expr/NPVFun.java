/*
 * Models the NPV function over three arguments: a member expression, a set expression and a number
 * expression. The set expression is cast to SetFun during analysis and checking. toMdx builds an
 * NPV call over the distinct set crossed with the member, and toPanel lays out the argument panels
 * between separator panels. analyzeRange, checkRuleEnlarge and doCheck all key their extra work on
 * the set's dimension number, and doCheck also records on the environment how the set, the member
 * and this function refer to each other.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.AggType;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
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

import org.apache.commons.collections4.CollectionUtils;

public class NPVFun extends AbstractFun {

	private MdxMemberExpr arg0;
	private IExpress   arg1;
	private IExpress   arg2;

	@Override
	public List<IExpress> getChildren() {
		return Lists.newArrayList(arg0, arg1, arg2);
	}

	public void setArg0(MdxMemberExpr arg0) {
		this.arg0 = arg0;
	}

	public void setArg1(IExpress arg1) {
		this.arg1 = arg1;
	}

	public void setArg2(IExpress arg2) {
		this.arg2 = arg2;
	}

	public MdxMemberExpr getArg0() {
		return this.arg0;
	}

	public IExpress getArg1() {
		return this.arg1;
	}

	public IExpress getArg2() {
		return this.arg2;
	}

	@Override
	public String toMdx(Environment env) {
		// The member is rendered with the extra true flag; an empty result means no member is
		// crossed in below.
		String memberMdx = arg0.toMdx(env, true);
		String setMdx = arg1.toMdx(env);
		// A single member is wrapped in braces so that Distinct always receives a set: [A] becomes
		// Distinct({[A]}).
		if (arg1 instanceof SingleMemberExpr) {
			setMdx = "{" + setMdx + "}";
		}
		/**去重 */
		setMdx = "Distinct("+ setMdx +")";
		String numberMdx = arg2.toMdx(env);
		if (memberMdx.isEmpty()) {
			return "NPV({" + setMdx + "}," + numberMdx + ")";
		}
		// With set [A], member [M] and number 0.1, this yields NPV({Distinct({[A]})*[M]},0.1).
		return  "NPV({" + setMdx + '*' + memberMdx + "}," + numberMdx + ")";
	}

	@Override
	public String toShrekString(Environment env) {
		throw new KDBizException("unsupported toShrek");
	}

	@Override
	public FunReturnType getReturnType() {
		return FunReturnType.Numeric;
	}

	@Override
	public List<ExprPanel> toPanel(PanelEnvironment env) {
		List<ExprPanel> panels = Lists.newLinkedList();
		int seq = 0;

		// The separator panels use keys getFunKey()+0 to +3, in order: opening, first comma,
		// second comma, closing parenthesis. The argument panels keep their own keys.
		ExprPanel panel1 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
		panel1.addShowStringAndValue("@NPV(", null);
		panel1.addBackStageKeyAndSeq(getFunKey(), seq++);
		panels.add(panel1);

		List<ExprPanel> panel2 = arg0.toPanel(env);
		panels.addAll(panel2);

		ExprPanel panel3 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
		panel3.addShowStringAndValue(",", null);
		panel3.addBackStageKeyAndSeq(getFunKey(), seq++);
		panels.add(panel3);

		List<ExprPanel> panel4 = arg1.toPanel(env);
		panels.addAll(panel4);

		ExprPanel panel5 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
		panel5.addShowStringAndValue(",", null);
		panel5.addBackStageKeyAndSeq(getFunKey(), seq++);
		panels.add(panel5);

		List<ExprPanel> panel6 = arg2.toPanel(env);
		panels.addAll(panel6);

		ExprPanel panel7 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
		panel7.addShowStringAndValue(")", null);
		panel7.addBackStageKeyAndSeq(getFunKey(), seq++);
		panels.add(panel7);

		return panels;
	}

	@Override
	public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
		
		Map<String, Set<String>> newLeftRange = getNewLeftRange(leftRange);
		
		Map<String, Set<String>> setMap = null;
		try {
			// If the set's analysis throws, setMap stays null and the set's dimension is simply
			// left out of the range passed to the member.
			setMap = arg1.analyzeRange(newLeftRange, evaluator);
		} catch (Exception e) {
		}
		
		SetFun setFun = (SetFun)arg1;
		String dimNumber = setFun.getDimNumber();
		
		// This copies the narrowed left range without the set's dimension. If the set produced
		// members for that dimension, they take its place, so the member is analysed across the
		// set's members.
		Map<String, Set<String>> leftRange2 = newLeftRange.entrySet().stream()
				.filter(k->!k.getKey().equals(dimNumber))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (n1,n2)->n2));
		
		if (setMap != null && setMap.containsKey(dimNumber)) {
			leftRange2.put(dimNumber, setMap.get(dimNumber));
		}
		
		Map<String, Set<String>> rangeMap = arg0.analyzeRange(leftRange2, evaluator);
		// An empty member range is returned as is, without re-adding the set dimension.
		if(rangeMap.isEmpty()){
			return rangeMap;
		}

		// The set dimension is restored from the original, un-narrowed leftRange, not from the
		// set's members.
		rangeMap.put(dimNumber, leftRange.get(dimNumber));

		return rangeMap;
	}

	@Override
	public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
		Set<String> args0 = arg0.checkRuleEnlarge(evaluator);
		if (args0 == null) {
			return Sets.newLinkedHashSet();
		}
		SetFun setFun = (SetFun)arg1;
		String dimNumber = setFun.getDimNumber();
		RuleDto ruleDto = evaluator.getRuleDto();
		Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
		Set<String> leftMember = leftMembers.get(dimNumber);
		// The set's dimension is added to the set that arg0 returned when the rule's left side
		// names no member, or more than one member, for that dimension. With exactly one member,
		// it is not added.
		if (CollectionUtils.isEmpty(leftMember) ||leftMember.size() > 1) {
			args0.add(dimNumber);
		}
		return args0;
	}

	@Override
	public void doCheck(CheckEnvironment env) {
		// The parent tool is set for the duration of the argument checks and cleared at the end.
		env.setParentToolEnum(ToolEnum.IRR);
		arg0.doCheck(env);
		ParseUtils.checkReturnIsNumber(arg0, env);
		SetFun setFun = (SetFun) arg1;
		setFun.doCheck(env);
		// These calls tie the set's key to the member name and to this function's key, and mark
		// the member with the NPV aggregation type. checkFunAndMemberRefDim then runs on the same
		// set key and member name.
		env.addFunKeyRefMemKey(setFun.getFunKey(),arg0.getName());
		env.addFunKeyRefParentFunKey(setFun.getFunKey(), getFunKey());
		env.addMemberAggType(arg0.getName(), AggType.NPV.getIndex());
		arg2.doCheck(env);
		ParseUtils.checkReturnIsNumber(arg2, env);

		env.checkFunAndMemberRefDim(setFun.getFunKey(), arg0.getName());

		env.setParentToolEnum(null);
	}
}
