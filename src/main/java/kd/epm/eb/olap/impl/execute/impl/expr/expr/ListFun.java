/*
 * Wraps an inner set function as @List on a single dimension. MDX generation and range analysis
 * delegate to the inner set. The panel output places the inner set's panels between an
 * "@List(dimension," opener and a closing parenthesis. Checking requires the dimension to belong
 * to the current dataset and the enclosing function to be a range function, and it checks the
 * inner set with List as the parent context.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

public class ListFun extends SetFun {

    private SetFun setFun;

    @Override
    public List<IExpress> getChildren() {
        return Lists.newArrayList(setFun);
    }

    /**
     * Copies this function's dimension number into the inner set when it is assigned, so
     * setDimNumber must already have been called. A later change to this function's dimension does
     * not reach the inner set.
     */
    public void setSetFun(SetFun setFun) {
        setFun.setDimNumber(getDimNumber());
        this.setFun = setFun;
    }

    public SetFun getSetFun() {
        return setFun;
    }

    @Override
    public String toMdx(Environment env) {
        return setFun.toMdx(env);
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> exprPanelList = Lists.newLinkedList();
        // The counter gives the opener sequence 0 and the closer sequence 1; the inner set's
        // panels carry their own keys.
        final AtomicInteger atomicInteger = new AtomicInteger(0);
        LambdaUtils.run(() -> {
            ExprPanel exprPanel = new ExprPanel(getFunKey() + atomicInteger.get(), ExprPanelType.String, false);
            Dimension dimension = env.getModelCache().getDimension(getDimNumber());
            exprPanel.addShowStringAndValue("@List(" + dimension.getName() + ",", null);
            exprPanel.addBackStageKeyAndSeq(getFunKey(), atomicInteger.get());
            exprPanelList.add(exprPanel);
        });
        exprPanelList.addAll(setFun.toPanel(env));
        LambdaUtils.run(() -> {
            atomicInteger.incrementAndGet();
            ExprPanel exprPanel = new ExprPanel(getFunKey() + atomicInteger.get(), ExprPanelType.String, false);
            exprPanel.addShowStringAndValue(")", null);
            exprPanel.addBackStageKeyAndSeq(getFunKey(), atomicInteger.get());
            exprPanelList.add(exprPanel);
        });
        return exprPanelList;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        String currentFunDimNumber = getDimNumber();
        // Fails when the function's dimension is not among the dimensions of the dataset being
        // checked.
        if (!env.getCurrentDataSetDimSet().contains(currentFunDimNumber)) {
            ParseExceptionCatcher.throwException4();
        }
        env.addFunRefDimension(this.getFunKey(), currentFunDimNumber);
        // The parent tool must satisfy ToolEnum.rangeFunctionBoolean; otherwise the error says
        // List's outer function must be a math function.
        if (!ToolEnum.rangeFunctionBoolean(env.getParentToolEnum())) {
            throw new KDBizException(ResManager.loadResFormat("%1外层函数必须为数学函数。",
                    "ParseExceptionCatcher_36", "epm-eb-olap", ToolEnum.List.name()));
        }
        // The parent context is set only while the inner set is checked, and is then cleared to
        // null rather than restored to its earlier value.
        env.setParentToolEnum(ToolEnum.List);
        env.setParentExpress(this);
        setFun.doCheck(env);
        env.setParentExpress(null);
        env.setParentToolEnum(null);
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        Map<String, Set<String>> newLeftRange = getNewLeftRange(leftRange);
        return setFun.analyzeRange(newLeftRange, evaluator);
    }
}
