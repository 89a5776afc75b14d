/*
 * Builds the @Children function over a member or set argument. setSetExpr hands this function's
 * dimension number to the argument before storing it. toMdx wraps the argument's MDX in
 * Children(...), and toPanel frames the argument's panels with an opening and a closing text
 * panel. analyzeRange takes the argument's range and narrows this dimension to the direct children
 * of its members.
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
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * 子级函数
 * @Children[fk](dim,set): the direct children of the members of a member or set argument; checked
 * like the relative function.
 */
public class ChildrenFun extends RelativeFun {

    /**
     * The argument takes this function's dimension number, so setDimNumber must come first.
     */
    @Override
    public void setSetExpr(SetFun setExpr) {
        // The argument copies the dimension number as it stands at this call, so a dimension set
        // on this function afterwards does not reach the argument.
        setExpr.setDimNumber(this.getDimNumber());
        super.setSetExpr(setExpr);
    }

    @Override
    public String toMdx(Environment env) {
        // The engine's Children takes a member or a set.
        return "Children(" + getSetExpr().toMdx(env) + ")";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        int seq = 0;
        // Keys are the function key followed by the sequence. For a function key "F" the opening
        // panel is "F0" and the closing one "F1". Both panels record the function key with their
        // sequence, so the pair maps back to this function.
        ExprPanel panel1 = new ExprPanel(this.getFunKey() + seq, ExprPanelType.String, false);
        Dimension dimension = env.getModelCache().getDimension(getDimNumber());
        // The opening text shows the dimension's name, looked up from this function's dimension
        // number.
        panel1.addShowStringAndValue("@Children(" + dimension.getName() + ",", null);
        panel1.addBackStageKeyAndSeq(this.getFunKey(), seq++);
        panels.add(panel1);

        panels.addAll(getSetExpr().toPanel(env));

        ExprPanel panel2 = new ExprPanel(this.getFunKey() + seq, ExprPanelType.String, false);
        panel2.addShowStringAndValue(")", null);
        panel2.addBackStageKeyAndSeq(this.getFunKey(), seq);
        panels.add(panel2);
        return panels;
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        Map<String, Set<String>> newLeftRange = getNewLeftRange(leftRange);
        String dimNumber = getDimNumber();
        Map<String, Set<String>> childMap = getSetExpr().analyzeRange(newLeftRange, evaluator);
        // If the argument's range has no entry for this dimension, the result holds an empty set
        // for it.
        Set<String> childMembers = childMap.get(dimNumber);
        IModelCacheHelper modelCache = evaluator.getModelCache();
        // A rule with no view for this dimension looks members up under view 0.
        Long viewId = evaluator.getRuleDto().getViewMap().getOrDefault(dimNumber, 0L);
        Set<String> members = Sets.newLinkedHashSet();
        // Each member of the argument is replaced by its direct children in the rule's view.
        if (childMembers != null) {
            for (String childMember : childMembers) {
                Member member = modelCache.getMember(dimNumber, viewId, childMember);
                // A number that has no member in that view adds nothing.
                if (member == null) {
                    continue;
                }
                for (Member child : member.getChildren()) {
                    members.add(child.getNumber());
                }
            }
        }
        // The argument's own members are replaced, not kept. A range {dim: {A}}, where A has
        // children A1 and A2, becomes {dim: {A1, A2}}. Other dimensions keep the argument's sets,
        // and a child shared by two members appears once.
        childMap.put(dimNumber, members);
        return childMap;
    }
}
