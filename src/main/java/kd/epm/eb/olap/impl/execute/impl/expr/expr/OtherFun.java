/*
 * Represents a rule-expression function call and renders it in several forms: MDX text, Shrek
 * text, a list of display panels, and range and check data. Round is handled from the params list,
 * which holds an inner expression and a NumberExpr giving the digits. Every other function is
 * looked up by functionKey in the environment's function map, and its stored values (allVal) drive
 * a builder for that function. toMdx sends each RuleFunctionEnum constant to its *FuncToMdx
 * helper, and toPanel sends it to the matching *FuncToPanel helper. functionName, functionKey and
 * params must be set through the setters before rendering, because the rendering code reads them
 * without null checks.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionTypeEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.convert.Convert;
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
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisitContext;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisitResult;

/**
 * 其他函数
 */
public class OtherFun implements IExpress {

    /**
     * "Round" is matched here by a string literal; any other value is matched against
     * RuleFunctionEnum names.
     */
    private String functionName = null;
    /**
     * Key into the environment's function map; the RuleFunction found there supplies the arguments
     * of every function except Round through getAllValues().
     */
    private String functionKey = null;
    /**
     * Only Round reads this list: index 0 must be an IExpress and index 1 a NumberExpr.
     */
    private List<Object> params = new ArrayList<>();
    /**
     * Raw text given at construction and returned unchanged by formulaVisit; the no-argument
     * constructor leaves it null.
     */
    private String baseStr;

    public OtherFun() {
    }

    public OtherFun(String baseStr) {
        this.baseStr = baseStr;
    }

    @Override
    public FunReturnType getReturnType() {
        // This overload always reports Numeric; the CheckEnvironment overload below can report
        // Boolean for Bool-type rule functions.
        return FunReturnType.Numeric;
    }

    @Override
    public String toShrekString(Environment env) {
        // Only Round has a Shrek form, so any other name, including null, throws.
        if ("Round".equals(functionName)) {
            return roundFunToShrek(env);
        }
        throw new KDBizException("unsupported toShrek");
    }

    @Override
    public boolean checkRightHasNumber() {
        // Round takes the answer from its inner expression, while Count and the three Recognition
        // functions always yield numbers. IsChild and any unknown name report false.
        if ("Round".equals(functionName)) {
            return ((IExpress) params.get(0)).checkRightHasNumber();
        }
        if ("Count".equals(functionName)) {
            return true;
        }
        if ("RecognitionP".equals(functionName) || "RecognitionPC".equals(functionName)
                || "RecognitionSP".equals(functionName)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean checkRightHasCalcFuncValue() {
        // IsChild is the only function that reports a calculated value; isChildFunToPanel supplies
        // that value through getFuncMockCalcValue.
        if (RuleFunctionEnum.IsChild.getName().equals(functionName)) {
            return true;
        }
        return false;
    }

    @Override
    public String toMdx(Environment env) {

        if ("Round".equals(functionName)) {
            return roundFunToMdx(env);
        }
        // If the key is missing from the map, the builder stays empty and the method returns an
        // empty string instead of failing.
        RuleFunction ruleFunction = (RuleFunction) env.getFunctionMap().get(functionKey);
        StringBuilder stringBuilder = new StringBuilder();
        if (ruleFunction != null) {
            Map<String, Object> allVal = ruleFunction.getAllValues();
            String name = ruleFunction.getFunctionName();
            // Enum valueOf throws IllegalArgumentException when the stored name matches no
            // constant; a constant the switch does not list also yields an empty string.
            RuleFunctionEnum ruleFunctionEnum = RuleFunctionEnum.valueOf(name);
            switch (ruleFunctionEnum) {
                case RecognitionP: {
                    rpFuncToMdx(stringBuilder, allVal, env);
                    break; // 一般纳税人正常期间销售货物确认为收入的基数
                }
                case RecognitionSP: {
                    rspFuncToMdx(stringBuilder, allVal, env);
                    break; // 一般纳税人特殊收入确认
                }
                case Count: { //计数
                    countFuncToMdx(stringBuilder, allVal, env);
                    break;
                }
                case RecognitionPC: {//一般纳税人折扣折让了的基数
                    rpcFuncToMdx(stringBuilder, allVal, env);
                    break;
                }
                case IsChild:
                    isChildFunToMdx(stringBuilder, allVal, env);
                    break;
                default:
                    break;
            }
        }
        return stringBuilder.toString();
    }

    private String roundFunToShrek(Environment env) {
        // The inner expression is rendered as Shrek text, so a Round nested inside another Round
        // renders recursively.
        Object fisrtMemb = params.get(0);
        StringBuilder sb = new StringBuilder();
        sb.append("ROUND").append('(');
        if (fisrtMemb instanceof IExpress) {
            IExpress iExpress = (IExpress) fisrtMemb;
            sb.append(iExpress.toShrekString(env));
            sb.append(',');
            // The cast throws ClassCastException if the second parameter is any other expression
            // type; the number is appended through its toString.
            NumberExpr numberExpr = (NumberExpr) params.get(1);
            sb.append(numberExpr)
                    .append(')');
            return sb.toString();
        }
        // Reached when the first parameter is not an expression, for example a raw member object.
        throw new KDBizException(ResManager.loadKDString("Round函数参数错误。", "FunctionExpr_0", "epm-eb-olap", new Object[0]));
    }

    /**
     * Same shape as the Shrek form, but the inner expression is rendered with toMdx, giving for
     * example ROUND(<inner mdx>,2).
     */
    private String roundFunToMdx(Environment env) {
        Object fisrtMemb = params.get(0);
        StringBuilder sb = new StringBuilder();
        sb.append("ROUND").append('(');
        if (fisrtMemb instanceof IExpress) {
            IExpress iExpress = (IExpress) fisrtMemb;
            sb.append(iExpress.toMdx(env));
            sb.append(',');
            NumberExpr numberExpr = (NumberExpr) params.get(1);
            sb.append(numberExpr)
                    .append(')');
            return sb.toString();
        }
        throw new KDBizException(ResManager.loadKDString("Round函数参数错误。", "FunctionExpr_0", "epm-eb-olap", new Object[0]));
    }


    //一般纳税人正常期间销售货物基数
    private void rpFuncToMdx(StringBuilder stringBuilder, Map<String, Object> allVal, Environment env) {
        //获取科目要素 FunctionItemEnum.ACCOUNT
        String accountRangeMembStr = getDimRangeInfoToString(allVal, FunctionItemEnum.ACCOUNT.getKey(), '*', false, env);
        //获取纳税期数 FunctionItemEnum.RETURNPERIODNUM
        int returnPeriodNum = (Integer) allVal.get(FunctionItemEnum.RETURNPERIODNUM.getKey());
        //获取发票开出周期 FunctionItemEnum.CONFIRMPERIOD
        int confirmPeriodNum = (Integer) allVal.get(FunctionItemEnum.CONFIRMPERIOD.getKey());
        //获取税率 //FunctionItemEnum.TAXRATE
        BigDecimal tax = (BigDecimal) allVal.get(FunctionItemEnum.TAXRATE.getKey());


        // Clears anything already in the builder, so the returned text is only this function.
        stringBuilder.setLength(0);
        stringBuilder.append("Sum(");

        // The divisor is (1 + rate) × returnPeriodNum; a zero rate becomes 1 directly, which
        // equals 1 + 0. For example, a rate of 0.13 over 3 periods gives 1.13 × 3 = 3.39. A
        // missing period value throws NullPointerException when the Integer cast is unboxed.
        if (tax.compareTo(BigDecimal.ZERO) == 0) {
            tax = new BigDecimal(1);
        } else {
            tax = tax.add(new BigDecimal(1));
        }
        tax = tax.multiply(new BigDecimal(returnPeriodNum));
        stringBuilder.append('{').append('{');
        stringBuilder.append("`BP`.CurrentMember.Lag(");
        // The set runs from Lag(confirm + return - 1) to Lag(confirm), so it covers
        // returnPeriodNum periods. For example, confirm 1 and return 3 give Lag(3):Lag(1), which
        // is three members.
        stringBuilder.append(confirmPeriodNum + returnPeriodNum - 1);
        stringBuilder.append(')').append(':');

        stringBuilder.append("`BP`.CurrentMember.Lag(");
        stringBuilder.append(confirmPeriodNum).append(')')
                .append('}').append('*');

        // The period set is cross-joined with the account range string built with '*' as
        // separator. The final shape is Sum({{Lag(a):Lag(b)}*accounts})/divisor.
        stringBuilder.append(accountRangeMembStr);
        stringBuilder.append('}').append(')');
        stringBuilder.append('/');
        stringBuilder.append(tax);
    }

    //一般纳税人特殊收入确认
    private void rspFuncToMdx(StringBuilder stringBuilder, Map<String, Object> allVal, Environment env) {
        //获取科目要素 FunctionItemEnum.ACCOUNT
        String accountRangeMembStr = getDimRangeInfoToString(allVal, FunctionItemEnum.ACCOUNT.getKey(), ',', false, env);
        //获取税率 //FunctionItemEnum.TAXRATE
        BigDecimal tax1 = (BigDecimal) allVal.get(FunctionItemEnum.TAXRATE.getKey());
        // Unlike the other Recognition helpers, this one does not clear the builder first. The
        // account text and the Lag prefix are built here, copied into preMembStr, and then the
        // builder is cleared.
        stringBuilder.append(accountRangeMembStr);

        stringBuilder.append(",`BP`.CurrentMember.Lag(");

        // preMembStr is the prefix "accounts,`BP`.CurrentMember.Lag(" and is reused for every
        // return row; each row closes it with its own cycle.
        String preMembStr = stringBuilder.toString();
        stringBuilder.setLength(0);
        stringBuilder.append('(');

        //回款周期与回款比例 FunctionItemEnum.RETURNCYCLE FunctionItemEnum.RETURNSCALE
        List<Map<String, Object>> returnEntityRows = SerializationUtils.fromJsonString((String) allVal.get(FunctionItemEnum.RETURNENTITY.getKey()), List.class);
        // Each row appends "(prefix cycle))*scale+". For example, rows (2, 0.5) and (3, 0.5) give
        // "((A,`BP`.CurrentMember.Lag(2))*0.5+(A,`BP`.CurrentMember.Lag(3))*0.5)" once the last
        // '+' is replaced.
        for (Map<String, Object> progress : returnEntityRows) {
            stringBuilder.append('(');
            stringBuilder.append(preMembStr);
            stringBuilder.append(progress.get(FunctionItemEnum.RETURNCYCLE.getKey()));
            stringBuilder.append("))*");
            stringBuilder.append(progress.get(FunctionItemEnum.RETURNSCALE.getKey()));
            stringBuilder.append('+');
        }
        // Replacing the trailing '+' with ')' closes the outer group opened before the loop.
        stringBuilder.setCharAt(stringBuilder.length() - 1, ')');//将最后一个替换成)
        stringBuilder.append('/');
        // Here the divisor is 1 + rate alone, with no period multiplier; for example, a rate of
        // 0.13 gives /1.13.
        if (tax1.compareTo(BigDecimal.ZERO) == 0) {
            tax1 = new BigDecimal(1);
        } else {
            tax1 = tax1.add(new BigDecimal(1));
        }
        stringBuilder.append(tax1);
    }

    private void countFuncToMdx(StringBuilder stringBuilder, Map<String, Object> allVal, Environment env) {
        String dimNumber = (String) allVal.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        String membRange = (String) allVal.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
        // The range value is a Base64-serialized List<MemberCondition>; each condition holds a
        // member number and a numeric range code.
        List<MemberCondition> memberConditions = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(membRange);
        IModelCacheHelper modelCache = env.getModelCache();
        // Uses the view that the rule's view map gives this dimension, or 0 when there is none.
        Long viewId = env.getRuleDto().getViewMap().getOrDefault(dimNumber, 0L);
        int count = 0;
        // The count is worked out at render time, so the MDX is only an integer literal. Members
        // that match more than one condition are counted once per condition; for example,
        // conditions matching 3 and 4 members emit "7". A non-numeric range string throws
        // NumberFormatException.
        for (MemberCondition condition : memberConditions) {
            String membNum = condition.getNumber();
            String range = condition.getRange();
            count += modelCache.getMember(dimNumber, viewId, membNum, Integer.parseInt(range)).size();
        }
        stringBuilder.append(count);
    }

    //一般纳税人折扣折让了的基数
    private void rpcFuncToMdx(StringBuilder stringBuilder, Map<String, Object> allVal, Environment env) {
        //获取科目要素 FunctionItemEnum.ACCOUNT
        String accountRangeMembStr = getDimRangeInfoToString(allVal, FunctionItemEnum.ACCOUNT.getKey(), '*', false, env);
        //获取发票开出周期 FunctionItemEnum.CONFIRMPERIOD
        int confirmPeriodNum = (Integer) allVal.get(FunctionItemEnum.CONFIRMPERIOD.getKey());
        //获取回款周期 FunctionItemEnum.RETURNPERIOD
        String backPeriodRangeMembStr = getDimRangeInfoToString(allVal, FunctionItemEnum.RETURNPERIOD.getKey(), ',', true, env);
        //获取税率 //FunctionItemEnum.TAXRATE
        BigDecimal tax = (BigDecimal) allVal.get(FunctionItemEnum.TAXRATE.getKey());


        // Clears the builder so the output holds only this function's text.
        stringBuilder.setLength(0);
        stringBuilder.append("Sum(");

        // Zero and non-zero rates both become 1 + rate; the final text also divides by the
        // return-period string.
        if (tax.compareTo(BigDecimal.ZERO) == 0) {
            tax = new BigDecimal(1);
        } else {
            tax = tax.add(new BigDecimal(1));
        }

        stringBuilder.append('{').append('{');
        stringBuilder.append("`BP`.CurrentMember.Lag(");
        // The start offset is (confirm - 1) + CoalesceEmpty(returnPeriod, 1), so an empty return
        // period counts as 1. For example, confirm 2 with a return-period value of 3 gives
        // Lag(1+3):Lag(2), which is three periods.
        stringBuilder.append(confirmPeriodNum-1).append('+');
        stringBuilder.append("CoalesceEmpty(");
        stringBuilder.append(backPeriodRangeMembStr).append(",1)");
        stringBuilder.append(')').append(':');

        stringBuilder.append("`BP`.CurrentMember.Lag(");
        stringBuilder.append(confirmPeriodNum).append(')')
                .append('}').append('*');

        stringBuilder.append(accountRangeMembStr);
        stringBuilder.append('}').append(')');
        stringBuilder.append('/');
        // The result has the shape Sum(...)/(1+rate)/returnPeriod, and this outer divisor is not
        // wrapped in CoalesceEmpty.
        stringBuilder.append(tax);
        stringBuilder.append('/');
        stringBuilder.append(backPeriodRangeMembStr);
    }

    // IsChild()
    private void isChildFunToMdx(StringBuilder stringBuilder, Map<String, Object> allVal, Environment env) {
        String dimNumber = (String) allVal.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        String memberNum = (String) allVal.get(FunctionItemEnum.DIMEMBER.getKey());
        // The view defaults to 0 unless the values carry "allvals_view_id", which is parsed with
        // IDUtils.toLong.
        Long viewId = 0L;
        if (allVal.containsKey("allvals_view_id")) {
            String viewIdStr = (String) allVal.get("allvals_view_id");
            viewId = IDUtils.toLong(viewIdStr);
        }

        // Builds "(IsAncestor(`d`.M,`d`.CurrentMember) OR `d`.M=`d`.CurrentMember)". This is true
        // when the current member is M itself or any member below it.
        stringBuilder.append("(IsAncestor(");
        // The dimension short number is used as the backquoted prefix, and the member's long
        // number is turned into an MDX reference by MemberServiceHelper.getMdx.
        String shortNum = env.getModelCache().getDimension(dimNumber).getShortNumber();
        String membLongNum = env.getModelCache().getMember(dimNumber, viewId, memberNum).getLongNumber();
        stringBuilder.append('`').append(shortNum).append('`').append('.');
        stringBuilder.append(MemberServiceHelper.getMdx(membLongNum)).append(',');
        stringBuilder.append('`').append(shortNum).append('`').append('.');
        stringBuilder.append("CurrentMember").append(')').append(" OR ");
        stringBuilder.append('`').append(shortNum).append('`').append('.');
        stringBuilder.append(MemberServiceHelper.getMdx(membLongNum)).append('=');
        stringBuilder.append('`').append(shortNum).append('`').append('.').append("CurrentMember");
        stringBuilder.append(')');
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // Only Round passes the adjusted range on to its inner expression; every other function
        // returns the ignore range.
        Map<String, Set<String>> newLeftRange = getNewLeftRange(leftRange);
        if ("Round".equals(functionName)) {
            if (params.get(0) instanceof IExpress) {
                return ((IExpress) params.get(0)).analyzeRange(newLeftRange, evaluator);
            }
        }
        return createIgnoreRange();
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        // Only Round's inner expression can add enlarge entries; other functions return an empty
        // ordered set.
        if ("Round".equals(functionName)) {
            if (params.get(0) instanceof IExpress) {
                return ((IExpress) params.get(0)).checkRuleEnlarge(evaluator);
            }
        }
        return Sets.newLinkedHashSet();
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // This comparison starts from the field, so functionName must not be null here. Round is
        // the only function checked: its inner expression must return a number and is then checked
        // recursively.
        if (getFunctionName().equals("Round")) {
            ParseUtils.checkReturnIsNumber((IExpress) getParams().get(0), env);
            ((IExpress) getParams().get(0)).doCheck(env);
        }
    }

    @Override
    public FunReturnType getReturnType(CheckEnvironment env) {
        // The NoError lookup returns null for names it does not know, such as Round, so those fall
        // through to Numeric.
        RuleFunctionEnum ruleFunctionEnum = RuleFunctionEnum.getFunctionEnumByNameNoError(getFunctionName());
        //规则函数-规则判断
        if (ruleFunctionEnum != null && ruleFunctionEnum.getFunctionType() == RuleFunctionTypeEnum.Bool) {
            return FunReturnType.Boolean;
        }
        return FunReturnType.Numeric;
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        // Panels are returned in display order; a function missing from the map leaves the list
        // empty.
        List<ExprPanel> panels = Lists.newLinkedList();
        if ("Round".equals(functionName)) {
            roundFunToPanel(env, panels);
        } else {
            IRuleFunction ruleFunction = env.getFunctionMap().get(functionKey);
            if (ruleFunction != null) {
                Map<String, Object> allVal = ruleFunction.getAllValues();
                String name = ruleFunction.getFunctionName();
                RuleFunctionEnum ruleFunctionEnum = RuleFunctionEnum.valueOf(name);
                switch (ruleFunctionEnum) {
                    case RecognitionP: {
                        rpFuncToPanel(env, panels, allVal);
                        break; // 一般纳税人正常期间销售货物确认为收入的基数
                    }
                    case RecognitionSP: {
                        rspFuncToPanel(env, panels, allVal);
                        break; // 一般纳税人特殊收入确认
                    }
                    case Count: { //计数
                        countFuncToPanel(env, panels, allVal);
                        break;
                    }
                    case RecognitionPC: {//一般纳税人折扣折让了的基数
                        rpcFuncToPanel(env, panels, allVal);
                        break;
                    }
                    case IsChild: {
                        isChildFunToPanel(env, panels, allVal);
                    }
                    default:
                        break;
                }
            }
        }
        return panels;
    }


    private void roundFunToPanel(PanelEnvironment env, List<ExprPanel> panels) {
        // Each literal piece is its own String panel with a fresh key from env.createKey(). The
        // panels of the inner expression and of the digits are placed between them, giving
        // "@Round(", inner…, ",", digits…, ")".
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue("@Round(", null);
        panels.add(panel);

        Object fisrtMemb = params.get(0);
        IExpress express = null;
        if (fisrtMemb instanceof IExpress) {
            express = (IExpress) fisrtMemb;
            panels.addAll(express.toPanel(env));
            panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
            panel.addShowStringAndValue(",", null);
            panels.add(panel);


            // The digits argument renders its own panels, so its display comes from NumberExpr and
            // not from this method.
            express = (NumberExpr) params.get(1);
            panels.addAll(express.toPanel(env));
            panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
            panel.addShowStringAndValue(")", null);
            panels.add(panel);
        } else {
            throw new KDBizException(ResManager.loadKDString("Round函数参数错误。", "FunctionExpr_0", "epm-eb-olap", new Object[0]));
        }
    }

    //一般纳税人正常期间销售货物基数
    private void rpFuncToPanel(PanelEnvironment env, List<ExprPanel> panels, Map<String, Object> allVal) {
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue("@RecognitionP(", null);
        panels.add(panel);

        //添加科目
        addAccountPanel(env, panels, allVal);

        //税率
        BigDecimal taxrate = ConvertUtils.toDecimal(allVal.get("taxrate"));
        //纳税期数
        Integer returnperiodnum = (Integer) allVal.get("returnperiodnum");
        //发票开出周期
        Integer confirmperiod = (Integer) allVal.get("confirmperiod");

        panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        // Shows the arguments in the order return periods, confirm period, rate; for example, 3, 1
        // and 0.13 give ",3,1,13.00%)".
        String showString = "," + returnperiodnum + "," + confirmperiod + "," + dealTaxRate(taxrate) + ")";
        panel.addShowStringAndValue(showString, null);
        panels.add(panel);
    }

    /**
     * Shows a fraction as a percentage with two decimals, so 0.13 becomes "13.00%". setScale(2)
     * without a rounding mode throws ArithmeticException if more than two decimals remain after ×
     * 100, for example 0.12345.
     */
    private String dealTaxRate(BigDecimal taxrate) {
        return taxrate.multiply(new BigDecimal(100)).setScale(2).toString() + '%';
    }

    private void addAccountPanel(PanelEnvironment env, List<ExprPanel> panels, Map<String, Object> allVal) {
        // The ACCOUNT value is JSON for a FormulaMemberPojo; the member shown comes from the rule
        // member map under "accountmemberkey".
        String keyInfo = (String) allVal.get(FunctionItemEnum.ACCOUNT.getKey());
        FormulaMemberPojo formulaMemberPojo = JsonUtils.readValue(keyInfo, FormulaMemberPojo.class);
        String key = (String) allVal.get("accountmemberkey");
        addAccountPanel(env, key, panels, formulaMemberPojo);
    }

    /**
     * Adds at most one Member panel, and only when some referenced dimension is Account.
     * rpcFuncToPanel also passes the return-period pojo here, and that pojo gets a panel only
     * under the same Account test. The name and value come from env.getRuleMemberMap() under
     * memberKey, so a missing entry throws NullPointerException.
     */
    private void addAccountPanel(PanelEnvironment env, String memberKey, List<ExprPanel> panels, FormulaMemberPojo formulaMemberPojo) {
        //添加科目
        List<DimMemberPojo> refDimMembers = formulaMemberPojo.getRefDimMembers();
        for (DimMemberPojo refDimMember : refDimMembers) {
            String dimNumber = refDimMember.getDimNumber();
            if (!SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                continue;
            }
            Map<String, ReportShowBizRuleMemberBo> ruleMemberMap = env.getRuleMemberMap();
            ReportShowBizRuleMemberBo ruleMemberBo = ruleMemberMap.get(memberKey);
            ExprPanel panel = new ExprPanel(memberKey, ExprPanelType.Member, true);
            // The value is turned into a string only when it is present, and the panel uses the
            // caller's member key instead of a generated one.
            String val = ruleMemberBo.getValue() == null ? null : ruleMemberBo.getValue().toString();
            panel.addShowStringAndValue(ruleMemberBo.getName(), val);
            panels.add(panel);
            break;
        }
    }

    //一般纳税人特殊收入确认
    private void rspFuncToPanel(PanelEnvironment env, List<ExprPanel> panels, Map<String, Object> allVal) {
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue("@RecognitionSP(", null);
        panels.add(panel);

        //添加科目
        addAccountPanel(env, panels, allVal);

        //税率
        BigDecimal taxrate = ConvertUtils.toDecimal(allVal.get("taxrate"));
        // The return entity is a JSON array of rows that hold "returncycle" and "returnscale" as
        // strings.
        String returnentity = (String) allVal.get("returnentity");

        StringBuilder sb = new StringBuilder();
        sb.append(",").append(dealTaxRate(taxrate)).append(",");
        // Each row is shown as "cycle|scale%". For example, ",13.00%,2|50.00%,3|50.00%)". The scale
        // text must parse as a BigDecimal.
        List<Map<String, String>> returnentityList = JsonUtils.readValue(returnentity, List.class);
        for (Map<String, String> map : returnentityList) {
            String returnscale = map.get("returnscale");
            String returncycle = map.get("returncycle");
            // Uses HALF_UP rounding, so a scale such as 0.33333 shows as 33.33 without throwing,
            // unlike dealTaxRate.
            BigDecimal rate = new BigDecimal(returnscale).multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP);
            sb.append(returncycle).append('|').append(rate.toString()).append('%').append(",");
        }
        // Drops the trailing comma before closing; with no rows, it drops the comma that follows
        // the rate.
        sb.setLength(sb.length() - 1);
        sb.append(")");

        panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue(sb.toString(), null);
        panels.add(panel);
    }

    //一般纳税人折扣折让了的基数
    private void rpcFuncToPanel(PanelEnvironment env, List<ExprPanel> panels, Map<String, Object> allVal) {
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue("@RecognitionPC(", null);
        panels.add(panel);

        //添加科目
        addAccountPanel(env, panels, allVal);
        //加逗号
        panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue(",", null);
        panels.add(panel);
        //回款期间
        String returnperiod = (String) allVal.get("returnperiod");
        FormulaMemberPojo periodMemberPojo = JsonUtils.readValue(returnperiod, FormulaMemberPojo.class);
        String returnperiodmemberkey = (String) allVal.get("returnperiodmemberkey");
        addAccountPanel(env, returnperiodmemberkey, panels, periodMemberPojo);

        //税率
        BigDecimal taxrate = ConvertUtils.toDecimal(allVal.get("taxrate"));
        //发票开出周期
        Integer confirmperiod = (Integer) allVal.get("confirmperiod");

        // Shows the confirm period and then the rate; for example, 2 and 0.13 give ",2,13.00%)".
        panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        String showString = "," + confirmperiod + "," + dealTaxRate(taxrate) + ")";
        panel.addShowStringAndValue(showString, null);
        panels.add(panel);
    }

    private void countFuncToPanel(PanelEnvironment env, List<ExprPanel> panels, Map<String, Object> allVal) {
        StringBuilder sb = new StringBuilder();
        String dimNumber = (String) allVal.get("dimensionlist");
        // Shows the dimension's display name, not its number, as the first argument.
        sb.append("@Count(").append(env.getModelCache().getDimension(dimNumber).getName()).append(",");
        String memberNumber = (String) allVal.get("dimmemberrange");
        List<MemberCondition> memberConditionList = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(memberNumber);
        for (MemberCondition memberCondition : memberConditionList) {
            // Each condition is shown as number.rangeName, with the range code mapped through
            // RangeEnum.
            RangeEnum rangeEnum = RangeEnum.getRangeByVal(Convert.toInt(memberCondition.getRange()));
            sb.append(memberCondition.getNumber()).append(".").append(rangeEnum.getName()).append(",");
        }
        // Replaces the last comma with ')'. With an empty condition list, that comma is the one
        // after the dimension name.
        sb.setCharAt(sb.length() - 1, ')');
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue(sb.toString(), null);
        panels.add(panel);
    }

    private void isChildFunToPanel(PanelEnvironment env, List<ExprPanel> panels, Map<String, Object> allVal) {
        // The mock calculated value is stored with the key and label through handleFuncValueMap
        // before any panel is built.
        String funcValue = ObjUtils.getString(getFuncMockCalcValue(env));
        String funKey = functionKey;
        handleFuncValueMap(env, funKey, funcValue, "@IsChild(");
        // 开始解析
        int seq = 0;
        // Unlike the other helpers, panel keys are functionKey plus a running seq from 0 to 3, and
        // each panel records (functionKey, seq). The four pieces therefore share one key and keep
        // their order, and only the first panel carries the calculated value.
        ExprPanel panel = new ExprPanel(funKey + seq, ExprPanelType.String, false);
        panel.addShowStringAndValue("@IsChild(", funcValue);
        panel.addBackStageKeyAndSeq(funKey, seq++);
        panels.add(panel);

        String dimNumber = (String) allVal.get("dimensionlist");
        ExprPanel panel1 = new ExprPanel(funKey + seq, ExprPanelType.String, false);
        panel1.addShowStringAndValue(env.getModelCache().getDimension(dimNumber).getName() + ",", null);
        panel1.addBackStageKeyAndSeq(funKey, seq++);
        panels.add(panel1);

        String memberNumber = (String) allVal.get("dimmember");
        // Chooses the view the same way as isChildFunToMdx, so the name shown comes from the
        // member the MDX refers to.
        Long viewId = 0L;
        if (allVal.containsKey("allvals_view_id")) {
            String viewIdStr = (String) allVal.get("allvals_view_id");
            viewId = IDUtils.toLong(viewIdStr);
        }

        Member member = env.getModelCache().getMember(dimNumber, viewId, memberNumber);

        ExprPanel panel2 = new ExprPanel(funKey + seq, ExprPanelType.String, false);
        panel2.addShowStringAndValue(member.getName(), null);
        panel2.addBackStageKeyAndSeq(funKey, seq++);
        panels.add(panel2);

        ExprPanel panel3 = new ExprPanel(funKey + seq, ExprPanelType.String, false);
        panel3.addShowStringAndValue(")", null);
        panel3.addBackStageKeyAndSeq(funKey, seq);
        panels.add(panel3);
    }

    /**
     * Ignores the context and returns the text given at construction.
     */
    public FormulaVisitResult formulaVisit(FormulaVisitContext formulaVisitContext) {
        return new FormulaVisitResult(baseStr);
    }

    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public String getFunctionKey() {
        return functionKey;
    }

    public void setFunctionKey(String functionKey) {
        this.functionKey = functionKey;
    }

    public List<Object> getParams() {
        return params;
    }

    public void setParams(List<Object> params) {
        // Stores the caller's list itself, so later changes to that list change this function's
        // parameters.
        this.params = params;
    }
}
