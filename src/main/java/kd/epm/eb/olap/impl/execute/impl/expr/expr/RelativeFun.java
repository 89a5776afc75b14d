/*
 * Wraps a single inner set expression and expands it to detail members. toMdx wraps the child's
 * MDX in LeafDescendantsOrSelf(...), and toPanel brackets the child's panels between
 * "@Relative(<dimension name>," and ")". analyzeRange replaces the child's members for this
 * dimension with every ALL_DETAIL member the model cache returns for each of them. doCheck
 * validates the parent tool, the data set and the parent dimension, then checks the child with
 * this node as its parent.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 *
 * 相对函数
 * 入参为一个集合，出参为该集合中成员的所有明细成员（含自身）。
 *
 * */
public class RelativeFun extends SetFun {

    /**
     * The only child. It must be set through setSetExpr before any other method runs, and
     * getChildren wraps it in a new list.
     */
    private SetFun setExpr ;


    @Override
    public List<IExpress> getChildren() {
        return Lists.newArrayList(this.setExpr);
    }

    public void setSetExpr(SetFun setExpr) {
        this.setExpr = setExpr;
    }

    public SetFun getSetExpr() {
        return setExpr;
    }

    @Override
    public String toMdx(Environment env) {
        return "LeafDescendantsOrSelf(" + this.setExpr.toMdx(env) + ")";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        // The opening panel uses key funKey0 with seq 0; seq then becomes 1, so the closing panel
        // uses funKey1 with seq 1. The child's panels sit between them.
        int seq = 0 ;
        ExprPanel panel1 = new ExprPanel(this.getFunKey() + seq, ExprPanelType.String, false);
        Dimension dimension = env.getModelCache().getDimension(getDimNumber());
        panel1.addShowStringAndValue("@Relative(" + dimension.getName() + "," , null);
        panel1.addBackStageKeyAndSeq(this.getFunKey() , seq++);
        panels.add(panel1);

        panels.addAll(setExpr.toPanel(env));


        ExprPanel panel2 = new ExprPanel(this.getFunKey() + seq, ExprPanelType.String, false);
        panel2.addShowStringAndValue(")", null);
        panel2.addBackStageKeyAndSeq(this.getFunKey() , seq);
        panels.add(panel2);
        return panels ;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // Relative is only allowed under a parent tool that rangeFunctionBoolean accepts; anywhere
        // else the range exception is thrown.
        if (! ToolEnum.rangeFunctionBoolean(env.getParentToolEnum())) {
            ParseExceptionCatcher.throwRangeException();
        }
        //当前函数维度不属于可用范围
        String currentFunDimNumber = getDimNumber() ;
        if (! env.getCurrentDataSetDimSet().contains(currentFunDimNumber)) {
            ParseExceptionCatcher.throwException4();
        }

        //记录当前函数引用的维度
        env.addFunRefDimension(getFunKey() , currentFunDimNumber );
        //单函数场景 parent为空
        IExpress parentExpress = env.getParentExpress();
        if (parentExpress != null) {
            // A parent's dimension must match. For example, a parent on one dimension wrapping
            // Relative on another raises throwException2 with both dimension numbers.
            String parentDimNumber = ParseUtils.getExpressDimNumber(parentExpress);
            if (! currentFunDimNumber.equals(parentDimNumber)) {
                ParseExceptionCatcher.throwException2(parentDimNumber , getDimNumber());
            }
        }
        //替换父节点
        env.setParentExpress(this);
        this.setExpr.doCheck(env);
        env.setParentExpress(null);
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        Map<String, Set<String>> newLeftRange = getNewLeftRange(leftRange);
        String dimNumber = getDimNumber();
        Map<String, Set<String>> childMap = this.setExpr.analyzeRange(newLeftRange,evaluator);
        // The child's map must contain this dimension; a missing key gives null, and the loop
        // below throws.
        Set<String> childMembers = childMap.get(dimNumber);
        IModelCacheHelper modelCache = evaluator.getModelCache();
        Long viewId = evaluator.getRuleDto().getViewMap().getOrDefault(dimNumber, 0L);
        Set<String> members = Sets.newLinkedHashSet();
        for (String childMember : childMembers) {
            // Every child member is expanded with the ALL_DETAIL range under the rule's view for
            // this dimension (0 if none). Members shared by several children merge in the
            // LinkedHashSet.
            List<Member> leafMembers = modelCache.getMember(dimNumber, viewId, childMember, RangeEnum.ALL_DETAIL.getIndex());
            Set<String> memNumbers = leafMembers.stream().map(Member::getNumber).collect(Collectors.toSet());
            members.addAll(memNumbers);
        }
        // Only this dimension's entry in the child's map is replaced; other dimensions pass
        // through unchanged.
        childMap.put(dimNumber , members);
        return childMap;
    }
}
