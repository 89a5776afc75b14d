/*
 * Defines the node contract for parsed rule formulas: each node reports its result type, renders
 * itself as MDX, panel pieces and a v('dim@member') style string, validates itself against a check
 * environment and works out member ranges. The default methods hold helpers that nodes share. They
 * build MDX for a function virtual member on the main dimension, make virtual member numbers no
 * longer than 50 characters, and mock-calculate this node's value by rewriting the rule as "left =
 * this node". They also record function values for the panel and resolve member lists or the
 * account member's dataset. Several defaults write into maps held by the environment objects, so
 * repeated calls on one environment add to the same state.
 */
package kd.epm.eb.olap.impl.execute.face;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisit;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisitContext;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisitResult;
import kd.epm.eb.olap.service.FormulaStrProxyHandler;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.ShowBizRuleUtils;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.Options;

import org.apache.commons.collections4.CollectionUtils;

public interface IExpress {

    FunReturnType getReturnType();

    String toMdx(Environment env);

    List<ExprPanel> toPanel(PanelEnvironment env);

    String toShrekString(Environment env);

    void doCheck(CheckEnvironment env);

    /**
     * 有些表达式的结果类型,是分两种情况的,比如 st_and 既可能是布尔也有可能是数值,取决于参数里的range,这里校验的时候取不到值，因此多加一个
     * 方法，参考rightResult的处理逻辑
     */
    default FunReturnType getReturnType(CheckEnvironment env) {
        // The default ignores env and returns the context-free type; a node whose type depends on
        // its arguments overrides this.
        return this.getReturnType();
    }

    Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator);

    default Map<String, Set<String>> createIgnoreRange() {
        // The "ignore" key maps to null, not to an empty set, so a reader has to test for the key
        // rather than iterate its value.
        Map<String, Set<String>> ignoreMap = Maps.newHashMapWithExpectedSize(1);
        ignoreMap.put("ignore", null);
        return ignoreMap;
    }

    default Map<String, Set<String>> getNewLeftRange(Map<String, Set<String>> leftRange) {
        Map<String, Set<String>> newLeftRange = Maps.newHashMapWithExpectedSize(leftRange.size());
        // Each member set is copied into a new HashSet, so adding to or removing from the returned
        // sets leaves leftRange's own sets unchanged.
        leftRange.forEach((k, v) -> newLeftRange.put(k, Sets.newHashSet(v)));
        return newLeftRange;
    }

    /**
     * 通过RuleEnlargeEvaluator缓存的信息放大规则的执行范围,默认返回空集合.
     */
    default Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        return Sets.newLinkedHashSet();
    }

    /**
     * Null stands for "no dimensions". When both sets are given, rightDim is merged into leftDim
     * in place and leftDim itself is returned; for example, {A} and {B} make leftDim {A, B}.
     */
    default Set<String> getRuleEnlarge(Set<String> leftDim, Set<String> rightDim) {
        if (leftDim == null && rightDim == null) {
            return Sets.newLinkedHashSet();
        }
        if (leftDim == null) {
            return rightDim;
        }
        if (rightDim == null) {
            return leftDim;
        }
        leftDim.addAll(rightDim);
        return leftDim;
    }

    /**
     * 当前这一节点是否包含了右表达式,且右表达式里带有数字
     */
    default boolean checkRightHasNumber() {
        return false;
    }

    /**
     * 当前这一节点是否包含了右表达式,且右表达式里包含了计算函数返回值
     */
    default boolean checkRightHasCalcFuncValue() {
        return false;
    }

    /**
     * @Description mdx增加虚拟成员
     */
    default String handleMainMemMdxByFunVirtualMem(Environment env) {
        // The environment is flagged as using a virtual member before the MDX is built.
        env.setHasVirMember(true);
        Map<String, Set<String>> leftMembers = env.getLeftMembers();
        String mainDimNumber = env.getMainDimNumber();
        Set<String> leftMemberSet = leftMembers.get(mainDimNumber);
        // Only the first member of the main dimension's left set is used, so that set must be
        // present and non-empty or this lookup fails.
        String memberNumber = leftMemberSet.iterator().next();
        IModelCacheHelper modelCache = env.getModelCache();
        Map<String, Long> viewMap = modelCache.getViewsByDataSet(env.getBizModelId());
        Map<String, Long> analyzeViewMap = env.getAnalyzeViewMap();
        //优先取分析视图,否则取数据集上的视图
        Long viewId = analyzeViewMap.containsKey(mainDimNumber) ? analyzeViewMap.get(mainDimNumber) : viewMap.get(mainDimNumber);
        Dimension dimension = modelCache.getDimension(mainDimNumber);
        Member member = modelCache.getMember(mainDimNumber, viewId, memberNumber);
        Map<String, Map<String, String>> functionVirtualMap = env.getFunctionVirtualMap();
        // The real-to-virtual number pair is stored on env under the main dimension, and the inner
        // map is created on first use; a later call for the same member replaces the pair.
        Map<String, String> memberMap = functionVirtualMap.computeIfAbsent(mainDimNumber, f -> new HashMap<>(16));
        String funVirMemNumber = getFunVirMemNumber(memberNumber);
        memberMap.put(memberNumber, funVirMemNumber);
        //构造虚拟成员的长编码
        String funVirMemLongNumber = member.getLongNumber().replace(memberNumber, funVirMemNumber);
        return ParseUtils.genLongNumberMdx(dimension.getShortNumber(), funVirMemLongNumber);
    }

    /**
     * A null or empty member gives "", and a short member just gets the suffix, so "A1" becomes
     * "A1._fvm".
     */
    default String getFunVirMemNumber(String member) {
        String funVirMemNum = "";
        if (StringUtils.isEmpty(member)) {
            return funVirMemNum;
        }
        funVirMemNum = member + "._fvm";
        //超过50位时需要重新生成编码
        if (funVirMemNum.length() > 50) {
            //超出50位的位数
            int digital = funVirMemNum.length() - 50;
            //产生等于超出位数长度的数字编码
            String randomNum = getRandomNum(digital);
            //截取原来成员的编码,使其加上随机数和._fvm后刚好50位
            member = member.substring(0, 50 - "._fvm".length() - digital);
            funVirMemNum = member + randomNum + "._fvm";
        }
        return funVirMemNum;
    }

    default String getRandomNum(int digital) {
        // Each position gets a digit from 0 to 9, so the result has digital characters, is empty
        // when digital is 0 or less, and differs between calls.
        SecureRandom random = new SecureRandom();
        StringBuilder stringBuilder = new StringBuilder();
        //产生digital长度的数字编码
        for (int i = 0; i < digital; i++) {
            int randomNum = random.nextInt(10);
            stringBuilder.append(randomNum);
        }
        return stringBuilder.toString();
    }

    default void handleMainMemShrekStringByFunVirtualMem(Environment env, StringBuilder mdx) {
        // A null env or null builder makes this a no-op rather than an error.
        if (env == null || mdx == null) {
            return;
        }
        Map<String, Set<String>> leftMembers = env.getLeftMembers();
        String mainDimNumber = env.getMainDimNumber();
        Set<String> leftMemberSet = leftMembers.get(mainDimNumber);
        String memberNumber = leftMemberSet.iterator().next();
        // Like the MDX variant, this uses only the first left member of the main dimension. For
        // dimension "Account" and member "A1" it appends v('Account@A1').
        mdx.append("v('").append(mainDimNumber).append("@")
                .append(memberNumber).append("')");
    }

    /**
     * @Description 返回函数mock计算结果
     */
    default Object getFuncMockCalcValue(PanelEnvironment env) {
        // The empty string is returned when the calculation yields no cells.
        Object funcValue = "";
        try {
            AlgoCalcRequest request = new AlgoCalcRequest();
            request.setModelId(env.getModelCache().getModelobj().getId());
            request.setDatasetId(env.getLeftDataSetId());
            // The whole rule formula is parsed again so that its left side can be paired with this
            // node. The cast below expects the parsed root to be a BinaryExpr.
            Parse2RPN parse2RPN = new Parse2RPN(env.getRuleDto().getFormulaString());
            parse2RPN.parse();
            IExpress expr = parse2RPN.getExpr();
            FormulaVisit formulaVisit = new FormulaVisit();
            FormulaVisitResult leftResult = formulaVisit.visit(((BinaryExpr) expr).getLeft(), new FormulaVisitContext());
            FormulaVisitResult rightResult = formulaVisit.visit(this, new FormulaVisitContext());
            // The mock formula assigns only this sub-expression to the original left side, so the
            // single-point calculation returns this function's value for the left member.
            String mockFormulaStr = leftResult.getFormulaStr() + " = " + rightResult.getFormulaStr();
            RuleDto mockRuleDto = (RuleDto) new FormulaStrProxyHandler(env.getRuleDto(), mockFormulaStr).bind();
            //取表达式中右侧含有函数的子公式执行单点计算
            request.setRules(Lists.newArrayList(mockRuleDto));
            request.setMemberInfo(env.getLeftMemberCollect());
            request.setViewMap(env.getRuleDto().getViewMap());
            if (env.getAnalysisContext() != null) {
                Options options = new Options();
                options.setUseAnalysis(true);
                options.setUseAlgoAgg(false);
                request.setOptions(options);
                //按左侧数据集重建分析上下文
                AnalysisContext newAnalysisContext = ShowBizRuleUtils.getAnalysisContext(env.getAnalysisContext(), env.getLeftDataSetId());
                OlapContext.setAnalysisContext(newAnalysisContext);
            }
            // The rule's range members are filtered on the request before singleCalc runs it.
            OlapManager.getInstance().filterRulesRangeMember(request, env.getModelCache());
            List<BGCell> bgCells = OlapManager.getInstance().singleCalc(request);
            if (!bgCells.isEmpty()) {
                // Only the first returned cell's value is kept.
                funcValue = bgCells.get(0).getValue();
            }
        } finally {
            OlapContext.clearAnalysisContext();
        }
        return funcValue;
    }

    /**
     * @Description 构建函数结果
     */
    default void handleFuncValueMap(PanelEnvironment env, String funKey, String funcValue, String showInPageFuncKey) {
        // With a funKey, the value is stored under that key, and a second call with the same key
        // overwrites it. Otherwise values are numbered per showInPageFuncKey, starting at 1.
        if (funKey != null) {
            env.getFuncValueMap().put(funKey, funcValue);
        } else {
            Map<String, Integer> showInPageFuncCountMap = env.getShowInPageFuncCountMap();
            Integer count = showInPageFuncCountMap.computeIfAbsent(showInPageFuncKey, k -> 1);
            Map<String, Map<Integer, String>> showInPageFuncValueMap = env.getShowInPageFuncValueMap();
            Map<Integer, String> countValueMap = showInPageFuncValueMap.computeIfAbsent(showInPageFuncKey, k -> new HashMap<>(16));
            // The post-increment stores the value under the current number and then saves the next
            // one. The first call stores at 1 and leaves the count at 2, and the second call
            // stores at 2 and leaves 3.
            countValueMap.put(count++, funcValue);
            showInPageFuncCountMap.put(showInPageFuncKey, count);
        }
    }

    default void checkRangeAndGetNumberGetNameContain(CheckEnvironment env, String funcName) {
        ToolEnum parentToolEnum = env.getParentToolEnum();
        // The function is allowed only when the parent tool passes either ToolEnum check; any
        // other parent makes the catcher throw a parse exception naming funcName.
        boolean canContain = ToolEnum.rangeFunctionBoolean(parentToolEnum) || ToolEnum.getNumberAndGetNameFunctionBoolean(parentToolEnum);
        if (!canContain) {
            ParseExceptionCatcher.throwRangeAndGetNumberGetNameException(funcName);
        }
    }

    default String getDimRangeInfoToString(Map<String, Object> allVal, String key, char separate, boolean needBracket, Environment env) {
        // The value under key is a JSON string that is read as a FormulaMemberPojo listing the
        // referenced dimension members.
        String keyInfo = (String) allVal.get(key);
        FormulaMemberPojo formulaMemberPojo = JsonUtils.readValue(keyInfo, FormulaMemberPojo.class);
        IModelCacheHelper modelCache = env.getModelCache();
        Map<String, Long> viewMap = env.getRuleDto().getViewMap();
        Set<String> fixDimension = env.getFixDimension();
        StringBuilder memberStr = new StringBuilder();
        if (needBracket) {
            memberStr.append('(');
        }
        for (DimMemberPojo refDimMember : formulaMemberPojo.getRefDimMembers()) {
            String dimNumber = refDimMember.getDimNumber();
            Dimension dimension = modelCache.getDimension(dimNumber);
            // Dimensions in the fixed set are left out of the output.
            if (fixDimension.contains(dimNumber)) {
                continue;
            }
            Member member = dimension.getMember(viewMap.get(dimNumber), refDimMember.getNumber());
            // A dimension that keeps its tree is written with the member's long number; other
            // dimensions use the plain number.
            if (dimension.isKeepTree()) {
                memberStr.append(ParseUtils.genLongNumberMdx(dimension.getShortNumber(), member.getLongNumber()));
            } else {
                memberStr.append(ParseUtils.genLongNumberMdx(dimension.getShortNumber(), member.getNumber()));
            }
            memberStr.append(separate);
        }
        // The separator after the last member is removed. With two members, ',' and needBracket
        // set, the result is "(m1,m2)".
        memberStr.deleteCharAt(memberStr.length() - 1);
        if (needBracket) {
            memberStr.append(')');
        }
        return memberStr.toString();
    }

    /**
     * @Description 取公式中科目成员所在的数据集
     */
    default Long getRangeDatasetId(CheckEnvironment env, String memberName) {
        // 0 is returned for a null env, an empty name, a name with no FormulaPojo, or an account
        // member that cannot be found.
        Long rangeDatasetId = 0L;
        if (env == null || StringUtils.isEmpty(memberName)) {
            return rangeDatasetId;
        }
        FormulaPojo formulaPojo = env.getFormulaPojoMap().get(memberName);
        if (formulaPojo != null) {
            String numberString = "";
            // When the main dimension is Account, the number comes straight from the pojo.
            // Otherwise the first non-main member on the Account dimension supplies it.
            if (env.getMainDimNumber().equals(SysDimensionEnum.Account.getNumber())) {
                numberString = formulaPojo.getNumberString();
            } else {
                List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
                if (CollectionUtils.isNotEmpty(notMainMemberList)) {
                    for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                        if (formulaMembPojo.getDimNumber().equals(SysDimensionEnum.Account.getNumber())) {
                            numberString = formulaMembPojo.getNumberString();
                            break;
                        }
                    }
                }
            }
            IModelCacheHelper modelCache = env.getModelCache();
            // The account member is looked up with a null view, and its dataset id becomes the
            // result.
            Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, numberString);
            if (member != null) {
                rangeDatasetId = member.getDatasetId();
            }
        }
        return rangeDatasetId;
    }

}
