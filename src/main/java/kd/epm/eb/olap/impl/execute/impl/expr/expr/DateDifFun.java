/*
 * Models a date-difference function with two date operands and a unit argument, giving a numeric
 * result. toMdx and toPanel emit the arguments in the order begin, end, unit, while toShrekString
 * always throws because multidimensional calculation does not accept it. doCheck checks both date
 * operands with the environment's year-or-month flag raised, then requires each to report a Date
 * return type, and tests a literal unit against D, M or Y ignoring case. Range analysis merges
 * what the begin and end operands read, each starting from the same narrowed left range.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.RangeMapUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

import org.apache.commons.lang3.StringUtils;

public class DateDifFun extends AbstractFun{

	private IExpress begin;
	private IExpress end;
	/**
	 * Unit of the difference; only a StringExpr value is validated, against dateFmt.
	 */
	private IExpress dateType;

	public DateDifFun() {
	}

	public DateDifFun(IExpress begin,IExpress end,IExpress dateType) {
		this.begin = begin;
		this.end = end;
		this.dateType = dateType;
	}

	@Override
	public List<IExpress> getChildren() {
		return Lists.newArrayList(this.begin,this.end);
	}

	@Override
	public FunReturnType getReturnType() {
		return FunReturnType.Numeric;
	}

	@Override
	public String toMdx(Environment env) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("DateDif(");
		stringBuilder.append(this.begin.toMdx(env));
		stringBuilder.append(",");
		stringBuilder.append(this.end.toMdx(env));
		stringBuilder.append(",");
		stringBuilder.append(this.dateType.toMdx(env));
		stringBuilder.append(")");
		return stringBuilder.toString();
	}

	@Override
	public List<ExprPanel> toPanel(PanelEnvironment env) {
		// The mock-calculated value is shown with the opening token; when it converts to an empty
		// string the text NULL is shown instead, and handleFuncValueMap records the shown value
		// under this function's key.
		String funcValue = ObjUtils.getString(this.getFuncMockCalcValue(env));
		if(StringUtils.isEmpty(funcValue)){
			funcValue = "NULL";
		}
		String funKey = this.getFunKey();
		this.handleFuncValueMap(env, funKey, funcValue,"@DateDif(");


		List<ExprPanel> exprPanelList = Lists.newLinkedList();

		String finalFuncValue = funcValue;
		// Each panel here gets a freshly generated id and links back to its own key at sequence 0,
		// unlike DateFun, which keys its panels by the function key.
		LambdaUtils.run(() -> {
			ExprPanel exprPanel = new ExprPanel(GlobalIdUtil.genStringId(), ExprPanelType.String, false);
			exprPanel.addShowStringAndValue("@DateDif(",finalFuncValue);
			exprPanel.addBackStageKeyAndSeq(exprPanel.getKey(),0);
			exprPanelList.add(exprPanel);
		});

		// Child panels are spliced between separator panels so the display reads
		// @DateDif(begin,end,unit).
		exprPanelList.addAll(this.begin.toPanel(env));

		ExprPanel firstSplit = new ExprPanel(GlobalIdUtil.genStringId(), ExprPanelType.String, false);
		firstSplit.addShowStringAndValue(",",null);
		firstSplit.addBackStageKeyAndSeq(firstSplit.getKey(),0);
		exprPanelList.add(firstSplit);

		exprPanelList.addAll(this.end.toPanel(env));

		ExprPanel secondSplit = new ExprPanel(GlobalIdUtil.genStringId(), ExprPanelType.String, false);
		secondSplit.addShowStringAndValue(",",null);
		secondSplit.addBackStageKeyAndSeq(secondSplit.getKey(),0);
		exprPanelList.add(secondSplit);

		exprPanelList.addAll(this.dateType.toPanel(env));

		LambdaUtils.run(() -> {
			ExprPanel exprPanel = new ExprPanel(GlobalIdUtil.genStringId(), ExprPanelType.String, false);
			exprPanel.addShowStringAndValue(")",null);
			exprPanel.addBackStageKeyAndSeq(exprPanel.getKey(),0);
			exprPanelList.add(exprPanel);
		});

		return exprPanelList;
	}

	@Override
	public String toShrekString(Environment env) {
		//多维计算不支持@DateDif
		throw new ParseException(ResManager.loadKDString("多维计算不支持@DateDif函数！", "DateDifFun_1", "epm-eb-olap", new Object[0]));
	}

	@Override
	public void doCheck(CheckEnvironment env) {
		// The flag is on only while begin and end are checked and is cleared afterwards; dateType
		// is never passed to doCheck.
		env.setYearOrMonth(true);
		begin.doCheck(env);
		end.doCheck(env);
		//恢复
		env.setYearOrMonth(false);

		//校验二个日期参数是函数
		if (begin.getReturnType(env) != FunReturnType.Date) {
			throw new ParseException(ResManager.loadKDString("@DateDif 第1个参数必须是Date函数或者右式度量为日期的成员，请检查！", "DateDifFun_2", "epm-eb-olap", new Object[0]));
		}

		// Return types are read after the child checks, with the year-or-month flag already
		// cleared.
		if (end.getReturnType(env) != FunReturnType.Date) {
			throw new ParseException(ResManager.loadKDString("@DateDif 第2个参数必须是Date函数或者右式度量为日期的成员，请检查！", "DateDifFun_3", "epm-eb-olap", new Object[0]));
		}

		//第3个参数D表示对日，M表示对月，Y表示对年
        if(dateType instanceof StringExpr){
            // toMdx with no environment gives the literal's text, and equalsAnyIgnoreCase also
            // accepts lower case: "m" passes, "W" throws. A unit that is not a StringExpr skips
            // this test entirely.
            String dateStr = ((StringExpr)dateType).toMdx();
            if(!StringUtils.equalsAnyIgnoreCase(dateStr, dateFmt)){
                throw new ParseException(ResManager.loadKDString("@DateDif 第3个参数必须是D,M,Y或d,m,y字符，请检查！", "DateDifFun_4", "epm-eb-olap", new Object[0]));
            }
        }
	}

	/**
	 * Accepted unit letters for doCheck; static, so one array serves every instance.
	 */
	private static String[] dateFmt = new String[]{"D","M","Y"};

	@Override
	public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
		Map<String, Set<String>> newLeftRange = getNewLeftRange(leftRange);
		Map<String, Set<String>> leftAnalyzeRange = begin.analyzeRange(newLeftRange, evaluator);
		Map<String, Set<String>> rightAnalyzeRange = end.analyzeRange(newLeftRange, evaluator);
		// Both operands receive the same narrowed range, and their results are merged by
		// RangeMapUtils.union together with evaluator.getDimensionNum().
		return RangeMapUtils.union(evaluator.getDimensionNum(), leftAnalyzeRange, rightAnalyzeRange);
	}

	public IExpress getBegin() {
		return begin;
	}

	public void setBegin(IExpress begin) {
		this.begin = begin;
	}

	public IExpress getEnd() {
		return end;
	}

	public void setEnd(IExpress end) {
		this.end = end;
	}

	public IExpress getDateType() {
		return dateType;
	}

	public void setDateType(IExpress dateType) {
		this.dateType = dateType;
	}

	@Override
	public boolean checkRightHasNumber() {
		//右式度量日期、增加计算结果函数，在校验是否存在日期维时，右式度量获取不到具体结果，需要通过此特殊处理
		return true;
	}

	@Override
	public boolean checkRightHasCalcFuncValue() {
		//右式度量日期函数、增加计算结果函数，在校验是否存在日期维时，右式度量获取不到具体结果，需要通过此特殊处理
		return true;
	}
}
