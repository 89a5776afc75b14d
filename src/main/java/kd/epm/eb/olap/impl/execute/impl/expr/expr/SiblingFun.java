/*
 * Defines a sibling-set function over one dimension, wrapping a single member expression whose
 * siblings form the set. The same tree drives four passes: toMdx emits a SiblingsExcludeSelf call,
 * toPanel emits the display panels, doCheck validates placement and dimension, and analyzeRange
 * turns the child's members into their siblings' member numbers. The child gets its dimension
 * number from this function when it is attached, so the function's own dimension must already be
 * set by then. doCheck shares the check environment's parent-expression slot with the child.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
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

public class SiblingFun extends SetFun {

    /**
     * The single member whose siblings make up the set; it is the only child reported by
     * getChildren.
     */
    private SingleMemberExpr memberExpr;


    @Override
    public List<IExpress> getChildren() {
        return Lists.newArrayList(memberExpr);
    }

    /**
     * The dimension number is copied once, at attach time, so a later change to this function's
     * dimension does not reach an already attached child.
     */
    public void setMemberExpr(SingleMemberExpr memberExpr) {
        memberExpr.setDimNumber(this.getDimNumber());
        this.memberExpr = memberExpr;
    }

    public SingleMemberExpr getMemberExpr() {
        return this.memberExpr;
    }

    @Override
    public String toMdx(Environment env) {
        return "SiblingsExcludeSelf(" + memberExpr.toMdx(env) + ")";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        int seq = 0;

        // Panels are keyed funKey plus sequence: the opening "@Sibling(<dimension name>," gets 0
        // and the closing ")" gets 1, with the child's own panels in between.
        ExprPanel panel1 = new ExprPanel(this.getFunKey() + seq, ExprPanelType.String, false);
        IModelCacheHelper modelCache = env.getModelCache();
        Dimension dimension = modelCache.getDimension(this.getDimNumber());
        panel1.addShowStringAndValue("@Sibling(" + dimension.getName() + ",", null);
        panel1.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel1);

        List<ExprPanel> exprPanels = memberExpr.toPanel(env);
        panels.addAll(exprPanels);

        ExprPanel panel2 = new ExprPanel(this.getFunKey() + seq, ExprPanelType.String, false);
        panel2.addShowStringAndValue(")", null);
        panel2.addBackStageKeyAndSeq(getFunKey(), seq);
        panels.add(panel2);

        return panels;
    }

    @Override
    public void doCheck(CheckEnvironment env) {

        // Only allowed where the enclosing tool permits range functions; SumFun sets
        // ToolEnum.SumRange as the parent tool before its children are checked.
        if (!ToolEnum.rangeFunctionBoolean(env.getParentToolEnum())) {
            ParseExceptionCatcher.throwRangeException();
        }

        String currentFunDimNumber = this.getDimNumber();
        // The function's dimension must be one of the current data set's dimensions.
        if (!env.getCurrentDataSetDimSet().contains(currentFunDimNumber)) {
            ParseExceptionCatcher.throwException4();
        }
        env.addFunRefDimension(getFunKey(), currentFunDimNumber);

        IExpress parentExpress = env.getParentExpress();
        // When nested under another expression, both must be on the same dimension, or the check
        // fails with both dimension numbers.
        if (null != parentExpress) {
            String parentDimNumber = ParseUtils.getExpressDimNumber(parentExpress);
            if (!currentFunDimNumber.equals(parentDimNumber)) {
                ParseExceptionCatcher.throwException2(parentDimNumber, this.getDimNumber());
            }
        }
        // Marks this function as the parent while the child is checked, then resets the slot to
        // null rather than to any earlier value.
        env.setParentExpress(this);

        memberExpr.doCheck(env);

        env.setParentExpress(null);
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        Map<String, Set<String>> newLeftRange = getNewLeftRange(leftRange);
        String dimNumber = this.getDimNumber();
        Map<String, Set<String>> childMap = memberExpr.analyzeRange(newLeftRange, evaluator);
        Set<String> childMembers = childMap.get(dimNumber);
        IModelCacheHelper modelCache = evaluator.getModelCache();
        // View 0 is used when the rule has no view for this dimension.
        Long viewId = evaluator.getRuleDto()
                .getViewMap()
                .getOrDefault(dimNumber, 0L);
        Set<String> members = Sets.newLinkedHashSet();
        // Each member of the child's range is replaced by its brothers in that view; for example,
        // a child range {A} where getBrother returns B and C yields {B, C}. The linked set keeps
        // first-seen order and drops duplicates across members.
        for (String childNumber : childMembers) {
            Member member = modelCache.getMember(dimNumber, viewId, childNumber);
            List<Member> brother = modelCache.getBrother(viewId, member, false);
            Set<String> memNumbers = brother.stream().map(BaseCache::getNumber)
                    .collect(Collectors.toSet());
            members.addAll(memNumbers);
        }
        // Only this dimension's entry is overwritten; other entries from the child's map pass
        // through unchanged.
        childMap.put(dimNumber, members);
        return childMap;
    }
}
