/*
 * Holds a numeric literal as a BigDecimal, parsed from text that may end in a percent sign. It
 * renders the same plain digits for display, MDX, Shrek string and panel text, and it reports
 * Numeric. At check time it enforces value bounds and allows at most 15 decimal places.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

public class NumberExpr implements IExpress {

	public NumberExpr() {
	}

	public NumberExpr(String numeric) {
		// A trailing % divides by 100, so "12.5%" is stored as 0.125. Non-numeric text makes the
		// BigDecimal constructor throw NumberFormatException.
		if (numeric.endsWith("%")) {
			numeric =numeric.substring(0,numeric.length()-1);
			number = new BigDecimal(numeric).divide(new BigDecimal(100));
		}else {
			number = new BigDecimal(numeric);
		}
	}

	private Number number = null;

	public Number getNumber() {
		return number;
	}

	@Override
	public String toString() {
		if (number instanceof BigDecimal) {
			// Trailing zeros are stripped and plain notation is forced, so 2.50 prints as 2.5 and
			// 1E+2 prints as 100.
			return ((BigDecimal) number).stripTrailingZeros().toPlainString();
		}
		return String.valueOf(number.toString());
	}

	@Override
	public FunReturnType getReturnType() {
		return FunReturnType.Numeric;
	}

	@Override
	public List<ExprPanel> toPanel(PanelEnvironment env) {
		List<ExprPanel> panels = Lists.newLinkedList();
		ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
		panel.addShowStringAndValue(toString(), null);
		panels.add(panel);
		return panels;
	}

	@Override
	public String toMdx(Environment env) {
		return toMdx();
	}

	@Override
	public String toShrekString(Environment env) {
		return toMdx();
	}

	@Override
	public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
		return createIgnoreRange();
	}

	@Override
	public void doCheck(CheckEnvironment env) {
		BigDecimal _num = (BigDecimal) number;
		// The value must lie strictly between BgConstant.MIN_VALUE and MAX_VALUE; either bound
		// itself is rejected.
		if (!(_num.compareTo(BgConstant.MAX_VALUE) < 0 && _num.compareTo(BgConstant.MIN_VALUE) > 0)) {
			throw new ParseException(ResManager.loadResFormat("解析出错,字段超长：%1。",
					"RuleManagePlugin2_41", "epm-eb-formplugin",
					new Object[] { number }));
		}
		// Scale counts the digits after the point, so 0.1234567890123456 (scale 16) fails, while
		// 1.5% (stored as 0.015, scale 3) passes.
		if (_num.scale() > 15) {
			throw new ParseException(ResManager.loadResFormat("数值值(%1)精度(%2)超过15位",
					"RuleManagePlugin2_12", "epm-eb-formplugin",
					new Object[] { number, _num.scale() }));
		}
	}

	public String toMdx() {
		if (number instanceof BigDecimal) {
			return ((BigDecimal) number).stripTrailingZeros().toPlainString();
		}
		return String.valueOf(number.toString());
	}

	@Override
	public boolean checkRightHasNumber(){
		return true;
	}

	@Override
	public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
		// A literal refers to no dimension, so null is returned.
		return null;
	}

}
