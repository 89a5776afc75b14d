/*
 * Models a date function whose argument is either a member-producing child in setFun or, in the
 * older form, a literal date string in expr. toMdx turns the argument into a Date(...) MDX call: a
 * current-member child is wrapped as is, and a single member becomes either a Lead offset on the
 * budget-period current member, when it is a period variable, or that member's period date in
 * milliseconds. A literal string is parsed into milliseconds. During checking this function acts
 * as parent express and parent tool so child checks can validate against it, and both are cleared
 * afterwards.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.var.TemplateVarCommonUtil;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

public class DateFun extends SetFun {
    /**
     * Child that yields the member; when it is null, toMdx and analyzeRange use the literal text
     * in expr.
     */
    private SetFun setFun;
    private StringExpr expr;

    @Override
    public List<IExpress> getChildren() {
        return Lists.newArrayList(new IExpress[]{this.setFun});
    }

    public StringExpr getExpr() {
        return expr;
    }

    public void setExpr(StringExpr expr) {
        this.expr = expr;
    }


    public void setSetFun(SetFun setFun) {
        // The child copies this function's current dimension number, so setDimNumber must run
        // before this setter or the child gets a stale value.
        setFun.setDimNumber(this.getDimNumber());
        this.setFun = setFun;
    }

    public SetFun getSetFun() {
        return setFun;
    }


    @Override
    public String toMdx(Environment env) {
        if(setFun != null) {
            if(setFun instanceof CurrentMemberFun) {
                // CurrMBR
                return "Date(" + setFun.toMdx(env)  + ")";
            } else if(setFun instanceof SingleMemberExpr){
                // MBR
                String memNumber = ((SingleMemberExpr) setFun).getMemNumber();
                // A budget-period variable is resolved by querying eb_periodvariable for this
                // model and number, and its offset becomes a Lead; offset 2 with short number P
                // gives Date(`P`.CurrentMember.Lead(2)).
                if(TemplateVarCommonUtil.checkIsVar(memNumber,SysDimensionEnum.BudgetPeriod.getNumber())) {
                    DynamicObject variable = QueryServiceHelper.queryOne("eb_periodvariable", "id,offset", new QFilter("model","=",env.getModelCache().getModelobj().getId()).and("number","=",memNumber).toArray());
                    Dimension dimension = env.getModelCache().getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
                    return "Date(`" + dimension.getShortNumber() + "`.CurrentMember.Lead(" + variable.getInt("offset") + "))";
                } else {
                    // A plain member is looked up in the budget-period dimension and emitted as
                    // its period date's milliseconds with a .0 suffix, giving Date(<millis>.0).
                    Member m = env.getModelCache().getMember(SysDimensionEnum.BudgetPeriod.getNumber(),null,memNumber);
                    return "Date(" + m.getPeriodDate().getTime() + ".0)";
                }
            } else {
                // Any other set function is wrapped without conversion.
                return "Date(" + setFun.toMdx(env)  + ")";
            }
        }else {
            // OLD方式 @Date(2016-10-20)
            String name = expr.getName();
            // The literal is parsed by ConvertUtils.toDate and emitted in the same millisecond
            // form as a plain member.
            Date d = ConvertUtils.toDate(name);
            return "Date(" + d.getTime() + ".0)";
        }
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        String format="";
        Object mockCalcValue = this.getFuncMockCalcValue(env);
        // The mock value is shown only when it is a BigDecimal, read as epoch milliseconds and
        // formatted yyyy-MM-dd in the default time zone; otherwise the opening panel shows an
        // empty value and nothing is recorded in the value map.
        if(mockCalcValue instanceof BigDecimal){
            long time = ((BigDecimal) mockCalcValue).longValue();
            SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
            format = sdf.format(new Date(time));
            String funKey = this.getFunKey();
            this.handleFuncValueMap(env, funKey, format,"@Date(");

        }
        List<ExprPanel> exprPanelList = Lists.newLinkedList();
        // The counter numbers the opening and closing panels 0 and 1, so their keys are the
        // function key plus 0 and plus 1; a holder object is used because the lambdas need an
        // effectively final variable.
        AtomicInteger atomicInteger = new AtomicInteger(0);

        String finalFormat = format;
        LambdaUtils.run(() -> {
            ExprPanel exprPanel = new ExprPanel(this.getFunKey() + atomicInteger.get(), ExprPanelType.String, false);
            exprPanel.addShowStringAndValue("@Date(", finalFormat);
            exprPanel.addBackStageKeyAndSeq(this.getFunKey(), atomicInteger.get());
            exprPanelList.add(exprPanel);
        });

        // Whichever argument form is present supplies the panels between the brackets.
        if(setFun!=null) {
            exprPanelList.addAll(setFun.toPanel(env));
        }

        if(expr != null) {
            exprPanelList.addAll(expr.toPanel(env));
        }
        LambdaUtils.run(() -> {
            atomicInteger.incrementAndGet();
            ExprPanel exprPanel = new ExprPanel(this.getFunKey() + atomicInteger.get(), ExprPanelType.String, false);
            exprPanel.addShowStringAndValue(")", null);
            exprPanel.addBackStageKeyAndSeq(this.getFunKey(), atomicInteger.get());
            exprPanelList.add(exprPanel);
        });
        return exprPanelList;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // Children see this function as their parent; CurrentMemberFun, for example, compares its
        // dimension with the parent's.
        env.setParentToolEnum(ToolEnum.Date);
        env.setParentExpress(this);
        env.setDateFun(true);

        if (setFun != null) {
            setFun.doCheck(env);
        }
        if(expr != null) {
            expr.doCheck(env);
        }


        // Parent express and tool are reset to null after the children are checked, while the
        // date-function flag is left as set.
        env.setParentExpress(null);
        env.setParentToolEnum(null);
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        Map<String, Set<String>> newLeftRange = getNewLeftRange(leftRange);
        // The literal-string form has no setFun; its text is analysed as a literal.
        if (setFun == null) {
            return expr.analyzeRange(newLeftRange, evaluator);
        }
        return setFun.analyzeRange(newLeftRange, evaluator);
    }

    @Override
    public FunReturnType getReturnType(CheckEnvironment env) {
        return FunReturnType.Date;
    }

    @Override
    public boolean checkRightHasCalcFuncValue(){
        return true;
    }
}
