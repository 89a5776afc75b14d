/*
 * Represents the current-member function of one dimension in a rule expression and renders it in
 * three forms. It becomes an MDX member reference built from the dimension's short number, or a
 * single display panel showing @CurrMBR with the dimension name, while the Shrek form always
 * throws. Checking confirms the range rule, that the dimension is in the current data set, and
 * that any enclosing expression targets the same dimension. Range analysis passes the narrowed
 * left range through, and rule enlargement adds no members.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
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

public class CurrentMemberFun extends SingleMemberExpr {

    @Override
    public String toMdx(Environment env) {
        IModelCacheHelper modelCache = env.getModelCache();
        Dimension dimension = modelCache.getDimension(this.getDimNumber());
        // The short number is wrapped in backticks, so a dimension with short number P yields
        // `P`.CurrentMember.
        return '`' + dimension.getShortNumber() + '`' + ".CurrentMember";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        int seq = 0;
        // The key is the function key followed by sequence 0, and the same key and sequence are
        // recorded as the back-stage link so the panel maps back to this function.
        ExprPanel panel1 = new ExprPanel(this.getFunKey()+seq, ExprPanelType.String, false);
        Dimension d = env.getModelCache().getDimension(this.getDimNumber());
        panel1.addShowStringAndValue("@CurrMBR("+d.getName()+')',null);
        panel1.addBackStageKeyAndSeq(this.getFunKey(),seq);
        panels.add(panel1);
        return panels;
    }

    @Override
    public String toShrekString(Environment env) {
        throw new KDBizException("unsupported toShrek");
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {

        // A current member names no fixed member, so only the narrowing of getNewLeftRange is
        // applied and nothing is added.
        return getNewLeftRange(leftRange);
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator){
        // An empty insertion-ordered set: this function contributes nothing to rule enlargement.
        return Sets.newLinkedHashSet();
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        String funcName = RuleFunctionEnum.CurrMBR.getName();
        // 只能 当前/ 根据范围设置
        checkRangeAndGetNumberGetNameContain(env,funcName);

        String currentFunDimNumber = this.getDimNumber();
        if(!env.getCurrentDataSetDimSet().contains(currentFunDimNumber)) {
            // 上下文维度缺失
            ParseExceptionCatcher.throwException4();
        }


        // 与外层函数的维度对比
        env.addFunRefDimension(this.getFunKey(),currentFunDimNumber);
        // An enclosing function sets the parent express before checking its children, as DateFun
        // does; with no parent the dimension comparison is skipped.
        IExpress parentExpress = env.getParentExpress();
        if(parentExpress != null) {
            String parentDimNumber = ParseUtils.getExpressDimNumber(parentExpress);
            if(!currentFunDimNumber.equals(parentDimNumber)) {
                ParseExceptionCatcher.throwException2(parentDimNumber,this.getDimNumber());
            }
        }

    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Member;
    }
}
