/*
 * Builds, displays and validates a member function bound to one dimension. Its argument is a
 * dimension group, a nested set expression or a fixed string, taken in that order of precedence.
 * toMdx emits a MemberOfShowNumber call holding that argument, every member of the dimension in
 * the rule's view, and the dimension's root; when the dimension is Account, the members are
 * limited to the left account member's dataset. toPanel builds the editor panels for the same
 * shape, and doCheck validates dimensions against the check environment and the parent expression.
 * checkRuleEnlarge flags the dimension unless the rule's left side fixes it to a single member.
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
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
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

public class MemberFun extends SingleMemberExpr {

    /**
     * Dimension-group argument. When it is set, toMdx, toPanel and doCheck read the group's
     * content from the rule function's DIMGROUP entry, not from this expression.
     */
    private MdxMemberExpr dimGroup;
    /**
     * Nested set expression argument, used only when dimGroup is null.
     */
    private SetFun stringFun;
    /**
     * Literal argument, used only when both other arguments are null; it is emitted in single
     * quotes.
     */
    private StringExpr fixString;


    public MdxMemberExpr getDimGroup() {
        return dimGroup;
    }

    public void setDimGroup(MdxMemberExpr dimGroup) {
        this.dimGroup = dimGroup;
    }

    public SetFun getStringFun() {
        return stringFun;
    }

    public void setStringFun(SetFun stringFun) {
        this.stringFun = stringFun;
    }

    public StringExpr getFixString() {
        return fixString;
    }

    public void setFixString(StringExpr fixString) {
        this.fixString = fixString;
    }

    @Override
    public String toMdx(Environment env) {
        // The rule function registered under this function's key supplies the stored argument
        // values. Without it, the call is emitted with empty arguments as MemberOfShowNumber(,).
        RuleFunction ruleFunction = (RuleFunction) env.getFunctionMap().get(this.getFunKey());
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("MemberOfShowNumber(");
        if (ruleFunction == null) {
            stringBuilder.append(",)");
            return stringBuilder.toString();
        }
        //处理表达式
        //维度组 维度组编码&取值
        if (dimGroup != null) {
            Map<String, Object> allVal = ruleFunction.getAllValues();
            // The stored DIMGROUP value is rendered with comma separators and wrapped in
            // Value(...).
            String accountRangeMemStr = getDimRangeInfoToString(allVal, FunctionItemEnum.DIMGROUP.getKey(), ',', false, env);
            stringBuilder.append("Value(").append(accountRangeMemStr).append(")");
        } else if (stringFun != null) {
            //表达式
            stringBuilder.append(stringFun.toMdx(env));
        } else if (fixString != null) {
            stringBuilder.append("'").append(fixString.toMdx()).append("'");
        }
        //当前维度
        IModelCacheHelper modelCache = env.getModelCache();
        String dimNumber = getDimNumber();
        // Views are keyed by dimension number, and a dimension with no view entry falls back to
        // view id 0.
        Long viewId = env.getRuleDto().getViewMap().getOrDefault(dimNumber, 0L);
        Dimension dimension = modelCache.getDimension(dimNumber);
        //左侧科目成员
        String accountMemNum = env.getLeftMembers().get(SysDimensionEnum.Account.getNumber()).iterator().next();
        Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, accountMemNum);

        // Completes the shape MemberOfShowNumber(arg,{m1,m2,...},root).
        stringBuilder.append(",").append(getAllMemberMdx(dimension, viewId, accountMember)).append(",");
        //当前维度根节点
        stringBuilder.append(getRootMemberMdx(modelCache, viewId)).append(")");
        return stringBuilder.toString();
    }

    /**
     * Lists every member of the dimension in the given view as long-number MDX inside braces, for
     * example {a,b,c} for three members, and {} for none. For the Account dimension, only members
     * with the same dataset id as accountMember are kept, so accountMember must be non-null there.
     */
    public String getAllMemberMdx(Dimension dimension, Long viewId, Member accountMember) {
        List<Member> allMembers = dimension.getAllMembers(viewId);
        if (dimension.getNumber().equals(SysDimensionEnum.Account.getNumber())) {
            Long datasetId = accountMember.getDatasetId();
            allMembers = allMembers.stream().filter(e -> datasetId.equals(e.getDatasetId())).collect(Collectors.toList());
        }
        String collect = allMembers.stream().map(item -> {
            return ParseUtils.genLongNumberMdx(dimension.getShortNumber(), item.getLongNumber());
        }).collect(Collectors.joining(",", "{", "}"));
        return collect;
    }

    /**
     * Resolves the dimension's root in the given view and formats it from the same short number as
     * the members in getAllMemberMdx.
     */
    public String getRootMemberMdx(IModelCacheHelper modelCache, Long viewId) {
        String dimNumber = getDimNumber();
        Dimension dimension = modelCache.getDimension(dimNumber);
        Member rootMember = modelCache.getRootMember(dimNumber, viewId);
        return ParseUtils.genLongNumberMdx(dimension.getShortNumber(), rootMember.getLongNumber());
    }


    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        // Panels come out in display order: the opening text, then the argument's panels, then the
        // closing bracket.
        List<ExprPanel> panels = Lists.newLinkedList();
        int seq = 0;
        ExprPanel panel1 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        Dimension dimension = env.getModelCache().getDimension(getDimNumber());
        panel1.addShowStringAndValue("@Member(" + dimension.getName() + ",", null);
        // The opening and closing panels share this function's key, with back-stage sequence 0 and
        // 1 respectively.
        panel1.addBackStageKeyAndSeq(this.getFunKey(), seq++);

        panels.add(panel1);

        if (dimGroup != null) {
            IRuleFunction ruleFunction = env.getFunctionMap().get(this.getFunKey());
            Map<String, Object> allVal = ruleFunction.getAllValues();
            String keyInfo = (String) allVal.get(FunctionItemEnum.DIMGROUP.getKey());
            // The stored group is JSON-decoded, and the names of its referenced members become the
            // displayed text.
            FormulaMemberPojo formulaMemberPojo = JsonUtils.readValue(keyInfo, FormulaMemberPojo.class);
            String memberKey = (String) allVal.get("dimgroupmemberkey");
            ExprPanel panel2 = new ExprPanel(memberKey, ExprPanelType.Member, true);
            List<DimMemberPojo> refDimMembers = formulaMemberPojo.getRefDimMembers();
            StringBuilder stringBuilder = new StringBuilder();
            for (DimMemberPojo refDimMember : refDimMembers) {
                stringBuilder.append(refDimMember.getName()).append("|");
            }
            // Drops the trailing separator, so names A and B give A|B. The group must reference at
            // least one member, because an empty builder would be cut to length -1 and throw.
            stringBuilder.setLength(stringBuilder.length() - 1);
            Map<String, ReportShowBizRuleMemberBo> ruleMemberMap = env.getRuleMemberMap();
            // The panel value comes from the rule member entry under the same key, which must
            // exist. A null value stays null rather than becoming text.
            ReportShowBizRuleMemberBo ruleMemberBo = ruleMemberMap.get(memberKey);
            String val = ruleMemberBo.getValue() == null ? null : ruleMemberBo.getValue().toString();
            panel2.addShowStringAndValue(stringBuilder.toString(), val);
            panels.add(panel2);
        }

        if (stringFun != null) {
            panels.addAll(stringFun.toPanel(env));
        }

        if (fixString != null) {
            panels.addAll(fixString.toPanel(env));
        }
        ExprPanel panel3 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel3.addShowStringAndValue(")", null);
        panel3.addBackStageKeyAndSeq(this.getFunKey(), seq);
        panels.add(panel3);
        return panels;


    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // Member is allowed only under a parent tool that rangeFunctionBoolean accepts.
        if (!ToolEnum.rangeFunctionBoolean(env.getParentToolEnum())) ParseExceptionCatcher.throwRangeException();

        //检查维度
        String currentFunDimNumber = getDimNumber();
        // The function's dimension must belong to the current dataset before it is recorded
        // against this function's key.
        if (!env.getCurrentDataSetDimSet().contains(currentFunDimNumber)) ParseExceptionCatcher.throwException4();
        env.addFunRefDimension(this.getFunKey(), currentFunDimNumber);

        IExpress parentExpress = env.getParentExpress();
        if (parentExpress != null) {
            // When nested inside another expression, this function must use the same dimension as
            // its parent.
            String parentDimNumber = ParseUtils.getExpressDimNumber(parentExpress);
            if (!currentFunDimNumber.equals(parentDimNumber)) ParseExceptionCatcher.throwException2(parentDimNumber, this.getDimNumber());
        }

        if (stringFun != null) {
            // The nested set is checked with this function as its parent and Member as its parent
            // tool, so its own dimension checks run against this function. Both values are set to
            // null afterwards.
            env.setParentExpress(this);
            env.setParentToolEnum(ToolEnum.Member);
            stringFun.doCheck(env);
            env.setParentToolEnum(null);
            env.setParentExpress(null);
        }

        if (dimGroup != null) {
            IRuleFunction function = env.getFunctionMap().get(this.getFunKey());
            Map<String, Object> allValues = function.getAllValues();
            if (allValues.containsKey(FunctionItemEnum.DIMGROUP.getKey())) {
                String dimGroupStr = (String) allValues.get(FunctionItemEnum.DIMGROUP.getKey());
                FormulaMemberPojo formulaMemberPojo = JsonUtils.readValue(dimGroupStr, FormulaMemberPojo.class);
                Set<String> dimSet = formulaMemberPojo.getRefDimMembers().stream().map(DimMemberPojo::getDimNumber).collect(Collectors.toSet());
                // Group dimensions are compared only when a range dataset id is present;
                // MinRangeFun.doCheck sets one before checking its set. Any group dimension
                // outside that dataset is reported, so group dimensions {A,B} against dataset
                // dimensions {A} report B.
                Long rangeDataSetId = env.getRangeDataSetId();
                if (IDUtils.isNotEmptyLong(rangeDataSetId)) {
                    List<Dimension> dimensionList = env.getModelCache().getDimensionList(rangeDataSetId);
                    Set<String> dimSetByDataset = dimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                    dimSet.removeAll(dimSetByDataset);
                    if (CollectionUtils.isNotEmpty(dimSet)) {
                        ParseExceptionCatcher.throwMemberDimGroupException(StringUtils.join(dimSet, ","), env.getParentToolEnum().getCode());
                    }
                }
            }
        }
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // No argument narrows the range; the result is only the inherited adjustment of the left
        // range.
        Map<String, Set<String>> newLeftRange = getNewLeftRange(leftRange);
        return newLeftRange;
    }

    @Override
    public List<IExpress> getChildren() {
        // Uses the same precedence as toMdx. With no argument set it returns null, not an empty
        // list.
        if (dimGroup != null) {
            return Lists.newArrayList(dimGroup);
        } else if (stringFun != null) {
            return Lists.newArrayList(stringFun);
        } else if (fixString != null) {
            return Lists.newArrayList(fixString);
        } else {
            return null;
        }
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        RuleDto ruleDto = evaluator.getRuleDto();
        Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
        String dimNumber = getDimNumber();
        Set<String> leftMember = leftMembers.get(dimNumber);
        // A left side fixed to exactly one member of this dimension needs no enlargement and
        // yields an empty set. A missing, empty or multi-member left set flags the dimension, so
        // {X} gives {} while {X,Y} gives {dimNumber}.
        if (!kd.epm.eb.common.utils.CollectionUtils.isEmpty(leftMember) && leftMember.size() <= 1) return Sets.newLinkedHashSet();
        return Sets.newHashSet(dimNumber);
    }

}
