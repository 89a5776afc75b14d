/*
 * Maps each member picked by a nested single-member expression to its ancestor a given number of
 * levels up, within one dimension. The same node gives three outputs: an MDX AncestorExcludeNull
 * call, a row of editor panels that wrap the child's panels, and a narrowed member range from
 * analyzeRange. The child takes this node's dimension number when it is attached. doCheck
 * validates the node, then briefly makes it the parent expression so the child can confirm it sits
 * in the same dimension.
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

import org.apache.commons.collections4.CollectionUtils;

public class AncestorFun extends SingleMemberExpr {

    /**
     * 单成员表达式
     */
    private SingleMemberExpr memberExpr;

    /**
     * 层级
     */
    private Integer level;

    /**
     * The child receives the dimension number this node holds at the time of the call, so set the
     * dimension on this node before attaching the child.
     */
    public void setMemberExpr(SingleMemberExpr memberExpr) {
        memberExpr.setDimNumber(this.getDimNumber());
        this.memberExpr = memberExpr;
    }

    public SingleMemberExpr getMemberExpr() {
        return memberExpr;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    @Override
    public String toMdx(Environment env) {
        // For a child that renders as X and a level of 2, this yields AncestorExcludeNull(X,2).
        return "AncestorExcludeNull(" + memberExpr.toMdx(env) + "," + level + ")";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        // Panels come out in reading order: the opening text, the child's own panels, the level,
        // then the closing bracket. seq numbers only this node's three text panels, 0, 1 and 2,
        // under its function key.
        List<ExprPanel> panels = Lists.newLinkedList();
        int seq = 0;

        ExprPanel panel1 = new ExprPanel(this.getFunKey() + seq, ExprPanelType.String, false);

        Dimension dimension = env.getModelCache().getDimension(this.getDimNumber());
        panel1.addShowStringAndValue("@Ancestor(" + dimension.getName() + ",", null);
        panel1.addBackStageKeyAndSeq(this.getFunKey(), seq++);
        panels.add(panel1);

        panels.addAll(memberExpr.toPanel(env));

        ExprPanel panel2 = new ExprPanel(this.getFunKey() + seq, ExprPanelType.String, false);
        panel2.addShowStringAndValue("," + level, null);
        panel2.addBackStageKeyAndSeq(this.getFunKey(), seq++);
        panels.add(panel2);

        ExprPanel panel3 = new ExprPanel(this.getFunKey() + seq, ExprPanelType.String, false);
        panel3.addShowStringAndValue(")", null);
        panel3.addBackStageKeyAndSeq(this.getFunKey(), seq);
        panels.add(panel3);

        return panels;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // The range and dimension checks run before anything is registered for this function key.
        String funcName = RuleFunctionEnum.Ancestor.getName();
        // funcName(dim,rage,membernumber)
        checkRangeAndGetNumberGetNameContain(env, funcName);

        // 校验当前函数表达式
        String currentFunDimNumber = getDimNumber();
        // The function's dimension must belong to the current data set.
        if (!env.getCurrentDataSetDimSet().contains(currentFunDimNumber)) {
            ParseExceptionCatcher.throwException4();
        }
        env.addFunRefDimension(getFunKey(), currentFunDimNumber);
        // 校验父节点和子节点是否在同一个维度下
        IExpress parentExpress = env.getParentExpress();
        if (parentExpress != null) {
            // When a parent expression exists, it must use the same dimension number as this
            // function.
            String parentDimNumber = ParseUtils.getExpressDimNumber(parentExpress);
            if (!currentFunDimNumber.equals(parentDimNumber)) {
                ParseExceptionCatcher.throwException2(parentDimNumber, getDimNumber());
            }
        }

        // Making this node the parent lets the child compare its dimension with this one.
        // Afterwards the parent slot is set to null, not restored to the value it had before.
        env.setParentExpress(this);
        memberExpr.doCheck(env);
        env.setParentExpress(null);
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        Map<String, Set<String>> newLeftRange = getNewLeftRange(leftRange);
        String dimNumber = this.getDimNumber();
        // The child's result map is reused as this node's result, so only this dimension's entry
        // changes.
        Map<String, Set<String>> childMap = memberExpr.analyzeRange(newLeftRange, evaluator);
        Set<String> childMembers = childMap.get(dimNumber);

        Set<String> members = Sets.newLinkedHashSet();
        // The rule's view for this dimension selects the hierarchy, and view 0 is used when the
        // dimension has no mapped view.
        Long viewId = evaluator.getRuleDto().getViewMap().getOrDefault(dimNumber, 0L);

        IModelCacheHelper modelCache = evaluator.getModelCache();
        for (String memNum : childMembers) {
            Member member = modelCache.getMember(dimNumber, viewId, memNum);
            // Each member number the child resolved is looked up in that view, and its parent list
            // is fetched from the model cache.
            List<Member> parents = modelCache.getParents(viewId, member, false);
            // 取第 level 个上级成员
            if (CollectionUtils.isNotEmpty(parents) && parents.size() >= level) {
                // Level is 1-based: level 1 takes index 0 and level 3 takes index 2. A member
                // whose list has fewer than level entries contributes nothing. Members that share
                // an ancestor collapse into one entry of the insertion-ordered set.
                members.add(parents.get(level - 1).getNumber());
            }
        }
        // This dimension's entry is replaced by the ancestors, and other dimensions in the child's
        // result pass through unchanged.
        childMap.put(dimNumber, members);
        return childMap;
    }

    @Override
    public List<IExpress> getChildren() {
        return Lists.newArrayList(memberExpr);
    }
}
